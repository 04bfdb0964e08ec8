/*
 * Encodes and decodes one protobuf item carrying a config code (field 1), a version (field 2,
 * int32) and a data url (field 3). Each field is optional and stays null when it is absent from
 * the bytes. Unknown tags are kept in unknownFields and written again by encode, so a round trip
 * does not drop them. encodedSize, encode and decode must agree on tags and types.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.protobuff.wire.FieldEncoding
import com.heytap.nearx.protobuff.wire.Message
import com.heytap.nearx.protobuff.wire.ProtoAdapter
import com.heytap.nearx.protobuff.wire.ProtoReader
import com.heytap.nearx.protobuff.wire.ProtoWriter
import okio.ByteString

/**
 * A config the server holds in a newer version, and the url its data is fetched from.
 */
class UpdateConfigItem(
        val configCode: String? = null,
        val version: Int? = null,
        val url: String? = null,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<UpdateConfigItem, Nothing>(ADAPTER, unknownFields) {

    companion object {

        @JvmField
        val ADAPTER: ProtoAdapter<UpdateConfigItem> =
                object : ProtoAdapter<UpdateConfigItem>(FieldEncoding.LENGTH_DELIMITED,
                        UpdateConfigItem::class.java) {
                    // Sums the three tagged fields that encode writes, plus the kept unknown
                    // bytes, so the result equals the encoded length.
                    override fun encodedSize(value: UpdateConfigItem): Int {
                        return ProtoAdapter.STRING.encodedSizeWithTag(1, value.configCode) +
                            ProtoAdapter.INT32.encodedSizeWithTag(2, value.version) +
                            ProtoAdapter.STRING.encodedSizeWithTag(3, value.url) +
                            value.unknownFields().sizeInBytes()
                    }

                    override fun decode(reader: ProtoReader): UpdateConfigItem {
                        var configCode: String? = null
                        var version: Int? = null
                        var url: String? = null
                        // Tags may come in any order; a repeated tag overwrites the earlier value,
                        // and any tag other than 1, 2 or 3 is collected as unknown.
                        val unknownFields = reader.forEachTag { tag ->
                            when (tag) {
                                1 -> configCode = ProtoAdapter.STRING.decode(reader)
                                2 -> version = ProtoAdapter.INT32.decode(reader)
                                3 -> url = ProtoAdapter.STRING.decode(reader)
                                else -> reader.readUnknownField(tag)
                            }
                        }
                        return UpdateConfigItem(configCode, version, url, unknownFields)
                    }

                    // Writes the fields in tag order, then the unknown bytes as they were read.
                    override fun encode(writer: ProtoWriter, value: UpdateConfigItem) {
                        ProtoAdapter.STRING.encodeWithTag(writer, 1, value.configCode)
                        ProtoAdapter.INT32.encodeWithTag(writer, 2, value.version)
                        ProtoAdapter.STRING.encodeWithTag(writer, 3, value.url)
                        writer.writeBytes(value.unknownFields())
                    }
                }
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Only non-null fields appear: code "c" and version 2 without a url give
        // UpdateConfigItem{config_code=c, version=2}.
        if (configCode != null) result += "config_code=$configCode"
        if (version != null) result += "version=$version"
        if (url != null) result += "url=$url"
        return result.joinToString(", ", prefix = "UpdateConfigItem{", postfix = "}")
    }
}
