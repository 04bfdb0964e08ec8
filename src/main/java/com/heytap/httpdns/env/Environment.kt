package com.heytap.httpdns.env

/**
 * The HTTP DNS client's environment: the region it asks for, the debug flag, and the URL of the
 * HTTP DNS server (a setting, such as "https://dns.example.com").
 */
class Environment(private val region: String, private val debug: Boolean, internal val serverUrl: String) {

    fun region(): String = region

    fun isDebug(): Boolean = debug
}
