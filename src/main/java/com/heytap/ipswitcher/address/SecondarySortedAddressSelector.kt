package com.heytap.ipswitcher.address

import java.net.InetAddress

/**
 * A selector to sort the origin list of addresses with secondary rule.
 *
 * @Description sort with secondary address
 */
class SecondarySortedAddressSelector : AddressSelector {
    override fun select(addresses: List<InetAddress>): List<InetAddress> {
        // sortedWith returns a new stable-sorted list, so equal addresses keep their input order.
        return addresses.sortedWith(SecondaryAddressComparator)
    }
}
