// Stand-in for the Lynx renderer's context: the page's shared data and its event emitter.
package com.lynx.tasm.behavior;

import android.content.Context;
import android.content.ContextWrapper;

import com.lynx.tasm.EventEmitter;

import java.util.HashMap;
import java.util.Map;

public class LynxContext extends ContextWrapper {

    private final Map<String, Object> sharedData = new HashMap<>();
    private final EventEmitter eventEmitter = new EventEmitter();

    public LynxContext(Context base) {
        super(base);
    }

    public Object getSharedData(String key) {
        return sharedData.get(key);
    }

    public void putSharedData(String key, Object value) {
        sharedData.put(key, value);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }
}
