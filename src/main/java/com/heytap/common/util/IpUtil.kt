package com.heytap.common.util

/**
 * True for a dotted IPv4 literal such as "10.0.0.1".
 */
fun String?.isIpv4(): Boolean {
    val parts = this?.split('.') ?: return false
    return parts.size == 4 && parts.all { part ->
        part.length in 1..3 && part.all { it in '0'..'9' } && part.toInt() <= 255
    }
}

/**
 * The code a failed QUIC connect to this ip is recorded under, by its address family: 1 for IPv4,
 * 2 for IPv6, 0 when the ip is unknown.
 */
fun String?.toQuicErrorCode(): Int = when {
    isNullOrEmpty() -> 0
    isIpv4() -> 1
    else -> 2
}
