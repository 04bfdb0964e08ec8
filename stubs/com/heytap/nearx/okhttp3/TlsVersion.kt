// Stand-in for the client fork's TlsVersion: a TLS version under its JSSE name.
package com.heytap.nearx.okhttp3

enum class TlsVersion(private val javaName: String) {
    TLS_1_2("TLSv1.2"),
    TLS_1_3("TLSv1.3");

    fun javaName(): String = javaName
}
