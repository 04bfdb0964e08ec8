package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Request
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps, for each request, the ip it was sent to and the response code it got, for those who ask
 * after the call.
 */
object NetworkReporter {

    private class Record(var targetIp: String? = null, var responseCode: Int = 0)

    private val records = Collections.synchronizedMap(WeakHashMap<Request, Record>())

    private fun record(request: Request): Record = synchronized(records) { records.getOrPut(request) { Record() } }

    fun recordTargetIp(request: Request, ip: String) {
        record(request).targetIp = ip
    }

    fun recordResponseCode(request: Request, code: Int) {
        record(request).responseCode = code
    }

    /** The ip recorded for the request's connection, else the ip the request was sent to. */
    fun getTargetIp(request: Request): String? = records[request]?.targetIp ?: request.ip
}
