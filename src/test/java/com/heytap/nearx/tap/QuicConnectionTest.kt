/*
 * Runs QuicConnection directly against a MockWebServer, calling connect, codecs and raw streams
 * without going through a client call. A recording EventListener and a TapDns subclass collect, in
 * order, the connect events and the per-route connect results, and tests compare these lists.
 * Reuse rules, failure wrapping by ConnectExceptionMapper and stream state after reset or close
 * are also checked; the first two need no request at all.
 */
package com.heytap.nearx.tap

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.api.QuicConfig
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Route
import com.heytap.okhttp.dns.TapDns
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuicConnectionTest {

    private val server = MockWebServer()
    private val client = OkHttpClient()
    /**
     * Connect event names in arrival order; connectEnd also carries the protocol.
     */
    private val events = mutableListOf<String>()
    /**
     * One entry per onConnectResult call: true after a successful connect and false after a failed
     * one.
     */
    private val dnsResults = mutableListOf<Boolean>()
    private val dns = object : TapDns() {
        override fun onConnectResult(route: Route, success: Boolean) { dnsResults.add(success) }
    }
    private val listener = object : EventListener() {
        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) { events.add("connectStart") }
        override fun secureConnectStart(call: Call) { events.add("secureConnectStart") }
        override fun secureConnectEnd(call: Call, handshake: Handshake?) { events.add("secureConnectEnd") }
        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            events.add("connectEnd $protocol")
        }
        override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
            events.add("connectFailed")
        }
    }
    /**
     * Minimal chain that gives codecs 5 s read and write timeouts.
     */
    private val chain = object : Interceptor.Chain {
        override fun readTimeoutMillis() = 5000
        override fun writeTimeoutMillis() = 5000
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a route to loopback on the given port while the Address keeps the url's host, so the
     * authority sent can differ from the socket address, such as localhost versus the loopback ip.
     */
    private fun route(url: String, port: Int) =
        Route(Address(HttpUrl.parse(url)!!, dns), Proxy.NO_PROXY, InetSocketAddress(InetAddress.getLoopbackAddress(), port))

    private fun call(url: String) = client.newCall(Request.Builder().url(url).build())

    /**
     * Only the pool test sets a non-zero idle timeout (3000), because it waits for the connection
     * to drop out of the pool.
     */
    private fun connection(pool: TapConnectionPool, route: Route, idleTimeout: Int = 0) =
        QuicConnection(pool, Logger(), route, QuicConfig(maxIdleTimeout = idleTimeout))

    @Test
    fun connectsCarriesARequestAndLeavesThePoolWhenIdle() {
        server.enqueue(MockResponse().setBody("hello").addHeader("X-Reply", "yes"))
        server.start()
        val url = "https://localhost:${server.port}/upload?q=1"
        val pool = TapConnectionPool()
        val connection = connection(pool, route(url, server.port), idleTimeout = 3000)
        // The connection is pooled before connect so that its later removal can be observed.
        pool.put(connection)
        // Events must arrive as connect start, TLS start and end, then connect end with quic, and
        // the dns callback reports one success.
        connection.connect(5000, 5000, 5000, 0, false, call(url), listener)
        assertEquals(listOf("connectStart", "secureConnectStart", "secureConnectEnd", "connectEnd quic"), events)
        assertEquals(listOf(true), dnsResults)
        assertTrue(connection.getRtt() > 0)

        val request = Request.Builder().url(url).method("POST").build()
        // A codec over a fresh QuicStreamAllocator carries one POST: headers, a 25000-byte body of
        // unknown length written through the request sink, then finish and read.
        val codec = connection.newCodec(client, chain, QuicStreamAllocator(connection))
        codec.writeRequestHeaders(request)
        codec.createRequestBody(request, -1).buffer().use { it.write(ByteArray(25000) { 'a'.code.toByte() }) }
        codec.finishRequest()
        val response = codec.readResponse(request)
        assertEquals(200, response.code)
        assertEquals("yes", response.header("X-Reply"))
        assertEquals("hello", String(response.body!!.bytes()))

        val recorded = server.takeRequest()
        assertEquals("POST /upload?q=1", recorded.requestLine.substringBeforeLast(' '))
        assertEquals("localhost:${server.port}", recorded.getHeader("Host"))
        assertEquals("a".repeat(25000), recorded.body.readUtf8())
        // The 25000 bytes reach the server in chunks of at most 10000 each, which means at least
        // three chunks.
        assertTrue(recorded.chunkSizes.toString(), recorded.chunkSizes.all { it <= 10000 })

        // Idle with no open stream, the connection loop ends: the connection closes and leaves the pool.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms and gives up after 10 s; the assert below fails if the connection is
        // still pooled.
        while (pool.connectionCount() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(0, pool.connectionCount())
        assertFalse(connection.isHealthy(false))
        // The closed connection's stats fail, which reads as no rtt.
        assertEquals(0L, connection.getRtt())
    }

    @Test
    fun ipv6AuthorityKeepsItsBracketsAndBodilessAnswersEndAtOnce() {
        // The HEAD reply has a body set, yet an empty body is expected for it. The 204 is sent
        // without Content-Length, and each of these answers must end without waiting.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setBody("hello"))
        server.enqueue(MockResponse().setResponseCode(204).removeHeader("Content-Length"))
        server.start()
        val url = "https://[::1]:${server.port}/"
        val connection = connection(TapConnectionPool(), route(url, server.port))
        connection.connect(5000, 5000, 5000, 0, false, call(url), listener)
        // Sends one bodiless request with the given method on a new codec and returns the response
        // body as text.
        fun body(method: String): String {
            val request = Request.Builder().url(url).method(method).build()
            val codec = connection.newCodec(client, chain, QuicStreamAllocator(connection))
            codec.writeRequestHeaders(request)
            codec.finishRequest()
            return String(codec.readResponse(request).body!!.bytes())
        }
        assertEquals(listOf("", "", ""), listOf("GET", "HEAD", "GET").map { body(it) })
        // Only the first recorded request is read: its Host keeps the brackets around ::1,
        // followed by the port.
        assertEquals("[::1]:${server.port}", server.takeRequest().getHeader("Host"))
        connection.connection.close()
    }

    @Test
    fun connectToAClosedPortFails() {
        // Binds a free port and releases it at once, leaving a port with nothing listening.
        val port = ServerSocket(0).use { it.localPort }
        val url = "https://localhost:$port/"
        val call = call(url)
        try {
            // connect must throw an Http3Exception that wraps an IOException; fail() is reached
            // only if connect returns.
            connection(TapConnectionPool(), route(url, port)).connect(5000, 5000, 5000, 0, false, call, listener)
            fail()
        } catch (e: Http3Exception) {
            assertTrue(e.cause is IOException)
        }
        // A failed connect ends after TLS start with connectFailed, reports false to the dns and
        // records one failure entry of 1 for the call.
        assertEquals(listOf("connectStart", "secureConnectStart", "connectFailed"), events)
        assertEquals(listOf(false), dnsResults)
        assertEquals(listOf(1), CallStatHelper.getConnectFailures(call))
    }

    @Test
    fun wrapExceptionCarriesTheIpAndConnectTimes() {
        val url = "https://localhost:443/"
        val call = call(url)
        // Stamps connect start and end on the call's time stat so that the wrapper has non-zero
        // times to copy.
        CallStatHelper.getTimeStat(call).apply { connectStart(); connectEnd() }
        val cause = IOException("refused")

        // No connect happens here: wrapException builds an IpConnectException from the route and
        // the call's stats alone.
        val wrapped = ConnectExceptionMapper.wrapException(cause, route(url, 443), call) as IpConnectException

        assertEquals(cause, wrapped.cause)
        // The ip comes from the route's socket address, not from the url host localhost.
        assertEquals("127.0.0.1", wrapped.lastConnectedIp)
        assertEquals(CallStatHelper.getTimeStat(call).connectStartTime, wrapped.connectStartTime)
        assertEquals(CallStatHelper.getTimeStat(call).connectEndTime, wrapped.connectEndTime)
        assertTrue(wrapped.connectStartTime > 0)
    }

    @Test
    fun reuseRules() {
        val route = route("https://a.example:8443/", 8443)
        val connection = connection(TapConnectionPool(), route)
        val sameHost = Address(HttpUrl.parse("https://a.example:8443/other")!!, dns)
        // The same host and port with another path is accepted for the same route.
        assertTrue(connection.supportsAddress(sameHost, route))
        // A different host is refused even when no route is given.
        assertFalse(connection.supportsAddress(Address(HttpUrl.parse("https://b.example:8443/")!!, dns), null))
        assertTrue(connection.supportsUrl(HttpUrl.parse("https://a.example:8443/x")!!))
        // A plain http url is refused even on the same host and port, and so is an https url on a
        // different port.
        assertFalse(connection.supportsUrl(HttpUrl.parse("http://a.example:8443/x")!!))
        assertFalse(connection.supportsUrl(HttpUrl.parse("https://a.example:9443/x")!!))

        // noNewStreams alone refuses reuse. It is cleared again before markClosed so that the next
        // check sees only the closed state.
        connection.noNewStreams = true
        assertFalse(connection.supportsAddress(sameHost, route))
        connection.noNewStreams = false
        connection.markClosed()
        assertFalse(connection.supportsAddress(sameHost, route))
        assertFalse(connection.isHealthy(true))
    }

    @Test
    fun streamReadsAndWritesFailAfterResetOrClose() {
        server.start()
        val url = "https://localhost:${server.port}/"
        val connection = connection(TapConnectionPool(), route(url, server.port))
        connection.connect(5000, 5000, 5000, 0, false, call(url), listener)
        // Opens a raw POST stream with just the three pseudo-header fields and no codec.
        fun stream() = connection.createStream(
            mutableListOf(HeaderField(":method", "POST"), HeaderField(":path", "/"), HeaderField(":authority", "localhost")),
            false, 5000, 5000
        )
        // Passes only if block throws Http3Exception; any other exception escapes and fails the
        // test.
        fun assertFails(block: () -> Unit) = try { block(); fail() } catch (expected: Http3Exception) {}

        val reset = stream()
        // After a reset with CANCEL, both writing and reading throw.
        reset.reset(StreamErrorCode.CANCEL)
        assertFails { reset.sink.write(Buffer().writeUtf8("x"), 1) }
        assertFails { reset.source.read(Buffer(), 1) }

        val closed = stream()
        // Closing the sink and source from the stream's own side has the same effect: later writes
        // and reads throw.
        closed.sink.close()
        closed.source.close()
        assertFails { closed.sink.write(Buffer().writeUtf8("x"), 1) }
        assertFails { closed.source.read(Buffer(), 1) }
        connection.connection.close()
    }
}
