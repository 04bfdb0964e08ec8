// Stand-in for the Egret native player (the engine can't be had): keeps the registered interfaces and logs calls to the script.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

public class EgretNativeAndroid {

    private static final String TAG = "EgretNativeAndroid";

    private final Map<String, INativePlayer.INativeInterface> mInterfaces = new HashMap<>();

    public EgretNativeAndroid(Context context) {
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        mInterfaces.put(name, nativeInterface);
    }

    /** Native to script: the script's function of that name gets the message. */
    public void callExternalInterface(String name, String message) {
        Log.i(TAG, name + " " + message);
    }

    /** Script to native: what the script side's call of a registered interface reaches. */
    public void scriptCall(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = mInterfaces.get(name);
        if (nativeInterface == null) {
            Log.w(TAG, "no external interface " + name);
            return;
        }
        nativeInterface.callback(message);
    }
}
