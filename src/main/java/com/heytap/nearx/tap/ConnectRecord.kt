package com.heytap.nearx.tap

import org.json.JSONObject

/**
 * One route's connect: its cost, outcome, failure and the race it ran in, serialized as JSON
 */
data class ConnectRecord(
    var cost: Long = 0,
    var success: Boolean = true,
    var exName: String? = null,
    var exMessage: String? = null,
    var exCauseName: String? = null,
    var exCauseMessage: String? = null,
    var state: String? = null,
    var raceRecord: RaceRecord? = null
) {
    override fun toString(): String = toJson().toString()

    fun toJson(): JSONObject = JSONObject().put("cost", cost.toString()).put("success", success)
        .put("ex_name", exName).put("ex_message", exMessage).put("ex_cause_name", exCauseName)
        .put("ex_cause_message", exCauseMessage).put("state", state).put("race", raceRecord?.toJson())
}
