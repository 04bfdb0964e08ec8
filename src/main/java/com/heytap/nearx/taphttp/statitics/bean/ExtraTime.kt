/*
 * Holds three durations (dns, connect and tls), where any positive field counts as data, and
 * toString joins them as, for example, 5-20-0.
 */
package com.heytap.nearx.taphttp.statitics.bean

data class ExtraTime(
        var dns: Long = 0,
        var connect: Long = 0,
        var tls: Long = 0
) {
    fun hasData() = dns > 0 || connect > 0 || tls > 0

    fun reset() {
        dns = 0
        connect = 0
        tls = 0
    }

    override fun toString(): String {
        return "$dns-$connect-$tls"
    }
}
