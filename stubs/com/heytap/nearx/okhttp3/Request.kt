// Stand-in for the client fork's Request: a method (GET unless set), headers, and optionally a domain and an ip to reach it at.
package com.heytap.nearx.okhttp3

class Request internal constructor(builder: Builder) {

    val url: HttpUrl = checkNotNull(builder.url) { "url == null" }
    private val method: String = builder.method
    private val headers: Headers = builder.headers
    /** When both are set, the call connects to [ip] and speaks to [domain] (Host, TLS name). */
    internal val domain: String? = builder.domain
    internal val ip: String? = builder.ip

    fun url(): HttpUrl = url

    fun method(): String = method

    fun headers(): Headers = headers

    override fun toString(): String = "Request{url=$url, domain=$domain, ip=$ip}"

    class Builder {
        internal var url: HttpUrl? = null
        internal var method: String = "GET"
        internal var headers: Headers = Headers.Builder().build()
        internal var domain: String? = null
        internal var ip: String? = null

        fun url(url: String): Builder = apply {
            this.url = HttpUrl.parse(url) ?: throw IllegalArgumentException("unexpected url: $url")
        }

        fun method(method: String): Builder = apply { this.method = method }

        fun headers(headers: Headers): Builder = apply { this.headers = headers }

        fun domain(domain: String?): Builder = apply { this.domain = domain }

        fun ip(ip: String?): Builder = apply { this.ip = ip }

        fun build(): Request = Request(this)
    }
}
