package com.heytap.nearx.tap

/**
 * Holds the connection that carries a call's streams.
 */
open class StreamAllocator(val connection: BaseConnection) {

    /** The connection failed a stream: it takes no new ones. */
    fun noNewStreams() {
        connection.noNewStreams = true
    }
}
