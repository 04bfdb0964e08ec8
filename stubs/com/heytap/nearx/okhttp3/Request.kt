// Stand-in for the client fork's Request: a GET with headers, and optionally a domain and an ip to reach it at.
package com.heytap.nearx.okhttp3

class Request internal constructor(builder: Builder) {

    val url: HttpUrl = checkNotNull(builder.url) { "url == null" }
    private val headers: Headers = builder.headers
    /** When both are set, the call connects to [ip] and speaks to [domain] (Host, TLS name). */
    internal val domain: String? = builder.domain
    internal val ip: String? = builder.ip

    fun url(): HttpUrl = url

    fun headers(): Headers = headers

    override fun toString(): String = "Request{url=$url, domain=$domain, ip=$ip}"

    class Builder {
        internal var url: HttpUrl? = null
        internal var headers: Headers = Headers.Builder().build()
        internal var domain: String? = null
        internal var ip: String? = null

        fun url(url: String): Builder = apply {
            this.url = HttpUrl.parse(url) ?: throw IllegalArgumentException("unexpected url: $url")
        }

        fun headers(headers: Headers): Builder = apply { this.headers = headers }

        fun domain(domain: String?): Builder = apply { this.domain = domain }

        fun ip(ip: String?): Builder = apply { this.ip = ip }

        fun build(): Request = Request(this)
    }
}
