package com.heytap.nearx.net

/** The answer to a [Request]: status, headers and the whole body. */
class Response(
    val code: Int,
    val message: String,
    private val headers: Map<String, String>,
    val body: ByteArray?
) {
    fun headers(): Map<String, String> = headers
}
