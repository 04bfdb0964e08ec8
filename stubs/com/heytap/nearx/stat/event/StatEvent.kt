// Stand-in for the stat library's event (com.heytap.nearx.stat.event): logs each report and hands
// its values to the statistics SDK caller it was made with.
package com.heytap.nearx.stat.event

import android.content.Context
import android.util.Log
import com.heytap.common.Logger

class StatEvent private constructor(private val caller: (Map<String, String>, String) -> Unit) {
    private val values = linkedMapOf<String, String>()

    /** A null value is kept as the text "null". */
    fun put(key: String, value: String?): StatEvent = apply { values[key] = value.toString() }

    fun report(appId: Int, logTag: String, eventId: String) {
        Log.i("StatEvent", "report app=$appId tag=$logTag event=$eventId $values")
        caller(values.toMap(), eventId)
    }

    companion object {
        fun create(context: Context, caller: (Map<String, String>, String) -> Unit, logger: Logger): StatEvent =
            StatEvent(caller)
    }
}
