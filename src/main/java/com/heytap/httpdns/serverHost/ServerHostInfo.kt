package com.heytap.httpdns.serverHost

import com.heytap.common.util.Clock

/**
 * One HTTP DNS server address for [presetHost] on the carrier [carrier]: [host] reached by
 * [scheme] on [port], good until [expiredAt] (milliseconds).
 */
class ServerHostInfo(val presetHost: String, val carrier: String) {
    var host: String? = null
    var scheme: String = ""
    var port: Int = 0
    var weight: Int = 0
    var expiredAt: Long = 0L

    fun isValid(): Boolean = !host.isNullOrEmpty()

    fun isExpired(): Boolean = expiredAt < Clock.now()

    fun isMatched(host: String, carrier: String?): Boolean = presetHost == host && this.carrier == carrier

    override fun toString(): String = "ServerHostInfo($scheme://$host:$port, expiredAt=$expiredAt)"
}
