package com.heytap.common.util

import org.json.JSONObject

/** The HTTP DNS code's name for the default-value helper. */
typealias Utils = DefaultValueUtil

/** The value as a JSON string literal, or "null". */
fun String?.asJsonString(): String = if (this == null) "null" else JSONObject.quote(this)
