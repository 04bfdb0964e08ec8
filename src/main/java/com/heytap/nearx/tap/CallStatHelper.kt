package com.heytap.nearx.tap

import android.os.SystemClock
import com.heytap.nearx.okhttp3.Call
import java.util.Collections
import java.util.WeakHashMap

/**
 * What the stat listeners attach to a call. Entries go with their call.
 */
object CallStatHelper {

    private class Attachment {
        val timeStat = TimeStat()
        val connectFailures = mutableListOf<Int>()
    }

    private val attachments = Collections.synchronizedMap(WeakHashMap<Call, Attachment>())

    private fun attachment(call: Call): Attachment = synchronized(attachments) { attachments.getOrPut(call) { Attachment() } }

    /** The call's phase times, made on first use. */
    fun getTimeStat(call: Call): TimeStat = attachment(call).timeStat

    /** Records a failed connect of the call under its error code (see toQuicErrorCode). */
    fun recordConnectFailure(call: Call, code: Int) {
        attachment(call).connectFailures.let { synchronized(it) { it.add(code) } }
    }

    /** The error codes of the call's failed connects, oldest first. */
    fun getConnectFailures(call: Call): List<Int> =
        attachments[call]?.connectFailures?.let { synchronized(it) { it.toList() } } ?: emptyList()
}

/**
 * One call's phase start and end times (SystemClock.uptimeMillis), each set by its callback.
 */
class TimeStat {
    var connectStartTime = 0L; private set
    var connectEndTime = 0L; private set

    private fun now() = SystemClock.uptimeMillis()

    fun connectStart() { connectStartTime = now() }
    fun connectEnd() { connectEndTime = now() }
}
