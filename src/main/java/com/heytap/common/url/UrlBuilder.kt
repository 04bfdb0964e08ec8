/*
 * Builds a URL by appending encoded query parameters in insertion order. It joins them with "?",
 * or with "&" when the URL already contains a "?".
 */
package com.heytap.common.url

import java.net.URLEncoder

/** Appends query parameters to a URL. */
class UrlBuilder(private val url: String) {

    private val params = LinkedHashMap<String, String>()

    fun addParams(params: Map<String, String>): UrlBuilder = apply { this.params.putAll(params) }

    fun build(): String {
        if (params.isEmpty()) {
            return url
        }
        val query = params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        // For example, "a?x=1" with {k: "v w"} gives "a?x=1&k=v+w".
        return url + (if (url.contains('?')) "&" else "?") + query
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
