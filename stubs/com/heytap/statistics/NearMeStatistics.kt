// Stand-in for the 1.0 statistics SDK (com.heytap.statistics): logs each event it is given.
package com.heytap.statistics

import android.content.Context
import android.util.Log
import com.heytap.statistics.event.CustomEvent

object NearMeStatistics {

    fun onBaseEvent(context: Context, appCode: Int, event: CustomEvent) {
        Log.i("NearMeStatistics", "onBaseEvent app=$appCode $event")
    }
}
