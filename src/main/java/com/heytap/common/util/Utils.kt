package com.heytap.common.util

import org.json.JSONObject

object Utils {
    fun orDefault(value: String?): String = value ?: ""

    fun orDefault(value: Int?): Int = value ?: 0

    fun orDefault(value: Long?): Long = value ?: 0L
}

/** The value as a JSON string literal, or "null". */
fun String?.asJsonString(): String = if (this == null) "null" else JSONObject.quote(this)
