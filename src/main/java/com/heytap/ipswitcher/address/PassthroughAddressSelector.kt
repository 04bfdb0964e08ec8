package com.heytap.ipswitcher.address

import java.net.InetAddress

/**
 * A passthrough address selector that returns the list of addresses unchanged.
 */
class PassthroughAddressSelector : AddressSelector {

    /**
     * The same list instance is returned, so order and contents stay exactly as given.
     */
    override fun select(addresses: List<InetAddress>): List<InetAddress> {
        return addresses
    }
}
