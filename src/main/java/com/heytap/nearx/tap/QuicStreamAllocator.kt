package com.heytap.nearx.tap

/**
 * The stream allocator of a QUIC connection, whose streams Http3Codec opens.
 */
class QuicStreamAllocator(connection: QuicConnection) : StreamAllocator(connection)
