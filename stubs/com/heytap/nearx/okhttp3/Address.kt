// Stand-in for the client fork's Address: the URL a connection serves and the Dns that resolves its host.
package com.heytap.nearx.okhttp3

class Address(private val url: HttpUrl, private val dns: Dns) {

    fun url(): HttpUrl = url

    fun dns(): Dns = dns
}
