// Stand-in for the Lynx renderer's custom event: the element's sign, a name and its details.
package com.lynx.tasm.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class LynxDetailEvent {

    private final int sign;
    private final String name;
    private final Map<String, Object> details = new LinkedHashMap<>();

    public LynxDetailEvent(int sign, String name) {
        this.sign = sign;
        this.name = name;
    }

    public void addDetail(String key, Object value) {
        details.put(key, value);
    }

    @Override
    public String toString() {
        return name + " sign=" + sign + " " + details;
    }
}
