// Stand-in for the client fork's Request: a method (GET unless set), headers, and optionally a domain and an ip to reach it at.
package com.heytap.nearx.okhttp3

import com.heytap.common.network.NetworkType

class Request internal constructor(builder: Builder) {

    val url: HttpUrl = checkNotNull(builder.url) { "url == null" }
    private val method: String = builder.method
    private val headers: Headers = builder.headers
    /** When both are set, the call connects to [ip] and speaks to [domain] (Host, TLS name). */
    internal val domain: String? = builder.domain
    internal val ip: String? = builder.ip
    private val tags: Map<Class<*>, Any> = builder.tags.toMap()

    fun url(): HttpUrl = url

    fun method(): String = method

    fun headers(): Headers = headers

    /** The network the request asks to go over: no caller here picks one, so the system chooses. */
    fun networkType(): NetworkType = NetworkType.DEFAULT

    /** The tag attached under [type], or null. */
    fun <T> tag(type: Class<out T>): T? = type.cast(tags[type])

    override fun toString(): String = "Request{url=$url, domain=$domain, ip=$ip}"

    class Builder {
        internal var url: HttpUrl? = null
        internal var method: String = "GET"
        internal var headers: Headers = Headers.Builder().build()
        internal var domain: String? = null
        internal var ip: String? = null
        internal val tags = mutableMapOf<Class<*>, Any>()

        fun url(url: String): Builder = apply {
            this.url = HttpUrl.parse(url) ?: throw IllegalArgumentException("unexpected url: $url")
        }

        fun method(method: String): Builder = apply { this.method = method }

        fun headers(headers: Headers): Builder = apply { this.headers = headers }

        fun domain(domain: String?): Builder = apply { this.domain = domain }

        fun ip(ip: String?): Builder = apply { this.ip = ip }

        /** Attaches [tag] under [type]; null removes it. */
        fun <T : Any> tag(type: Class<in T>, tag: T?): Builder = apply { if (tag == null) tags.remove(type) else tags[type] = tag }

        fun build(): Request = Request(this)
    }
}
