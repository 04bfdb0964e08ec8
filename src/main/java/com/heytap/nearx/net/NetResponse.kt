package com.heytap.nearx.net

/** A NetworkClient's answer; the body and its length are read through the given functions. */
class NetResponse(
    val code: Int,
    val message: String,
    val headers: Map<String, String>,
    private val bodyFunction: () -> ByteArray?,
    private val contentLengthFunction: () -> Long?,
    val extras: Map<String, String>
) {
    fun body(): ByteArray? = bodyFunction()

    fun contentLength(): Long? = contentLengthFunction()
}
