/*
 * Carries a check-update request as a protobuf message: a list of items, a product id, a
 * SystemCondition and a string map of custom parameters. A private adapter class, held once in the
 * companion's ADAPTER, sizes, decodes and encodes these fields under tags 1 to 4 in that order.
 * Any unknown fields kept from decoding follow them. Nested items and the condition are handled by
 * their own ADAPTERs, so this message's wire layout also depends on theirs.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.protobuff.wire.FieldEncoding
import com.heytap.nearx.protobuff.wire.Message
import com.heytap.nearx.protobuff.wire.ProtoAdapter
import com.heytap.nearx.protobuff.wire.ProtoReader
import com.heytap.nearx.protobuff.wire.ProtoWriter
import okio.ByteString

/**
 * customParams has no default and is not nullable, so every caller must pass a map, even an empty
 * one.
 */
class CheckUpdateConfigRequest(
        val itemList: List<CheckUpdateConfigItem> = emptyList(),

        /**
         * 产品Id
         */
        val productId: String? = null,
        val systemCondition: SystemCondition? = null,

        /**
         * 自定义参数
         */
        val customParams: Map<String, String>,

        unknownFields: ByteString = ByteString.EMPTY
) : Message<CheckUpdateConfigRequest, Nothing>(ADAPTER, unknownFields) {

    private class CheckUpdateConfigRequestAdapter constructor(
            fieldEncoding: FieldEncoding,
            messageType: Class<*>
    ) : ProtoAdapter<CheckUpdateConfigRequest>(fieldEncoding,
            messageType) {
        /**
         * This adapter is built once per adapter instance and reused for every tag-4 field in
         * size, decode and encode.
         */
        private val customParamsAdapter: ProtoAdapter<Map<String, String>> =
                newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING)


        override fun encodedSize(value: CheckUpdateConfigRequest): Int {
            return CheckUpdateConfigItem.ADAPTER.asRepeated().encodedSizeWithTag(1,
                    value.itemList)
                .plus(ProtoAdapter.STRING.encodedSizeWithTag(2,
                        value.productId))
                .plus(SystemCondition.ADAPTER.encodedSizeWithTag(3,
                        value.systemCondition))
                .plus(customParamsAdapter.encodedSizeWithTag(4,
                        value.customParams))
                .plus(value.unknownFields().sizeInBytes())
        }

        override fun decode(reader: ProtoReader): CheckUpdateConfigRequest {
            val values = mutableListOf<CheckUpdateConfigItem>()
            var productId: String? = null
            var systemCondition: SystemCondition? = null
            val customParams: MutableMap<String, String> = mutableMapOf()
            val unknownFields = reader.forEachTag { tag ->
                when (tag) {
                    // Tag 1 is repeated: each tag-1 record decodes one item and appends it, so the
                    // list keeps the wire order.
                    1 -> values.add(CheckUpdateConfigItem.ADAPTER.decode(reader))
                    2 -> productId = ProtoAdapter.STRING.decode(reader)
                    3 -> systemCondition = SystemCondition.ADAPTER.decode(reader)
                    // Each tag-4 record is decoded into a map and merged in with putAll. Entries
                    // spread over several records are therefore gathered into one map, and a key
                    // seen twice keeps its last value.
                    4 -> customParams.putAll(customParamsAdapter.decode(reader))
                    else -> reader.readUnknownField(tag)
                }
            }
            return CheckUpdateConfigRequest(
                    itemList = values,
                    productId = productId,
                    systemCondition = systemCondition,
                    customParams = customParams,
                    unknownFields = unknownFields)
        }

        override fun encode(writer: ProtoWriter,
                            value: CheckUpdateConfigRequest) {
            // asRepeated writes one tag-1 record per item, so an empty list writes nothing for
            // this field.
            CheckUpdateConfigItem.ADAPTER.asRepeated().encodeWithTag(writer, 1,
                    value.itemList)
            ProtoAdapter.STRING.encodeWithTag(writer, 2, value.productId)
            SystemCondition.ADAPTER.encodeWithTag(writer, 3,
                    value.systemCondition)
            customParamsAdapter.encodeWithTag(writer, 4,
                    value.customParams)
            writer.writeBytes(value.unknownFields())
        }
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        if (itemList.isNotEmpty()) result += "item_list=$itemList"
        if (productId != null) result += "product_id=$productId"
        if (systemCondition != null) result += "system_condition=$systemCondition"
        // Empty collections are skipped just like null fields, so a request with nothing set
        // prints as CheckUpdateConfigRequest{}.
        if (customParams.isNotEmpty()) result += "custom_params=$customParams"
        return result.joinToString(", ", prefix = "CheckUpdateConfigRequest{", postfix = "}")
    }

    companion object {
        /**
         * The adapter instance here is also the one the constructor hands to the Message
         * superclass.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigRequest> =
                CheckUpdateConfigRequestAdapter(FieldEncoding.LENGTH_DELIMITED,
                        javaClass)
    }
}
