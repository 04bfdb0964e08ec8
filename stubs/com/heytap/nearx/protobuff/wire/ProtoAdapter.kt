// Stand-in for the protobuf runtime com.heytap.nearx.protobuff.wire: hands on to com.squareup.wire (wire-runtime-jvm).
package com.heytap.nearx.protobuff.wire

import com.squareup.wire.ProtoAdapter as WireAdapter

typealias FieldEncoding = com.squareup.wire.FieldEncoding
typealias ProtoReader = com.squareup.wire.ProtoReader
typealias ProtoWriter = com.squareup.wire.ProtoWriter

/**
 * A wire adapter whose messages are not redacted (they hold no redacted fields).
 */
abstract class ProtoAdapter<E>(fieldEncoding: FieldEncoding, type: Class<*>) : WireAdapter<E>(fieldEncoding, type) {

    override fun redact(value: E): E = value

    /** Hands every call on to a wire adapter, so that it can stand where this type is declared. */
    private class Delegate<E>(private val wire: WireAdapter<E>, type: Class<*>) : ProtoAdapter<E>(FieldEncoding.LENGTH_DELIMITED, type) {
        override fun encodedSize(value: E) = wire.encodedSize(value)
        override fun encodedSizeWithTag(tag: Int, value: E?) = wire.encodedSizeWithTag(tag, value)
        override fun encode(writer: ProtoWriter, value: E) = wire.encode(writer, value)
        override fun encodeWithTag(writer: ProtoWriter, tag: Int, value: E?) = wire.encodeWithTag(writer, tag, value)
        override fun decode(reader: ProtoReader): E = wire.decode(reader)
    }

    companion object {
        @JvmField
        val STRING: WireAdapter<String> = WireAdapter.STRING

        @JvmField
        val INT32: WireAdapter<Int> = WireAdapter.INT32

        /** Each entry travels as its own record under the field's tag; decode reads one entry. */
        @JvmStatic
        fun <K, V> newMapAdapter(keyAdapter: WireAdapter<K>, valueAdapter: WireAdapter<V>): ProtoAdapter<Map<K, V>> =
            Delegate(WireAdapter.newMapAdapter(keyAdapter, valueAdapter), Map::class.java)
    }
}
