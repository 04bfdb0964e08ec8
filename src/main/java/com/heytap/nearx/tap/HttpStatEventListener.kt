/*
 * Collects per-call timing and connection statistics from network lifecycle callbacks and forwards
 * them to an optional HttpStatHelper. callStart asks the helper for a CallStat and attaches it to
 * the call. Later callbacks advance the call's time stat, fetch the CallStat back through
 * CallStatHelper, and compute each phase as end time minus start time. The phase durations live in
 * this listener's fields, not in the CallStat, so collectTimes copies them into the stat's lists
 * at response headers end, on call failure, or in callDone. When no CallStat is attached,
 * callbacks only advance the time stat and report to NetworkReporter.
 */
package com.heytap.nearx.tap

import android.os.SystemClock

import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime
import com.heytap.common.bean.DnsType
import com.heytap.common.util.DefaultValueUtil

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Per-call objects stay in CallStatHelper; the duration fields below are overwritten by each
 * measurement this instance receives.
 */
@Deprecated(message = "")
class HttpStatEventListener(
    private val statHelper: HttpStatHelper?
) {

    /**
     * http每次请求的总DNS时间
     */
    private var dnsTime: Long = 0L
    /**
     * http每次请求的总连接时间
     */
    private var connectTime: Long = 0L
    /**
     * 安全连接 即https请求的TLS握手时间
     */
    private var tlsTime: Long = 0L
    /**
     * http每次请求的总请求时间
     */
    private var requestTime: Long = 0L
    /**
     * http每次请求的总响应时间
     */
    private var responseHeaderTime: Long = 0L

    /**
     * 记录额外的阶段耗时
     */
    private var extraTime: ExtraTime = ExtraTime()

    private fun attachStat(call: Call, stat: CallStat) {
        CallStatHelper.attachCallStat(call, stat)
    }

    /**
     * Appends one entry to each of the five lists, so the lists stay index-aligned; a phase that
     * did not run contributes 0 after resetTimes, or else whatever value an earlier measurement
     * left.
     */
    private fun collectTimes(stat: CallStat) {
        stat.httpStat.dnsTimes.add(dnsTime)
        stat.httpStat.connectTimes.add(connectTime)
        stat.httpStat.tlsTimes.add(tlsTime)
        stat.httpStat.requestTimes.add(requestTime)
        stat.httpStat.responseHeaderTimes.add(responseHeaderTime)
    }

    /**
     * Case-insensitive match. commonStat.protocol is filled from Protocol.name, so a name such as
     * "HTTP_3" or "QUIC" sends header and body timings to quicStat instead of httpStat.
     */
    private fun isQuicProtocol(protocolName: String): Boolean {
        return protocolName.equals("QUIC", true) ||
                protocolName.equals("h3", true) ||
                protocolName.equals("HTTP3", true) ||
                protocolName.equals("HTTP_3", true)
    }

    /**
     * Prepares for another protocol attempt: durations and QUIC fields go back to zero, the
     * protocol is blanked, and quicStartTime is restamped with uptime rather than zeroed.
     */
    private fun resetTimes(stat: CallStat) {
        dnsTime = 0L
        connectTime = 0L
        tlsTime = 0L
        requestTime = 0L
        responseHeaderTime = 0L
        extraTime.reset()
        stat.commonStat.protocol = ""
        stat.quicStat.quicStartTime = SystemClock.uptimeMillis()
        stat.quicStat.quicDnsTime = 0
        stat.quicStat.quicConnectTime = 0
        stat.quicStat.quicHeaderTime = 0
        stat.quicStat.quicErrorMessage.clear()
    }

    private fun getCallStat(call: Call): CallStat? {
        return CallStatHelper.getCallStat(call)
    }

    /**
     * The time stat starts before any CallStat exists. The helper builds the stat from host,
     * encoded path and network type, and only a non-null result is attached, so later stat-based
     * steps are skipped when none is returned.
     */
    fun callStart(call: Call) {
        CallStatHelper.getTimeStat(call)?.callStart()
        val url = call.request().url

        statHelper?.run {
            val stat = callStart(url.host(), url.encodedPath(), call.request().networkType())
            stat?.run {
                attachStat(call, this)
            }
        }

    }

    /**
     * Invoked when a request is about to transmit a request body.
     */
    fun requestBodyStart(call: Call) {
        CallStatHelper.getTimeStat(call)?.requestBodyStart()
    }


    /**
     * Invoked when a request has finished transmitting a request body.
     */
    fun requestBodyEnd(call: Call, bytesRequested: Long) {
        CallStatHelper.getTimeStat(call)?.requestBodyEnd()
    }

    /**
     * Invoked when a request is about to transmit request headers.
     */
    fun requestHeadersStart(call: Call, request: Request) {
        CallStatHelper.getTimeStat(call)?.requestHeadersStart()
    }


    /**
     * Invoked when a call is released.
     */
    fun callReleased(call: Call, hasExchange: Boolean) {

    }

    /**
     * Invoked when a Call's Connection is acquired.
     */
    fun connectionAcquired(call: Call, connection: Connection) {
        CallStatHelper.setNetworkType(call, connection.route().address().network)
        // Falls back to orDefault's value when the socket address is unresolved; the same value
        // goes to the CallStat and to NetworkReporter.
        val targetIp = DefaultValueUtil.orDefault(connection.route().socketAddress().address?.hostAddress)

        getCallStat(call)?.apply {
            commonStat.targetIp = targetIp
            commonStat.protocol = DefaultValueUtil.orDefault(connection.protocol()?.name)
            // Extra durations from repeated DNS, connect or TLS phases are flushed as one string
            // entry for this connection, then cleared so the next connection starts empty.
            httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            statHelper?.run {
                connAcquire(
                    this@apply,
                    DefaultValueUtil.orDefault(connection.route().socketAddress().address?.hostAddress),
                    DnsType.fromValue(DefaultValueUtil.orDefault(connection.route().dnsType)),
                    connection.route().address().network
                )
            }

            // Overrides the domain stored in dnsStart. On an InetAddress created without a host
            // name, hostName can perform a reverse lookup.
            connection.route().socketAddress().address?.hostName?.run {
                quicStat.quicDomain = this
            }
        }
        // Reported even when no CallStat is attached.
        NetworkReporter.recordTargetIp(call.request(), targetIp)
    }

    /**
     * Invoked when a connection is released.
     */
    fun connectionReleased(call: Call, connection: Connection) {
    }

    /**
     *  Invoked when dns starts
     */
    fun dnsStart(call: Call, domainName: String) {
        CallStatHelper.getTimeStat(call)?.dnsStart()
        getCallStat(call)?.apply {
            quicStat.quicDomain = domainName
        }
    }

    /**
     * Invoked when the DNS lookup is successful.
     */
    fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        CallStatHelper.getTimeStat(call)?.dnsEnd()
        getCallStat(call)?.run {
            CallStatHelper.getTimeStat(call)?.run {
                // Example: dnsStartTime 100 and dnsEndTime 130 give 30. The first lookup only sets
                // dnsTime. A later lookup, seen while dnsTime is already above 0, also stores its
                // cost in extraTime.dns.
                val costTime = dnsEndTime - dnsStartTime
                if (dnsTime > 0) extraTime.dns = costTime
                dnsTime = costTime

                quicStat.quicDnsTime = costTime
            }
        }
    }

    /**
     * Invoked when a connection to the target is about to be made.
     */
    fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy?) {
        CallStatHelper.getTimeStat(call)?.connectStart()
        // Clears the rtt at each connect attempt, so connectFailed does not read a value left from
        // an earlier attempt unless it was set again after this point.
        CallStatHelper.setRtt(call, 0)
    }

    /**
     * Invoked when a securedConnectionStart starts.
     */
    fun secureConnectStart(call: Call) {
        CallStatHelper.getTimeStat(call)?.secureConnectStart()
    }

    /**
     * Invoked when a securedConnectionStart ends.
     */
    fun secureConnectEnd(call: Call, handshake: Handshake?) {
        CallStatHelper.getTimeStat(call)?.secureConnectEnd()
        getCallStat(call)?.run {
            CallStatHelper.getTimeStat(call)?.run {
                // Same pattern as DNS: the first handshake sets tlsTime, and later ones also fill
                // extraTime.tls.
                val costTime = tlsEndTime - tlsStartTime
                if (tlsTime > 0) extraTime.tls = costTime
                tlsTime = costTime
            }
        }
    }

    /**
     * Invoked when a response's headers have started parsing.
     */
    fun responseHeadersStart(call: Call) {
        CallStatHelper.getTimeStat(call)?.responseHeadersStart()
    }

    /**
     * Invoked when a response's headers have been parsed.
     */
    fun responseHeadersEnd(call: Call, response: Response) {
        CallStatHelper.getTimeStat(call)?.responseHeadersEnd()

        // The response code is reported before, and independently of, any CallStat.
        NetworkReporter.recordResponseCode(call.request(), DefaultValueUtil.orDefault(response.code))

        getCallStat(call)?.apply {
            val responseCode = DefaultValueUtil.orDefault(response.code)
            statHelper?.run {
                callResponseHeadersEnd(this@apply, responseCode)
            }

            CallStatHelper.getTimeStat(call)?.run {
                if (isQuicProtocol(commonStat.protocol)) {
                    // QUIC header time spans from request start to header end, the same span as
                    // responseHeaderTime below.
                    quicStat.quicHeaderTime = responseHeadersEndTime - requestStartTime
                    statHelper?.run {
                        callQuicEnd(this@apply, true)
                    }
                }
                // Example: requestStartTime 500 and responseHeadersEndTime 620 give 120.
                responseHeaderTime = responseHeadersEndTime - requestStartTime
            }

            // 3xx responses do not end the call statistics
            if (responseCode in 300..399) { return }

            // Reached only for codes outside 300..399. A 3xx response returns from the method
            // above, which skips collection, callEnd and the bodyException flag, and leaves the
            // fields to be overwritten by the next hop.
            collectTimes(this)

            statHelper?.run {
                callEnd(this@apply, true)
            }

            // Set only on this non-redirect path, after callEnd(true) has been reported.
            bodyException = true
        }
    }

    /**
     * Invoked when a response's body is about to be consumed.
     */
    fun responseBodyStart(call: Call, protocol: Long) {
        CallStatHelper.getTimeStat(call)?.responseBodyStart()
    }

    /**
     * Invoked when a response's body has finished downloading.
     */
    fun responseBodyEnd(call: Call) {
        // The time stat's callEnd marks the body end. Body time is end minus start, stored in
        // quicStat or httpStat according to the protocol seen at connection time.
        CallStatHelper.getTimeStat(call)?.callEnd()
        getCallStat(call)?.run {
            if (isQuicProtocol(commonStat.protocol)) {
                CallStatHelper.getTimeStat(call)?.apply {
                    quicStat.quicBodyTime = responseBodyEndTime - responseBodyStartTime
                    statHelper?.callQuicBody(this@run, true)
                }
            } else {
                CallStatHelper.getTimeStat(call)?.apply {
                    httpStat.bodyTime = responseBodyEndTime - responseBodyStartTime
                    statHelper?.callHttpBody(this@run, true)
                }
            }
        }
    }

    /**
     * Invoked when a proxy selecting ends.
     */
    fun proxySelectEnd(call: Call) {
        CallStatHelper.getTimeStat(call)?.proxySelectEnd()
    }

    /**
     * Invoked when a connectionStart is closed.
     */
    fun connectionClosed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy?) {
    }

    /**
     * Invoked when a connection attempt fails.
     */
    fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy?,
        protocol: Protocol?,
        ioe: IOException
    ) {
        CallStatHelper.getTimeStat(call)?.connectFailed()

        CallStatHelper.getCallStat(call)?.apply {
            // The target IP comes from CallStatHelper, not from the failed socket address, and is
            // empty when none was recorded.
            commonStat.targetIp = CallStatHelper.getTargetIp(call) ?: ""

            // The check uses the protocol set by the previous connectionAcquired, because the next
            // statement overwrites it with this attempt's protocol.
            if (isQuicProtocol(commonStat.protocol)) {
                quicStat.quicRtt = CallStatHelper.getRtt(call)?.toLong() ?: 0
            }

            // The protocol of the failed attempt, or "HTTP" when it is unknown.
            commonStat.protocol = protocol?.name ?: "HTTP"
            // Flushes extra durations for the failed attempt, as connectionAcquired does for a
            // successful one.
            httpStat.extraTimes.add(extraTime.toString())
            extraTime.reset()

            statHelper?.run {
                connFailed(
                    this@apply,
                    DefaultValueUtil.orDefault(inetSocketAddress.address?.hostAddress),
                    DnsType.fromValue(DefaultValueUtil.orDefault(CallStatHelper.getDnsType(call))),
                    ioe
                )
            }

        }
    }

    /**
     * Invoked when a http call is finished.
     */
    fun callDone(call: Call) {
        getCallStat(call)?.apply {
            // Collects and resets only when more than one protocol is recorded. Single-protocol
            // calls depend on the collection done in responseHeadersEnd or callFailed.
            if (commonStat.protocols.size > 1) {
                collectTimes(this)
                resetTimes(this)
            }
        }
    }


    /**
     * Invoked when a call is failed.
     */
    fun callFailed(call: Call, ioe: IOException) {
        // Header time is forced to 0, so a failed call's entry carries only the measured request
        // time plus whatever DNS, connect and TLS values were set.
        CallStatHelper.getTimeStat(call)?.callEnd()

        getCallStat(call)?.run {
            statHelper?.callException(this, ioe)

            CallStatHelper.getTimeStat(call)?.apply {
                requestTime = requestEndTime - requestStartTime
                responseHeaderTime = 0L

                collectTimes(this@run)
            }
            // A failure is reported as callEnd(false) and then as a failed body, on the QUIC or
            // HTTP side according to the recorded protocol.
            statHelper?.callEnd(this, false)
            if (isQuicProtocol(commonStat.protocol)) {
                statHelper?.callQuicBody(this, false)
            } else {
                statHelper?.callHttpBody(this, false)
            }
        }
    }

    /**
     * Invoked when the request has finished being sent.
     */
    fun requestBodyStarted(call: Call) {
        // Despite the name, this marks the request end; requestTime is end minus start of the
        // request.
        CallStatHelper.getTimeStat(call)?.requestEnd()
        getCallStat(call)?.run {
            CallStatHelper.getTimeStat(call)?.apply {
                requestTime = requestEndTime - requestStartTime
            }
        }
    }

    /**
     * Invoked when a connectionStart is made.
     */
    fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy?,
        protocol: Protocol?
    ) {
        CallStatHelper.getTimeStat(call)?.connectEnd()
        getCallStat(call)?.run {
            CallStatHelper.getTimeStat(call)?.run {
                // Same pattern as DNS. quicConnectTime always takes the latest connect cost, while
                // extraTime.connect is filled only when connectTime is already above 0.
                val costTime = connectEndTime - connectStartTime
                if (connectTime > 0) extraTime.connect = costTime
                connectTime = costTime

                quicStat.quicConnectTime = costTime
            }
        }
    }

    fun responseReceived(call: Call, hasMore: Boolean, response: Response?) {

    }
}
