// Stand-in for the client fork's Address: the URL a connection serves, the Dns that resolves its host and the network it binds to.
package com.heytap.nearx.okhttp3

import com.heytap.common.network.NetworkType

class Address(private val url: HttpUrl, private val dns: Dns) {

    /** The network this address's connections are bound to; DEFAULT lets the system choose. */
    var network: NetworkType = NetworkType.DEFAULT

    fun url(): HttpUrl = url

    fun dns(): Dns = dns
}
