// Stand-in for the framework's message array: a list of values, see TObject.
package com.taurus.core.entity;

import java.util.ArrayList;
import java.util.List;

public class TArray implements ITArray {

    private final List<Object> data = new ArrayList<>();

    public static TArray newInstance() {
        return new TArray();
    }

    void add(Object value) {
        data.add(value);
    }

    List<Object> values() {
        return data;
    }

    public TData get(int index) {
        return new TData(data.get(index));
    }

    public Integer getInt(int index) {
        Object value = data.get(index);
        return value == null ? null : ((Number) value).intValue();
    }

    public ITObject getTObject(int index) {
        return (ITObject) data.get(index);
    }

    public void addInt(int value) {
        data.add(value);
    }

    public int size() {
        return data.size();
    }

    @Override
    public String toString() {
        return TObject.plain(this).toString();
    }
}
