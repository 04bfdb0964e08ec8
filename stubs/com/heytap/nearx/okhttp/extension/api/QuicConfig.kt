// Stand-in for the client fork's QUIC settings: idle timeout, peer verification and connect option.
package com.heytap.nearx.okhttp.extension.api

class QuicConfig(
    private val maxIdleTimeout: Int = 0,
    private val verifyPeer: Boolean = true,
    private val connectOption: Int = 0
) {

    /** Milliseconds a connection may stay idle; zero or less keeps the QUIC library's default. */
    fun maxIdleTimeout(): Int = maxIdleTimeout

    fun verifyPeer(): Boolean = verifyPeer

    fun connectOption(): Int = connectOption
}
