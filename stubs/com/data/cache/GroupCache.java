// Stand-in for the shared data layer's group cache: the key of a group's hash.
package com.data.cache;

public class GroupCache extends BaseCache {

    public static String genKey(int groupId) {
        return "group:" + groupId;
    }
}
