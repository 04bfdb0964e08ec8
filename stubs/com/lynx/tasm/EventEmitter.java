// Stand-in for the Lynx renderer's event emitter: logs each event it is sent.
package com.lynx.tasm;

import android.util.Log;

import com.lynx.tasm.event.LynxDetailEvent;

public class EventEmitter {

    public static final String TAG = "LynxEventEmitter";

    public void sendCustomEvent(LynxDetailEvent event) {
        Log.i(TAG, event.toString());
    }
}
