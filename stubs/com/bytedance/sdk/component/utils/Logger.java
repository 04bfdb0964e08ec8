// Stand-in for the ad SDK's log utility: writes to android.util.Log.
package com.bytedance.sdk.component.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
