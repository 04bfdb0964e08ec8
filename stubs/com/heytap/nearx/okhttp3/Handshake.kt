// Stand-in for the client fork's Handshake: the record of a connection's TLS handshake.
package com.heytap.nearx.okhttp3

class Handshake(private val tlsVersion: TlsVersion?) {

    fun tlsVersion(): TlsVersion? = tlsVersion
}
