package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Request
import java.util.Collections
import java.util.WeakHashMap

/**
 * What a request's call met on the network (the ip it reached), kept per request while the
 * request is held.
 */
object NetworkReporter {

    private val targetIps: MutableMap<Request, String> = Collections.synchronizedMap(WeakHashMap())

    fun recordTargetIp(request: Request, ip: String) {
        targetIps[request] = ip
    }

    /** The ip recorded for the request's connection, else the ip the request was sent to. */
    fun getTargetIp(request: Request): String? = targetIps[request] ?: request.ip
}
