// Stand-in for the 2.0 track SDK's event (com.heytap.nearx.track.event): logs what it commits.
package com.heytap.nearx.track.event

import android.util.Log
import com.heytap.nearx.track.TrackContext

class TrackEvent(private val eventGroup: String, private val eventId: String) {
    private val values = linkedMapOf<String, String>()

    fun add(key: String, value: String): TrackEvent = apply { values[key] = value }

    fun commit(context: TrackContext) {
        Log.i("TrackEvent", "commit app=${context.appId} group=$eventGroup event=$eventId $values")
    }
}
