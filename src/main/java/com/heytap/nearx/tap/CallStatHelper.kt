package com.heytap.nearx.tap

import android.os.SystemClock
import com.heytap.common.network.NetworkType
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.util.Collections
import java.util.WeakHashMap

/**
 * What the stat listeners attach to a call: its CallStat, its phase times, rtt, dns type, network and
 * failed connects. Entries go with their call.
 */
object CallStatHelper {

    private class Attachment {
        var callStat: CallStat? = null
        val timeStat = TimeStat()
        var rtt: Long? = null
        var dnsType: Int? = null
        var networkType: NetworkType? = null
        val connectFailures = mutableListOf<Int>()
    }

    private val attachments = Collections.synchronizedMap(WeakHashMap<Call, Attachment>())

    private fun attachment(call: Call): Attachment = synchronized(attachments) { attachments.getOrPut(call) { Attachment() } }

    fun attachCallStat(call: Call, stat: CallStat) {
        attachment(call).callStat = stat
    }

    fun getCallStat(call: Call): CallStat? = attachments[call]?.callStat

    /** The call's phase times, made on first use. */
    fun getTimeStat(call: Call): TimeStat = attachment(call).timeStat

    fun setNetworkType(call: Call, networkType: NetworkType) {
        attachment(call).networkType = networkType
    }

    fun setRtt(call: Call, rtt: Long) {
        attachment(call).rtt = rtt
    }

    fun getRtt(call: Call): Long? = attachments[call]?.rtt

    /** The dns type (DnsType.value) of the route the call connects on, set before it connects. */
    fun setDnsType(call: Call, dnsType: Int) {
        attachment(call).dnsType = dnsType
    }

    /** The ip the call's request was last sent to, as NetworkReporter keeps it. */
    fun getTargetIp(call: Call): String? = NetworkReporter.getTargetIp(call.request())

    fun getDnsType(call: Call): Int? = attachments[call]?.dnsType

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
    var callStartTime = 0L; private set
    var proxySelectEndTime = 0L; private set
    var dnsStartTime = 0L; private set
    var dnsEndTime = 0L; private set
    var connectStartTime = 0L; private set
    var connectEndTime = 0L; private set
    var tlsStartTime = 0L; private set
    var tlsEndTime = 0L; private set
    var requestStartTime = 0L; private set
    var requestBodyStartTime = 0L; private set
    var requestBodyEndTime = 0L; private set
    var requestEndTime = 0L; private set
    var responseHeadersStartTime = 0L; private set
    var responseHeadersEndTime = 0L; private set
    var responseBodyStartTime = 0L; private set
    var responseBodyEndTime = 0L; private set

    private fun now() = SystemClock.uptimeMillis()

    fun callStart() { callStartTime = now() }
    fun proxySelectEnd() { proxySelectEndTime = now() }
    fun dnsStart() { dnsStartTime = now() }
    fun dnsEnd() { dnsEndTime = now() }
    fun connectStart() { connectStartTime = now() }
    fun secureConnectStart() { tlsStartTime = now() }
    fun secureConnectEnd() { tlsEndTime = now() }
    fun connectEnd() { connectEndTime = now() }
    fun connectFailed() { connectEndTime = now() }
    fun requestHeadersStart() { requestStartTime = now() }
    fun requestBodyStart() { requestBodyStartTime = now() }
    fun requestBodyEnd() { requestBodyEndTime = now() }
    fun requestEnd() { requestEndTime = now() }
    fun responseHeadersStart() { responseHeadersStartTime = now() }
    fun responseHeadersEnd() { responseHeadersEndTime = now() }
    fun responseBodyStart() { responseBodyStartTime = now() }

    /** Ends the body read, and the request when it was started and not yet ended. */
    fun callEnd() {
        responseBodyEndTime = now()
        if (requestEndTime < requestStartTime) requestEndTime = responseBodyEndTime
    }
}
