/*
 * Builds a SpeedReportTask per call; the task reaches the shared TrafficMonitor through this
 * provider's monitor field.
 */
package com.heytap.nearx.tap

internal class ReportTaskProvider(val monitor: TrafficMonitor) : () -> Runnable {

    fun createReportTask(): Runnable {
        return SpeedReportTask(this)
    }

    override fun invoke(): Runnable {
        return createReportTask()
    }

}
