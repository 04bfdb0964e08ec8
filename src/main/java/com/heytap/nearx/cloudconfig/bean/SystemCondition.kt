/*
 * Encodes the device model (field 1, text) and Android SDK level (field 2, int32) of a
 * check-update request as a protobuf message, and decodes it back. The adapter's encodedSize,
 * encode and decode must use the same tags and types. Unknown fields read by decode are kept and
 * written back by encode, so a round trip does not drop them.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.protobuff.wire.FieldEncoding
import com.heytap.nearx.protobuff.wire.Message
import com.heytap.nearx.protobuff.wire.ProtoAdapter
import com.heytap.nearx.protobuff.wire.ProtoReader
import com.heytap.nearx.protobuff.wire.ProtoWriter
import okio.ByteString

/**
 * The device a check-update request comes from, for the server to pick the configs that apply.
 */
class SystemCondition(
        val model: String? = null,
        val androidVersion: Int? = null,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<SystemCondition, Nothing>(ADAPTER, unknownFields) {

    companion object {

        @JvmField
        val ADAPTER: ProtoAdapter<SystemCondition> =
                object : ProtoAdapter<SystemCondition>(FieldEncoding.LENGTH_DELIMITED,
                        SystemCondition::class.java) {
                    // Sums the same tagged fields that encode writes, plus the kept unknown bytes,
                    // so the result matches the encoded length.
                    override fun encodedSize(value: SystemCondition): Int {
                        return ProtoAdapter.STRING.encodedSizeWithTag(1, value.model) +
                            ProtoAdapter.INT32.encodedSizeWithTag(2, value.androidVersion) +
                            value.unknownFields().sizeInBytes()
                    }

                    override fun decode(reader: ProtoReader): SystemCondition {
                        var model: String? = null
                        var androidVersion: Int? = null
                        // forEachTag reads tags until the message ends and returns the unknown
                        // fields; a tag that never appears leaves its field null.
                        val unknownFields = reader.forEachTag { tag ->
                            when (tag) {
                                1 -> model = ProtoAdapter.STRING.decode(reader)
                                2 -> androidVersion = ProtoAdapter.INT32.decode(reader)
                                else -> reader.readUnknownField(tag)
                            }
                        }
                        return SystemCondition(model, androidVersion, unknownFields)
                    }

                    override fun encode(writer: ProtoWriter, value: SystemCondition) {
                        ProtoAdapter.STRING.encodeWithTag(writer, 1, value.model)
                        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.androidVersion)
                        writer.writeBytes(value.unknownFields())
                    }
                }
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Only set fields are listed: model "A" with no version gives SystemCondition{model=A}.
        if (model != null) result += "model=$model"
        if (androidVersion != null) result += "android_version=$androidVersion"
        return result.joinToString(", ", prefix = "SystemCondition{", postfix = "}")
    }
}
