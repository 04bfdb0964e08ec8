/*
 * Sends one event with its key-value map through statistics SDK 1.0 and logs once the send
 * succeeds.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import com.heytap.common.Logger
import com.heytap.statistics.NearMeStatistics
import com.heytap.statistics.event.CustomEvent

object StatisticV1 {

    fun statistic(context: Context, logger: Logger, map: Map<String, String>, eventId: String): Boolean {
        try {
            NearMeStatistics.onBaseEvent(context, HttpStatHelper.APP_CODE, CustomEvent("10000", eventId, map))
            logger.log("Statistics-Helper", "统计数据已通过1.0上报")
        } catch (e: Exception) {
        } catch (error: Throwable) {
            // Statistics SDK 1.0 is not on the classpath
            if (error is NoClassDefFoundError) {
                // Only missing SDK classes give false; any other exception or error is swallowed
                // and the method returns true.
                return false
            }
        }
        return true
    }
}
