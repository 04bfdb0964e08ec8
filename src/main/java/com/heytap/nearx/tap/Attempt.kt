package com.heytap.nearx.tap

import org.json.JSONObject

/**
 * One try of a call (a stream): its ip, cost, outcome and the route index that connected, serialized as JSON
 */
data class Attempt(
    var destIp: String = "",
    var cost: Long = 0,
    var success: Boolean = true,
    var connectIndex: Int = 0,
    var state: String? = null,
    var exName: String? = null,
    var exMessage: String? = null,
    var exCauseName: String? = null,
    var exCauseMessage: String? = null
) {
    override fun toString(): String = JSONObject().put("dest_ip", destIp).put("cost", cost.toString())
        .put("success", success).put("connect_index", connectIndex).put("state", state)
        .put("ex_name", exName).put("ex_message", exMessage).put("ex_cause_name", exCauseName)
        .put("ex_cause_message", exCauseMessage).toString()
}
