/*
 * Wraps one request stream on a quiche connection as an okio source and sink. Construction sends
 * the request headers at once. takeHeaders then fetches the response headers, the source reads the
 * response body and the sink writes the request body. Each direction moves data through its own
 * 10000-byte direct buffer and a quiche Handler, and IOExceptions from the handler are rethrown as
 * Http3Exception. reset only records an error code, which later source reads and sink writes check
 * before touching the handler.
 */
package com.heytap.nearx.tap

import com.heytap.common.Logger
import com.heytap.nearx.net.quiche.Connection
import com.heytap.nearx.net.quiche.Handler
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import okio.AsyncTimeout
import okio.Buffer
import okio.Sink
import okio.Source
import okio.Timeout

class Http3Stream(
  conn: Connection,
  headers: List<HeaderField>,
  private val hasBody: Boolean,
  private val logger: Logger,
  private val readTimeout: Long,
  private val writeTimeout: Long
) {

  /**
   * The source and the sink both return this same AsyncTimeout; nothing in this class enters or
   * exits it.
   */
  private val timeout = StreamTimeout()
  val source: Source = StreamSource()
  val sink: Sink = StreamSink()
  /**
   * Set by reset; once it is non-null, read and write throw with its code instead of calling the
   * handler.
   */
  private var errorCode: StreamErrorCode? = null

  private val handler = Handler(conn)

  init {
    // Names are decoded as US-ASCII and values as UTF-8. The LinkedHashMap keeps request order,
    // and a repeated name keeps only its last value.
    val headersMap = LinkedHashMap<String, String>()
    for (header in headers) {
      val name = header.name.string(StandardCharsets.US_ASCII)
      val value = header.value.string(TapUtil.UTF_8)
      headersMap[name] = value
    }
    // hasBody is passed to sendHeaders and is also the flag the sink checks before sending
    // anything.
    handler.sendHeaders(headersMap, hasBody, writeTimeout)
  }

  fun reset(errorCode: StreamErrorCode) {
    logger.debug(
      "TapHttp", "[Http3Stream][close]$errorCode", null
    )
    this.errorCode = errorCode
  }

  /**
   * Synchronized so concurrent callers take headers one at a time; an IOException is logged and
   * wrapped.
   */
  @Synchronized
  @Throws(Http3Exception::class)
  fun takeHeaders(): Map<String, String> {
    try {
      logger.debug(
        "TapHttp", "[Http3Stream][takeHeaders]enter", null
      )
      return handler.receiveHeaders(readTimeout)
    } catch (exception: IOException) {
      logger.debug("TapHttp", "Http3 take headers failed: $exception")
      throw Http3Exception(exception)
    }
  }

  private inner class StreamSource : Source {

    /**
     * Reused for every chunk taken from the handler and cleared before each receiveBody call.
     */
    private val receiveBuffer: ByteBuffer =
        ByteBuffer.allocateDirect(10000)

    private var closed = false

    private var eof = false

    /**
     * Shuts down only the read direction, and only if the end of the body has not been reached
     * yet.
     */
    override fun close() {
      closed = true
      if (!eof) {
        handler.shutdown(Handler.StreamDirection.READ)
      }
    }

    @Throws(IOException::class)
    override fun read(sink: Buffer, byteCount: Long): Long {
      var toRead = byteCount

      var readCount = 0L
      try {
        if (closed) {
          throw Http3Exception("stream closed")
        }

        if (errorCode != null) {
          throw Http3Exception("error code: ${errorCode!!.code}")
        }

        if (eof) {
          return -1
        }

        while (toRead > 0) {
          receiveBuffer.clear()
          val actualRead = handler.receiveBody(receiveBuffer, readTimeout)
          // -1 marks the end of the body. The handler is closed here, and setting eof makes
          // close() skip the read shutdown.
          if (actualRead == -1L) {
            handler.close()
            eof = true
            break;
          }
          readCount += actualRead
          toRead -= actualRead;

          // limit, then rewind, exposes exactly the actualRead bytes from position 0 to
          // sink.write.
          receiveBuffer.limit(actualRead.toInt())
          receiveBuffer.rewind()
          sink.write(receiveBuffer)
        }
      } catch (e: IOException) {
        logger.debug("TapHttp", "Http3 read data failed: $e")
        throw Http3Exception(e)
      }
      return readCount
    }

    override fun timeout(): Timeout {
      return timeout
    }
  }

  private inner class StreamSink : Sink {

    private val writeBuffer: ByteBuffer =
        ByteBuffer.allocateDirect(10000)

    private var closed = false

    init {
      // rewind then flip leaves position and limit at 0, so the buffer starts out empty.
      writeBuffer.rewind()
      writeBuffer.flip()
    }

    @Throws(IOException::class)
    private fun emit() {
      logger.debug("TapHttp", "[FramingSink][emit]", null)
      if (closed) {
        throw Http3Exception("stream closed")
      }
      try {
        handler.sendBody(writeBuffer, false, writeTimeout)
        writeBuffer.rewind()
        writeBuffer.flip()
      } catch (e: IOException) {
        logger.debug("TapHttp", "Http3 send body failed: $e")
        throw Http3Exception(e)
      }
    }

    @Throws(IOException::class)
    override fun close() {
      // Without a body the headers ended the stream: write, flush and close send nothing.
      if (!hasBody || closed) {
        return
      }

      try {
        // closed is set before sending, so if the send fails a second close returns early. The
        // emptied buffer then goes out with fin true, which ends the request body.
        closed = true
        writeBuffer.rewind()
        writeBuffer.flip()
        handler.sendBody(writeBuffer, true, writeTimeout)
      } catch (e: IOException) {
        logger.debug("TapHttp", "Http3 send body failed: $e")
        throw Http3Exception(e)
      }
    }

    @Throws(IOException::class)
    override fun flush() {
      if (!hasBody) {
        return
      }
      emit()
    }

    override fun timeout(): Timeout {
      return timeout
    }

    @Throws(IOException::class)
    override fun write(source: Buffer, byteCount: Long) {
      if (!hasBody) {
        return
      }

      if (closed) {
        throw Http3Exception("stream closed")
      }

      if (errorCode != null) {
        throw Http3Exception("error code: ${errorCode!!.code}")
      }

      var toWrite = byteCount
      while (toWrite > 0) {
        writeBuffer.clear()
        val read = source.read(writeBuffer)
        // flip makes the bytes just read the range that emit sends.
        writeBuffer.flip()
        writeBuffer.rewind()
        if (read <= 0) {
          break
        }
        emit()
        toWrite -= read
      }
    }
  }

  /**
   * Turns timeouts into Http3Exception; timedOut takes no action, so an expiry alone does not
   * cancel the stream.
   */
  private class StreamTimeout : AsyncTimeout() {
    override fun newTimeoutException(cause: IOException?): IOException {
      return Http3Exception(cause)
    }

    override fun timedOut() {
    }
  }
}
