/*
 * Holds one config code and its version as a protobuf message, and converts it to and from the
 * wire format through the shared ADAPTER. The adapter's size, decode and encode methods all use
 * tag 1 for configCode and tag 2 for version, so the three methods must change together, and
 * encodedSize must match exactly what encode writes. Tags the adapter does not recognise are
 * collected into unknownFields on decode and written back unchanged on encode.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.protobuff.wire.FieldEncoding
import com.heytap.nearx.protobuff.wire.Message
import com.heytap.nearx.protobuff.wire.ProtoAdapter
import com.heytap.nearx.protobuff.wire.ProtoReader
import com.heytap.nearx.protobuff.wire.ProtoWriter
import okio.ByteString

class CheckUpdateConfigItem(
        val configCode: String? = null,

        /**
         * 配置文件版本号
         */
        val version: Int? = null,

        unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigItem, Nothing>(ADAPTER, unknownFields) {

    companion object {

        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigItem> =
                object : ProtoAdapter<CheckUpdateConfigItem>(FieldEncoding.LENGTH_DELIMITED,
                        javaClass) {
                    override fun encodedSize(value: CheckUpdateConfigItem): Int {
                        // The total is the configCode bytes, then the version bytes, then the
                        // saved unknown bytes. A field left null adds nothing here and nothing in
                        // encode.
                        return ProtoAdapter.STRING.encodedSizeWithTag(1, value.configCode) +
                            ProtoAdapter.INT32.encodedSizeWithTag(2, value.version) +
                            value.unknownFields().sizeInBytes()
                    }

                    override fun decode(reader: ProtoReader): CheckUpdateConfigItem {
                        var configCode: String? = null
                        var version: Int? = null
                        // forEachTag reads until the message ends and returns the unrecognised
                        // fields. A tag that appears twice leaves the later value, because each
                        // case simply overwrites its local variable.
                        val unknownFields = reader.forEachTag { tag ->
                            when (tag) {
                                1 -> configCode = ProtoAdapter.STRING.decode(reader)
                                2 -> version = ProtoAdapter.INT32.decode(reader)
                                else -> reader.readUnknownField(tag)
                            }
                        }
                        return CheckUpdateConfigItem(configCode, version, unknownFields)
                    }

                    override fun encode(writer: ProtoWriter,
                                        value: CheckUpdateConfigItem) {
                        ProtoAdapter.STRING.encodeWithTag(writer, 1, value.configCode)
                        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.version)
                        writer.writeBytes(value.unknownFields())
                    }
                }
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Null fields are left out, so an item with neither field set prints as
        // CheckUpdateConfigItem{}.
        if (configCode != null) result += "config_code=$configCode"
        if (version != null) result += "version=$version"
        return result.joinToString(", ", prefix = "CheckUpdateConfigItem{", postfix = "}")
    }
}
