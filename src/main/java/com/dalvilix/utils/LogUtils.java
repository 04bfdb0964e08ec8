package com.dalvilix.utils;

import android.util.Log;

/**
 * The wrapper's logger: each line goes to android.util.Log under its tag.
 */
public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
