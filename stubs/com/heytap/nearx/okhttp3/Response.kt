// Stand-in for the client fork's Response: status code, headers and body of a call.
package com.heytap.nearx.okhttp3

class Response internal constructor(
    private val request: Request,
    val code: Int,
    private val headers: Headers,
    val body: ResponseBody?
) {

    fun request(): Request = request

    fun code(): Int = code

    fun headers(): Headers = headers

    fun header(name: String, defaultValue: String? = null): String? = headers[name] ?: defaultValue
}
