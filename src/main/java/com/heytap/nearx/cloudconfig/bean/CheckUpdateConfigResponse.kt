/*
 * Holds the answer to a check-update request: an error code, a list of UpdateConfigItem entries,
 * the product id and the product's highest config version. The companion's ADAPTER converts it to
 * and from protobuf using tags 1 to 4, nests each item through UpdateConfigItem.ADAPTER, and
 * carries unrecognised tags in unknownFields. encodedSize, decode and encode each list the same
 * tags, so adding a field means changing all three.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.protobuff.wire.FieldEncoding
import com.heytap.nearx.protobuff.wire.Message
import com.heytap.nearx.protobuff.wire.ProtoAdapter
import com.heytap.nearx.protobuff.wire.ProtoReader
import com.heytap.nearx.protobuff.wire.ProtoWriter
import okio.ByteString

class CheckUpdateConfigResponse(
        val errorCode: Int? = null,
        val itemList: List<UpdateConfigItem> = emptyList(),
        val productId: String? = null,
        val productMaxVersion: Int? = null,
        unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigResponse, Nothing>(ADAPTER, unknownFields) {


    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigResponse> =
                object : ProtoAdapter<CheckUpdateConfigResponse>(FieldEncoding.LENGTH_DELIMITED,
                        javaClass) {
                    override fun encodedSize(value: CheckUpdateConfigResponse): Int {
                        // A null field adds zero bytes, but a set value always counts. For
                        // example, errorCode 0 takes two bytes: one tag byte plus one varint byte.
                        return ProtoAdapter.INT32.encodedSizeWithTag(1, value.errorCode) +
                            UpdateConfigItem.ADAPTER.asRepeated().encodedSizeWithTag(2, value.itemList) +
                            ProtoAdapter.STRING.encodedSizeWithTag(3, value.productId) +
                            ProtoAdapter.INT32.encodedSizeWithTag(4, value.productMaxVersion) +
                            value.unknownFields().sizeInBytes()
                    }

                    override fun decode(reader: ProtoReader): CheckUpdateConfigResponse {
                        var errorCode: Int? = null
                        // itemList starts empty and is filled in place, so a response with no
                        // tag-2 records decodes to an empty list rather than null.
                        val itemList = mutableListOf<UpdateConfigItem>()
                        var productId: String? = null
                        var productMaxVersion: Int? = null
                        // Fields may arrive in any order. Each one lands in its own local
                        // variable, and the response is built only after the whole message has
                        // been read.
                        val unknownFields = reader.forEachTag { tag ->
                            when (tag) {
                                1 -> errorCode = ProtoAdapter.INT32.decode(reader)
                                2 -> itemList.add(UpdateConfigItem.ADAPTER.decode(reader))
                                3 -> productId = ProtoAdapter.STRING.decode(reader)
                                4 -> productMaxVersion = ProtoAdapter.INT32.decode(reader)
                                else -> reader.readUnknownField(tag)
                            }
                        }
                        return CheckUpdateConfigResponse(
                                errorCode = errorCode,
                                itemList = itemList,
                                productId = productId,
                                productMaxVersion = productMaxVersion,
                                unknownFields = unknownFields)
                    }

                    override fun encode(writer: ProtoWriter,
                                        value: CheckUpdateConfigResponse) {
                        ProtoAdapter.INT32.encodeWithTag(writer, 1, value.errorCode)
                        // Each item is written as its own length-delimited tag-2 record, in list
                        // order.
                        UpdateConfigItem.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.itemList)
                        ProtoAdapter.STRING.encodeWithTag(writer, 3, value.productId)
                        ProtoAdapter.INT32.encodeWithTag(writer, 4, value.productMaxVersion)
                        writer.writeBytes(value.unknownFields())
                    }
                }
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Only fields that are set (non-null or non-empty) appear in the text.
        if (errorCode != null) result += "error_code=$errorCode"
        if (itemList.isNotEmpty()) result += "item_list=$itemList"
        if (productId != null) result += "product_id=$productId"
        if (productMaxVersion != null) result += "product_max_version=$productMaxVersion"
        return result.joinToString(", ", prefix = "CheckUpdateConfigResponse{", postfix = "}")
    }
}
