package com.heytap.nearx.net

/** A request as a NetworkClient takes it; the client may add to [extras]. */
class NetRequest(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val params: Map<String, String> = emptyMap(),
    val extras: MutableMap<String, String> = mutableMapOf()
)
