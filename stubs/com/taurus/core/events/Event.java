// Stand-in for the framework's event: the parameters a listener reads.
package com.taurus.core.events;

import java.util.HashMap;
import java.util.Map;

public class Event {

    private final Map<String, Object> parameters = new HashMap<>();

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }
}
