/*
 * Builds a TxTrafficSampler per call; the sampler reaches the shared TrafficMonitor through this
 * provider's monitor field.
 */
package com.heytap.nearx.tap

internal class TxSampleTaskProvider(val monitor: TrafficMonitor) : () -> Runnable {


    fun createTxSampleTask(): Runnable {
        return TxTrafficSampler(this)
    }

    override fun invoke(): Runnable {
        return createTxSampleTask()
    }
}
