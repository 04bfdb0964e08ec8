/*
 * Adapts a quiche QUIC connection to the OkHttp-style connection interface for one route. The
 * constructor builds a quiche Config from QuicConfig and creates the Connection from it. connect
 * reports events and dials the route's IP and URL port, then starts a ConnectTask thread that
 * later closes the connection and removes it from the pool. createStream opens an Http3Stream per
 * request on the shared connection. The closed flag, set by markClosed or by that task, marks the
 * connection unhealthy and stops reuse.
 */
package com.heytap.nearx.tap

import android.util.Log
import com.heytap.common.Logger
import com.heytap.common.util.isIpv4
import com.heytap.common.util.toQuicErrorCode
import com.heytap.nearx.net.quiche.Config
import com.heytap.nearx.net.quiche.Connection
import com.heytap.nearx.okhttp.extension.api.QuicConfig
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Route
import com.heytap.okhttp.dns.TapDns
import java.io.IOException
import java.net.Socket

class QuicConnection(
  internal val connectionPool: TapConnectionPool,
  private val logger: Logger,
  private val route: Route,
  private val quicConfig: QuicConfig
) : BaseConnection(null, route) {

  /**
   * Used only to build the Connection and closed by connectSocket once connect has returned.
   */
  private val config = Config()

  internal val connection: Connection

  /**
   * Written by markClosed and by ConnectTask on its own thread; read by isHealthy and
   * supportsAddress.
   */
  internal var closed = false

  init {
    val maxIdleTimeout = quicConfig.maxIdleTimeout()
    // A maxIdleTimeout of zero or less leaves the Config default in place.
    if (maxIdleTimeout > 0) {
      config.setMaxIdleTimeout(maxIdleTimeout.toLong())
    }
    config.enableVerifyPeer(quicConfig.verifyPeer())
    connection = Connection(config)
  }

  override fun newCodec(
    client: OkHttpClient,
    chain: Interceptor.Chain,
    streamAllocation: StreamAllocator
  ): StreamCodec {
    // The cast requires the caller to pass a QuicStreamAllocator; any other allocator throws
    // ClassCastException.
    return Http3Codec(client, chain, streamAllocation as QuicStreamAllocator, this, logger)
  }

  override fun connect(
    connectTimeout: Int,
    readTimeout: Int,
    writeTimeout: Int,
    idleTimeout: Int,
    connectionRetryEnabled: Boolean,
    call: Call,
    eventListener: EventListener
  ) {
    try {
      eventListener.connectStart(call, route.socketAddress(), route.proxy())
      eventListener.secureConnectStart(call)
      connectSocket(connectTimeout, readTimeout, writeTimeout, idleTimeout)
      eventListener.secureConnectEnd(call, null)
      eventListener.connectEnd(call, route.socketAddress(), route.proxy(), protocol())
      // connResult is set only on success; the finally block reports it to a TapDns resolver
      // whether connect succeeded or threw.
      connResult = true
    } catch (exception: IOException) {
      logger.debug("TapHttp", "Http3 connect failed: $exception")
      // The failure is recorded with an error code derived from the route's IP before listeners
      // are told, then rethrown as Http3Exception.
      CallStatHelper.recordConnectFailure(
        call,
        route.socketAddress().address?.hostAddress.toQuicErrorCode()
      )
      eventListener.connectFailed(
        call,
        route.socketAddress(),
        route.proxy(),
        protocol(),
        exception
      )
      throw Http3Exception(exception)
    } finally {
      route.address().dns().let { if (it is TapDns) it.onConnectResult(route, connResult) }
    }
  }

  private fun connectSocket(
    connectTimeout: Int,
    readTimeout: Int,
    writeTimeout: Int,
    idleTimeout: Int
  ) {
    val address = route.socketAddress().address
    val builder = StringBuilder()
    // IPv6 literals need brackets before the port: host h on port 443 becomes [h]:443, while an
    // IPv4 host becomes h:443.
    if (address.hostAddress.isIpv4()) {
      builder.append(address.hostAddress)
      builder.append(':')
    } else {
      //Ipv6
      builder.append('[').append(address.hostAddress).append("]:")
    }
    // The port comes from the URL rather than the socket address, and the URL host name is passed
    // separately from the IP.
    val hostPort = builder.append(route.address().url().port()).toString()
    val host = route.address().url().host()

    connection.connect(hostPort, host, quicConfig.connectOption(), connectTimeout)

    // The Config is closed right after connect and not touched again by this class.
    config.close()
    val connectTask = ConnectTask(this)
    Thread(connectTask).start()
  }

  @Throws(Http3Exception::class)
  fun createStream(
    requestHeaders: MutableList<HeaderField>, endStream: Boolean,
    readTimeout: Int, writeTimeout: Int
  ): Http3Stream {
    try {
      // endStream true means the request has no body, so hasBody is its negation. The constructor
      // already sends the headers, which is why an IOException can arise here.
      return Http3Stream(
        connection, requestHeaders, !endStream, logger,
        readTimeout.toLong(), writeTimeout.toLong()
      )
    } catch (exception: IOException) {
      logger.debug("TapHttp", "Http3 new stream failed: $exception")
      throw Http3Exception(exception)
    }
  }

  override fun markClosed() {
    closed = true
  }

  override fun route(): Route = route

  override fun protocol(): Protocol = Protocol.QUIC

  override fun handshake(): Handshake? = null

  override fun socket(): Socket? = null

  override fun supportsAddress(address: Address, route: Route?): Boolean {
    // Only the host name is compared, so any address with the same host is accepted while the
    // connection still takes new streams.
    if (noNewStreams || closed) {
      return false
    }

    if (address.url().host() != this.route.address()?.url()?.host()) {
      return false
    }
    return true
  }

  override fun supportsUrl(url: HttpUrl): Boolean {
    // Accepts only https URLs whose port equals the route's URL port; the host is not checked
    // here.
    if (!url.isHttps) {
      return false
    }

    return url.port() == route.address().url().port()
  }

  override fun isMultiplexed(): Boolean = true

  /**
   * Healthy until markClosed or the connection task sets closed.
   */
  override fun isHealthy(doCheck: Boolean): Boolean = !closed

  override fun toString(): String = "Connection{ protocol=${protocol()}}"

  /**
   * Returns 0 when stats are null or reading the RTT throws, and logs a warning in the second
   * case.
   */
  fun getRtt(): Long {
    if (connection.stats() != null) {
      try {
        return connection.stats().getRtt()
      } catch (e: IOException) {
        TapPlatform.get().log(Log.WARN, "failed to get rtt", e)
        return 0L
      }
    }
    return 0L
  }
}
