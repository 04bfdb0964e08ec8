// Stand-in for the client fork's HttpUrl: an http(s) URL, handing parsing on to okhttp's HttpUrl.
package com.heytap.nearx.okhttp3

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class HttpUrl internal constructor(internal val delegate: okhttp3.HttpUrl) {

    val isHttps: Boolean get() = delegate.isHttps

    fun host(): String = delegate.host

    fun port(): Int = delegate.port

    fun encodedPath(): String = delegate.encodedPath

    fun encodedQuery(): String? = delegate.encodedQuery

    override fun toString(): String = delegate.toString()

    companion object {
        /** Returns null when [url] is not a well-formed http or https URL. */
        @JvmStatic
        fun parse(url: String): HttpUrl? = url.toHttpUrlOrNull()?.let { HttpUrl(it) }
    }
}
