package com.heytap.ipswitcher.address

import java.net.InetAddress

/**
 * Picks and orders the addresses a host name resolved to, before they are tried.
 */
interface AddressSelector {

    fun select(addresses: List<InetAddress>): List<InetAddress>
}
