package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Route
import java.net.Socket

/**
 * A connection of the HTTP stack: it connects its route, decides whether calls may share it, and
 * opens a codec for each stream.
 */
abstract class BaseConnection(private val socket: Socket?, private val route: Route) : Connection {

    /** Once set, the connection takes no new streams. */
    @Volatile
    var noNewStreams = false

    /** Whether the last connect succeeded; TapDns, when it resolves the route, is told. */
    var connResult = false

    abstract fun newCodec(
        client: OkHttpClient,
        chain: Interceptor.Chain,
        streamAllocation: StreamAllocator
    ): StreamCodec

    abstract fun connect(
        connectTimeout: Int,
        readTimeout: Int,
        writeTimeout: Int,
        idleTimeout: Int,
        connectionRetryEnabled: Boolean,
        call: Call,
        eventListener: EventListener
    )

    abstract fun markClosed()

    abstract fun supportsAddress(address: Address, route: Route?): Boolean

    abstract fun supportsUrl(url: HttpUrl): Boolean

    abstract fun isMultiplexed(): Boolean

    abstract fun isHealthy(doCheck: Boolean): Boolean

    override fun route(): Route = route

    override fun socket(): Socket? = socket
}
