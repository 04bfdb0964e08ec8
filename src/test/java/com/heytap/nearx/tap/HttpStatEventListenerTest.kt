/*
 * Drives HttpStatEventListener through OkHttp event callbacks by hand, with sleeps between each
 * start and end event. It then reads the timings stored in the call's stat through CallStatHelper
 * and checks the events uploaded by the stat helper. setUp opens the call before each test, and
 * the helpers dns, connect, exchange and bodyTimes each play one phase of a call, so a test chains
 * them in call order. The exact millisecond asserts rely on SystemClock.sleep under Robolectric
 * moving the clock by just the slept amount.
 */
package com.heytap.nearx.tap

import android.os.SystemClock
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.track.NearxTrackHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.Proxy

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class HttpStatEventListenerTest {
    /**
     * Uploads go through an HttpStatHelper built on the Robolectric application context.
     */
    private val listener = HttpStatEventListener(HttpStatHelper(RuntimeEnvironment.getApplication(), Logger()))
    private val call = newCall()

    @Before
    fun setUp() {
        NearxTrackHelper.hasInit = true
        // Each test opens the call here first, so later events and getCallStat all work on this
        // same call's stat.
        listener.callStart(call)
    }

    /**
     * Plays one DNS lookup lasting ms milliseconds that ends with an empty address list.
     */
    private fun dns(ms: Long) {
        listener.dnsStart(call, "example.com"); SystemClock.sleep(ms); listener.dnsEnd(call, "example.com", emptyList())
    }

    /**
     * Plays a connect lasting ms in all, of which tls is the secure handshake. For example,
     * connect(30, 10) sleeps 10 inside the TLS pair and 20 after it, giving a connect time of 30
     * and a tls time of 10. ms must not be less than tls.
     */
    private fun connect(ms: Long, tls: Long) {
        listener.connectStart(call, address, null)
        listener.secureConnectStart(call); SystemClock.sleep(tls); listener.secureConnectEnd(call, null)
        SystemClock.sleep(ms - tls)
        listener.connectEnd(call, address, null, Protocol.HTTP_2)
    }

    /**
     * The route and protocol of this connection supply the target_ip and protocols fields once
     * connectionAcquired hands it over.
     */
    private val connection = object : Connection {
        override fun route() = Route(Address(HttpUrl.parse("https://example.com/")!!, object : Dns {}), Proxy.NO_PROXY, address)
        override fun protocol() = Protocol.HTTP_2
        override fun handshake() = null
        override fun socket() = null
    }

    /**
     * Plays one exchange: 5 ms from request headers start to body start, then 15 ms of response
     * headers ending in a response with the given code.
     */
    private fun exchange(code: Int) {
        listener.requestHeadersStart(call, call.request()); SystemClock.sleep(5); listener.requestBodyStarted(call)
        listener.responseHeadersStart(call); SystemClock.sleep(15); listener.responseHeadersEnd(call, response(call, code))
    }

    /** Reads a 40 ms body; gives the quic and the http body times. */
    private fun bodyTimes(): List<Long> {
        listener.responseBodyStart(call, 0); SystemClock.sleep(40); listener.responseBodyEnd(call)
        return CallStatHelper.getCallStat(call)!!.run { listOf(quicStat.quicBodyTime, httpStat.bodyTime) }
    }

    @Test
    fun collectsPhaseTimesAndUploadsThroughTheStatHelper() {
        dns(20)
        connect(30, 10)
        listener.connectionAcquired(call, connection)
        exchange(200)
        val stat = CallStatHelper.getCallStat(call)!!
        val times = stat.httpStat.run { listOf(dnsTimes, connectTimes, tlsTimes, requestTimes, responseHeaderTimes) }
        // Each phase holds one entry: dns 20, connect 30, tls 10 and request 5. The response
        // header time of 20 spans both exchange sleeps, 5 + 15, so it is counted from request
        // headers start.
        assertEquals(listOf(20L, 30L, 10L, 5L, 20L).map { listOf(it) }, times)
        // Exactly one http event is uploaded once the 200 headers end, with the times as strings
        // and the ip and protocol taken from the acquired connection.
        val event = uploads(HttpStatHelper.EVENT_HTTP).single()
        assertEquals("20", event["dns_times"])
        assertEquals("200", event["response_code"])
        assertEquals("127.0.0.1", event["target_ip"])
        assertEquals("HTTP_2", event["protocols"])

        // Body time is kept apart: 0 for quic and 40 for http, and it is sent as its own body
        // event.
        assertEquals(listOf(0L, 40L), bodyTimes())
        assertEquals("40", uploads(HttpStatHelper.EVENT_HTTP_BODY).single()["body_time"])
    }

    @Test
    fun redirectDoesNotEndTheCallAndABodyFailureDoesNotEndItTwice() {
        // A 302 leaves the request times empty and uploads nothing, so a redirect's exchange does
        // not close out the call.
        exchange(302)
        val stat = CallStatHelper.getCallStat(call)!!
        assertTrue(stat.httpStat.requestTimes.isEmpty())
        assertFalse(stat.bodyException)
        assertTrue(uploads(HttpStatHelper.EVENT_HTTP).isEmpty())

        // The following 200 uploads the single http event. A callFailed during the body read then
        // adds only a failed body event, not a second http event.
        exchange(200)
        listener.responseBodyStart(call, 0)
        listener.callFailed(call, IOException("body cut"))
        assertEquals(1, uploads(HttpStatHelper.EVENT_HTTP).size)
        assertEquals("false", uploads(HttpStatHelper.EVENT_HTTP_BODY).single()["success"])
    }

    @Test
    fun quicBodyTimeGoesToTheQuicStat() {
        // A failed QUIC connect sends the later body time to the quic stat: the http body time
        // stays 0, and a quic body event is uploaded instead.
        listener.connectFailed(call, address, null, Protocol.QUIC, IOException("no quic"))
        assertEquals(listOf(40L, 0L), bodyTimes())
        assertEquals("40", uploads(HttpStatHelper.EVENT_QUIC_BODY).single()["quic_body_time"])
    }

    @Test
    fun repeatedDnsConnectAndTlsTimesGoToExtraTimeAndAFailedConnectKeepsItsDnsType() {
        // Of two lookups and two connects, only the later values survive (dns 25, connect 50, TLS
        // 12). The failed connect joins them into the single extraTimes entry "25-50-12", and
        // after the exchange they are also the dns and connect times.
        dns(40)
        dns(25)
        connect(30, 10)
        connect(50, 12)
        // The dns type is set just before the failure, and the failed connect must leave HTTP_DNS
        // in the common stat.
        CallStatHelper.setDnsType(call, DnsType.HTTP_DNS.value)
        listener.connectFailed(call, address, null, Protocol.HTTP_2, IOException("refused"))
        val stat = CallStatHelper.getCallStat(call)!!
        assertEquals(DnsType.HTTP_DNS, stat.commonStat.dnsType)
        assertEquals(listOf("25-50-12"), stat.httpStat.extraTimes)
        exchange(200)
        assertEquals(listOf(25L), stat.httpStat.dnsTimes)
        assertEquals(listOf(50L), stat.httpStat.connectTimes)
    }
}
