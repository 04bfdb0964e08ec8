// Stand-in for the 2.0 track SDK's per-app context (com.heytap.nearx.track).
package com.heytap.nearx.track

class TrackContext private constructor(val appId: Int) {
    companion object {
        fun get(appId: Int): TrackContext = TrackContext(appId)
    }
}
