/*
 * Sends one event through track SDK 2.0 by copying each map entry onto a TrackEvent and committing
 * it under the APP_CODE context.
 */
package com.heytap.nearx.taphttp.statitics

import com.heytap.common.Logger
import com.heytap.nearx.track.NearxTrackHelper
import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.TrackEvent

object StatisticV2 {

    fun statistic(logger: Logger, map: Map<String, String>, eventId: String): Boolean {
        try {
            // If the track SDK has not been initialised, nothing is sent or logged, yet the method
            // still returns true.
            if (NearxTrackHelper.hasInit) {
                val trackEvent = TrackEvent("", eventId)
                map.forEach {
                    trackEvent.add(it.key, it.value)
                }
                trackEvent.commit(TrackContext.get(HttpStatHelper.APP_CODE))
                logger.log("Statistics-Helper", "统计数据已通过2.0上报")
            }
        } catch (e: Exception) {
        } catch (error: Throwable) {
            // Track SDK 2.0 is not on the classpath
            if (error is NoClassDefFoundError) {
                // Only a missing SDK class gives false; other failures are swallowed.
                return false
            }
        }
        return true
    }
}
