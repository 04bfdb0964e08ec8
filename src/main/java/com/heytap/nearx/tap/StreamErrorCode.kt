package com.heytap.nearx.tap

/**
 * HTTP/3 error codes a stream is reset with.
 */
enum class StreamErrorCode(val code: Int) {
    /** H3_REQUEST_CANCELLED */
    CANCEL(0x10c)
}
