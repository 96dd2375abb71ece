// Stand-in for the shared data layer's cache base: a cached hash carries its version in cache_ver.
package com.data.cache;

import redis.clients.jedis.Jedis;

public class BaseCache {

    public static void updateCacheVer(Jedis jedis, String key) {
        jedis.hincrBy(key, "cache_ver", 1);
    }
}
