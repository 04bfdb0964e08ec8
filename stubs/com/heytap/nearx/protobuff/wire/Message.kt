// Stand-in for the protobuf runtime's message base (com.heytap.nearx.protobuff.wire), over wire-runtime-jvm's adapters.
package com.heytap.nearx.protobuff.wire

import okio.ByteString

/**
 * A decoded message: keeps the fields its adapter did not know, so that encoding it again writes them back.
 */
abstract class Message<M : Message<M, B>, B>(
    private val adapter: ProtoAdapter<M>,
    private val unknownFields: ByteString
) {
    fun unknownFields(): ByteString = unknownFields

    @Suppress("UNCHECKED_CAST")
    fun encode(): ByteArray = adapter.encode(this as M)
}
