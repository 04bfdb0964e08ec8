/*
 * Thin wrapper over android.util.Log that takes a tag, a message and an optional throwable. log, d
 * and debug write at debug level; info, warn and error write at their own levels.
 */
package com.heytap.common

import android.util.Log

/**
 * The network stack's logger: each line goes to android.util.Log under its tag.
 */
class Logger {

    fun log(tag: String, msg: String, throwable: Throwable? = null) {
        Log.d(tag, msg, throwable)
    }

    /**
     * Takes no throwable and passes null through debug.
     */
    fun d(tag: String, msg: String) = debug(tag, msg)

    fun debug(tag: String, msg: String, throwable: Throwable? = null) {
        Log.d(tag, msg, throwable)
    }

    fun info(tag: String, msg: String, throwable: Throwable? = null) {
        Log.i(tag, msg, throwable)
    }

    fun warn(tag: String, msg: String, throwable: Throwable? = null) {
        Log.w(tag, msg, throwable)
    }

    fun error(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
