package com.heytap.ipswitcher.address

import java.net.Inet6Address
import java.net.InetAddress

/**
 * A address selector that filter and pass only ipv6 address.
 *
 * @Description only allow non-loopback ipv6 addresses
 */
class Ipv6AddressFilter : AddressSelector {

    override fun select(addresses: List<InetAddress>): List<InetAddress> {
        val ipv6 = mutableListOf<InetAddress>()
        addresses.forEach {
            // The IPv6 loopback ::1 is dropped, so the result may be empty even when the input is
            // not.
            if (it is Inet6Address && !it.isLoopbackAddress) {
                ipv6.add(it)
            }
        }
        return ipv6
    }
}
