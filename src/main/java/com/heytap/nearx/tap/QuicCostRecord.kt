/*
 * Records how long the QUIC leg of a race took and, when it failed, which exception it hit, ready
 * to nest in a RaceRecord's JSON.
 */
package com.heytap.nearx.tap

import org.json.JSONObject

/**
 * QUIC race leg cost and exception details, serialized as JSON like [TcpCostRecord]
 */
data class QuicCostRecord(
    var quicCost: Long = 0,
    var exName: String? = "",
    var exMessage: String? = "",
    var exCauseName: String? = "",
    var exCauseMessage: String? = "",
    var exHappen: Boolean = false
) {
    override fun toString(): String = toJson().toString()

    fun toJson(): JSONObject {
        val json = JSONObject().put("quic_cost", quicCost.toString())
        // Without exHappen the JSON holds only quic_cost, as a string, whatever the exception
        // fields contain.
        if (exHappen) {
            json.put("quic_ex_name", exName).put("quic_ex_message", exMessage)
                .put("quic_ex_cause_name", exCauseName).put("quic_ex_cause_message", exCauseMessage)
        }
        return json
    }
}
