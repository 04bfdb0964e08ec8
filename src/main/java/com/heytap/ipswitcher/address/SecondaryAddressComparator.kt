package com.heytap.ipswitcher.address

import java.net.Inet6Address
import java.net.InetAddress

/**
 * The secondary rule: IPv6 addresses (the secondary family) before IPv4 ones.
 */
object SecondaryAddressComparator : Comparator<InetAddress> {

    override fun compare(a: InetAddress, b: InetAddress): Int =
            (b is Inet6Address).compareTo(a is Inet6Address)
}
