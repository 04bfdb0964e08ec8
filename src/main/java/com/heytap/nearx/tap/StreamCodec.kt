package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import okio.Sink

/**
 * Writes one request and reads its response on a connection's stream.
 */
interface StreamCodec {

    fun writeRequestHeaders(request: Request)

    /** The sink for the request body; closing it ends the request. */
    fun createRequestBody(request: Request, contentLength: Long): Sink

    fun finishRequest()

    /** Reads the response headers; the body streams from the connection as it is read. */
    fun readResponse(request: Request): Response
}
