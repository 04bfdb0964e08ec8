/*
 * Measures this app's receive rate by reading the uid's received-byte total, sleeping one
 * interval, reading again, and storing the rate and a timestamp on the monitor before resetting
 * downSampling from true to false.
 */
package com.heytap.nearx.tap

import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock

internal class RxTrafficSampler(private val provider: RxSampleTaskProvider) : Runnable {

    override fun run() {
        // The rule's interval is used only when positive; a missing rule, missing interval or
        // non-positive value falls back to 150 ms.
        val intervalTime = provider.monitor.sampleRule?.intervalMillis?.takeIf {
            it > 0
        } ?: 150L

        val startTotalBytes = TrafficStats.getUidRxBytes(Process.myUid())

        SystemClock.sleep(intervalTime)

        val endTotalBytes = TrafficStats.getUidRxBytes(Process.myUid())
        // Scales the delta to bytes per second: 3000 bytes over 150 ms gives 3000 * 1000 / 150 =
        // 20000.
        val intervalBytes = (endTotalBytes - startTotalBytes) * 1000 / intervalTime

        if (intervalBytes > 0) {
            provider.monitor.downTimeNanos = System.nanoTime()
            provider.monitor.downSpeed = intervalBytes
        }

        provider.monitor.downSampling.compareAndSet(true, false)
    }
}
