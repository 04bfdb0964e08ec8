// Stand-in for the 2.0 track SDK's entry (com.heytap.nearx.track): the host app sets it up.
package com.heytap.nearx.track

object NearxTrackHelper {
    /** Set once the host app has initialised the track SDK. */
    @Volatile
    var hasInit = false
}
