/*
 * Sends one request on an HTTP/3 stream of a QuicConnection and turns what comes back into an
 * okhttp3 Response. writeRequestHeaders must run first, since it opens the stream that the other
 * methods reach through stream!!; calling them before it throws NullPointerException. If the
 * connection refuses the stream, the codec marks the connection so it takes no new streams.
 */
package com.heytap.nearx.tap

import com.heytap.common.Logger
import com.heytap.nearx.okhttp3.Headers
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.ResponseBody
import java.net.ProtocolException
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Sink
import okio.buffer

/**
 * Writes a request and reads its response on one HTTP/3 stream of a QuicConnection.
 */
class Http3Codec(
  client: OkHttpClient,
  private val chain: Interceptor.Chain,
  private val streamAllocation: QuicStreamAllocator,
  private val connection: QuicConnection,
  private val logger: Logger
) : StreamCodec {

  private var stream: Http3Stream? = null

  override fun writeRequestHeaders(request: Request) {
    // A second call on the same codec keeps the stream already opened and sends nothing more.
    if (stream != null) return
    val url = request.url()
    val path = url.encodedPath() + (url.encodedQuery()?.let { "?$it" } ?: "")
    // An IPv6 host keeps its brackets, as in a URL.
    val host = if (url.host().contains(':')) "[${url.host()}]" else url.host()
    // Port 443 is the https default and is left out; host example.com on port 8443 gives
    // "example.com:8443".
    val authority = if (url.port() == 443) host else "$host:${url.port()}"
    val headers = mutableListOf(
      HeaderField(":method", request.method()),
      HeaderField(":path", path),
      HeaderField(":authority", authority),
      HeaderField(":scheme", "https")
    )
    for (name in request.headers().names()) {
      // HTTP/3 wants lowercase names, so "Content-Type" goes out as "content-type".
      headers.add(HeaderField(name.lowercase(), request.headers()[name]!!))
    }
    // Only methods that carry a body leave the stream open after the headers.
    val hasBody = request.method() !in listOf("GET", "HEAD")
    stream = try {
      // The second argument ends the sending side straight after the headers for GET and HEAD.
      connection.createStream(headers, !hasBody, chain.readTimeoutMillis(), chain.writeTimeoutMillis())
    } catch (e: Http3Exception) {
      logger.debug("TapHttp", "Http3 stream refused, no new streams on $connection")
      // Keeps later calls off this connection, then rethrows so the caller still sees the failure.
      streamAllocation.noNewStreams()
      throw e
    }
  }

  override fun createRequestBody(request: Request, contentLength: Long): Sink = stream!!.sink

  override fun finishRequest() {
    stream!!.sink.close()
  }

  override fun readResponse(request: Request): Response {
    val stream = stream!!
    val fields = stream.takeHeaders()
    // A missing or non-numeric :status ends the read with a ProtocolException.
    val code = fields[":status"]?.toIntOrNull() ?: throw ProtocolException("no :status in $fields")
    val headers = Headers.Builder()
    for ((name, value) in fields) {
      if (!name.startsWith(":")) headers.add(name, value)
    }
    // A HEAD answer and 1xx, 204 and 304 responses carry no body, whatever their Content-Length.
    val length = if (request.method() == "HEAD" || code / 100 == 1 || code == 204 || code == 304) 0L
    else fields["content-length"]?.toLongOrNull() ?: -1L
    // A length of -1 leaves the size unknown, so the body reads until the stream ends.
    val body = stream.source.buffer().asResponseBody(null, length)
    return Response(request, code, headers.build(), ResponseBody(body))
  }
}
