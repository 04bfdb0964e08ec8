package com.heytap.httpdns.env

/** The HTTP DNS settings of the app using it. */
class DnsConfig(private val appId: String) {

    fun appId(): String = appId
}
