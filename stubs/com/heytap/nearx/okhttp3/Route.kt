// Stand-in for the client fork's Route: the address, proxy and socket address one connection goes to.
package com.heytap.nearx.okhttp3

import java.net.InetSocketAddress
import java.net.Proxy

class Route(
    private val address: Address,
    private val proxy: Proxy,
    private val socketAddress: InetSocketAddress
) {

    /** How the socket address was resolved (a DnsType value), when known. */
    var dnsType: Int? = null

    fun address(): Address = address

    fun proxy(): Proxy = proxy

    fun socketAddress(): InetSocketAddress = socketAddress
}
