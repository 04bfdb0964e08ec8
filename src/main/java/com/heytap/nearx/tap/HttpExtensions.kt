/*
 * Extension helpers that read the AttachInfo tag from a Request and convert between plain string
 * maps and Headers.
 */
package com.heytap.nearx.tap

import com.heytap.common.bean.AttachInfo
import com.heytap.nearx.okhttp3.Headers
import com.heytap.nearx.okhttp3.Request

/**
 * extension functions for nearx okhttp3
 */
fun Request.getAttachInfo() = tag(AttachInfo::class.java)

fun Map<String, String>.toHeaders(): Headers {
    val builder = Headers.Builder()
    for ((name, value) in this) {
        builder.add(name, value)
    }
    return builder.build()
}

/**
 * Keeps only the single value that get returns for each name, so a header sent several times
 * yields one map entry.
 */
fun Headers.toMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    for (name in names()) {
        get(name)?.let {
            map[name] = it
        }
    }
    return map
}
