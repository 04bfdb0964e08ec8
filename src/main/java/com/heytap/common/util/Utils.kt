package com.heytap.common.util

import org.json.JSONObject

/** The value as a JSON string literal, or "null". */
fun String?.asJsonString(): String = if (this == null) "null" else JSONObject.quote(this)
