package com.heytap.ipswitcher.address

import java.net.Inet4Address
import java.net.InetAddress

/**
 * A address selector that filter and pass only ipv4 address.
 *
 * @Description only allow non-loopback ipv4 addresses
 */
class Ipv4AddressFilter : AddressSelector {

    override fun select(addresses: List<InetAddress>): List<InetAddress> {
        val ipv4 = mutableListOf<InetAddress>()
        addresses.forEach {
            if (it is Inet4Address && !it.isLoopbackAddress) {
                ipv4.add(it)
            }
        }
        return ipv4
    }
}
