// Stand-in for the framework's message array: only the members this project calls.
package com.taurus.core.entity;

public interface ITArray {

    TData get(int index);

    Integer getInt(int index);

    ITObject getTObject(int index);

    void addInt(int value);

    int size();
}
