// Stand-in for the client fork's Connection: what a call's events learn of the connection that carries it.
package com.heytap.nearx.okhttp3

import java.net.Socket

interface Connection {

    fun route(): Route

    fun protocol(): Protocol

    /** Null when the connection made no TLS handshake. */
    fun handshake(): Handshake?

    /** Null when no TCP socket carries the connection. */
    fun socket(): Socket?
}
