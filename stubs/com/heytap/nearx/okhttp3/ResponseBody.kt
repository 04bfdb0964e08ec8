// Stand-in for the client fork's ResponseBody, handing on to okhttp's ResponseBody.
package com.heytap.nearx.okhttp3

class ResponseBody internal constructor(private val delegate: okhttp3.ResponseBody) {

    /** The length the server declared, or -1 when unknown. */
    fun contentLength(): Long = delegate.contentLength()

    /** Reads the whole body and closes it. */
    fun bytes(): ByteArray = delegate.bytes()
}
