/*
 * Drains the monitor's accumulated download and upload byte counters and reports each as a rate to
 * the monitor's listener, together with the matching sampled speed from the speed snapshot.
 */
package com.heytap.nearx.tap

internal class SpeedReportTask(private val provider: ReportTaskProvider) : Runnable {

    override fun run() {
        // bytes per millisecond -> KB per second
        provider.monitor.listener?.onDownloadSpeed(provider.monitor.downBytes.getAndSet(0)
                .toDouble() / provider.monitor.sampleInterval * (1000 / 1024.0),
                provider.monitor.speedSnapshot.downSpeed)

        // For example, 2048 bytes drained with sampleInterval 1000 gives 2048 / 1000 * (1000 /
        // 1024) = 2.0.
        provider.monitor.listener?.onUploadSpeed(provider.monitor.upBytes.getAndSet(0)
                .toDouble() / provider.monitor.sampleInterval * (1000 / 1024.0),
                provider.monitor.speedSnapshot.upSpeed)
    }

}
