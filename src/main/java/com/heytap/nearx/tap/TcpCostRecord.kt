/*
 * Holds one TCP connect cost with optional exception details and renders them as JSON. toString
 * and toJson build the same object, one as text and one as a JSONObject.
 */
package com.heytap.nearx.tap

import org.json.JSONObject

/**
 * TCP connect cost and exception details, serialized as JSON
 */
data class TcpCostRecord (
    var tcpCost : Long = 0,
    var tcpExName : String? = "",
    var tcpExMessage : String? = "",
    var tcpExCauseName : String? = "",
    var tcpExCauseMessage : String? = "",
    var exHappen: Boolean = false
){
    override fun toString(): String {
        val json = JSONObject()
        // The cost is written as a string rather than a number.
        json.accumulate("tcp_cost", tcpCost.toString())
        // Exception fields are added only when exHappen is true, so a cost of 120 with no
        // exception gives {"tcp_cost":"120"}.
        if(exHappen){
            json.accumulate("tcp_ex_name", tcpExName)
            json.accumulate("tcp_ex_message", tcpExMessage)
            json.accumulate("tcp_ex_cause_name", tcpExCauseName)
            json.accumulate("tcp_ex_cause_message", tcpExCauseMessage)
        }
        return json.toString()
    }

    /**
     * Builds the same content as toString but returns the object, so callers can nest it in larger
     * JSON.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.accumulate("tcp_cost", tcpCost.toString())
        if(exHappen){
            json.accumulate("tcp_ex_name", tcpExName)
            json.accumulate("tcp_ex_message", tcpExMessage)
            json.accumulate("tcp_ex_cause_name", tcpExCauseName)
            json.accumulate("tcp_ex_cause_message", tcpExCauseMessage)
        }
        return json
    }

}
