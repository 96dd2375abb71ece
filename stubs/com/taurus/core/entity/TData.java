// Stand-in: one value of a TObject or TArray, as get(...) hands it out.
package com.taurus.core.entity;

public class TData {

    private final Object object;

    public TData(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
