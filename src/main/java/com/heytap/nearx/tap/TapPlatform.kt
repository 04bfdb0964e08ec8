package com.heytap.nearx.tap

import android.util.Log

/**
 * The platform the HTTP stack runs on; it logs through android.util.Log.
 */
class TapPlatform private constructor() {

    /** Logs [message] at an android.util.Log priority (5 is WARN), with [t]'s stack trace. */
    fun log(level: Int, message: String, t: Throwable?) {
        Log.println(level, "TapHttp", if (t == null) message else "$message\n${Log.getStackTraceString(t)}")
    }

    companion object {
        private val platform = TapPlatform()

        @JvmStatic
        fun get(): TapPlatform = platform
    }
}
