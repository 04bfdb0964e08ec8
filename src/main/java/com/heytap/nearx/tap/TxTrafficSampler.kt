/*
 * Measures this app's transmit rate by reading the uid's sent-byte total, sleeping one interval,
 * reading again, and storing the rate and a timestamp on the monitor before resetting upSampling
 * from true to false.
 */
package com.heytap.nearx.tap

import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock

internal class TxTrafficSampler(private val provider: TxSampleTaskProvider) :
        Runnable {

    override fun run() {
        // The rule's interval is used only when positive; otherwise the sampler falls back to 150
        // ms.
        val intervalTime = provider.monitor.sampleRule?.intervalMillis?.takeIf {
            it > 0
        } ?: 150L

        val startTotalBytes = TrafficStats.getUidTxBytes(Process.myUid())

        SystemClock.sleep(intervalTime)

        val endTotalBytes = TrafficStats.getUidTxBytes(Process.myUid())
        // Bytes per second: 600 bytes sent over 150 ms gives 600 * 1000 / 150 = 4000.
        val intervalBytes = (endTotalBytes - startTotalBytes) * 1000 / intervalTime

        // A zero or negative delta leaves the previous upSpeed and upTimeNanos unchanged.
        if (intervalBytes > 0) {
            provider.monitor.upTimeNanos = System.nanoTime()
            provider.monitor.upSpeed = intervalBytes
        }

        provider.monitor.upSampling.compareAndSet(true, false)
    }
}
