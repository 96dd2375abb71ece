// Stand-in for the framework's key/value message object: only the members this project calls.
package com.taurus.core.entity;

public interface ITObject {

    TData get(String key);

    Integer getInt(String key);

    String getString(String key);

    ITObject getTObject(String key);

    ITArray getTArray(String key);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putTArray(String key, ITArray value);

    void putTObject(String key, ITObject value);

    void del(String key);

    int size();

    String toJson();
}
