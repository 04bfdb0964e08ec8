// Stand-in for the client fork's Protocol: the protocols a connection speaks, QUIC among them.
package com.heytap.nearx.okhttp3

enum class Protocol(private val protocol: String) {
    HTTP_2("h2"),
    QUIC("quic");

    override fun toString(): String = protocol
}
