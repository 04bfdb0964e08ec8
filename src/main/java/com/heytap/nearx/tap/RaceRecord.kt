package com.heytap.nearx.tap

import org.json.JSONObject

/**
 * A QUIC/TCP race: the winning protocol and each leg's record, serialized as JSON
 */
data class RaceRecord(
    var protocol: String? = null,
    var quicRecord: QuicCostRecord? = null,
    var tcpRecord: TcpCostRecord? = null
) {
    override fun toString(): String = toJson().toString()

    fun toJson(): JSONObject = JSONObject().put("protocol", protocol)
        .put("quic", quicRecord?.toJson()).put("tcp", tcpRecord?.toJson())
}
