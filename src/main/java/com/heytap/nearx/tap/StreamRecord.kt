/*
 * Describes one stream of a call, including its carrier, whether it raced or reused a connection,
 * its destination and connect cost, and the failure if any. toString nests each ConnectRecord
 * through its toJson, and with it any race record.
 */
package com.heytap.nearx.tap

import org.json.JSONArray
import org.json.JSONObject

/**
 * One stream of a call: where it went, how it connected, and each route's connect, serialized as JSON
 */
data class StreamRecord(
    var carrier: String = "",
    var isRace: Boolean = false,
    var isReuse: Boolean = true,
    var destIp: String = "",
    var isConnected: Boolean = false,
    var connectCost: Long = 0,
    var failedConnectCount: Int = 0,
    var exName: String? = null,
    var exMessage: String? = null,
    var exCauseName: String? = null,
    var exCauseMessage: String? = null,
    val connects: MutableList<ConnectRecord> = mutableListOf()
) {
    /**
     * connectCost is written as a string, and any null exception field is left out, since
     * JSONObject.put with a null value removes the key.
     */
    override fun toString(): String = JSONObject().put("carrier", carrier).put("is_race", isRace)
        .put("is_reuse", isReuse).put("dest_ip", destIp).put("is_connected", isConnected)
        .put("connect_cost", connectCost.toString()).put("failed_connect_count", failedConnectCount)
        .put("ex_name", exName).put("ex_message", exMessage).put("ex_cause_name", exCauseName)
        .put("ex_cause_message", exCauseMessage).put("connects", JSONArray(connects.map { it.toJson() }))
        .toString()
}
