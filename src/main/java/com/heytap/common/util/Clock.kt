package com.heytap.common.util

object Clock {
    /** Wall-clock time in milliseconds. */
    fun now(): Long = System.currentTimeMillis()
}
