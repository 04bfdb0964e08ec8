package com.nearme.plugin.framework;

import android.util.Log;

/** The SDK's log: lines go to android.util.Log while debug mode is on. */
public final class LogUtils {
    public static boolean sDebug;

    private LogUtils() {
    }

    public static void log(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
