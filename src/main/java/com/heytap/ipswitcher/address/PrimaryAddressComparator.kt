package com.heytap.ipswitcher.address

import java.net.Inet4Address
import java.net.InetAddress

/**
 * The primary rule: IPv4 addresses (the primary family) before IPv6 ones.
 */
object PrimaryAddressComparator : Comparator<InetAddress> {

    override fun compare(a: InetAddress, b: InetAddress): Int =
            (b is Inet4Address).compareTo(a is Inet4Address)
}
