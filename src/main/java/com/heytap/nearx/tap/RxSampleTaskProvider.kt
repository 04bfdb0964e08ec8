/*
 * Builds an RxTrafficSampler per call; the sampler reaches the shared TrafficMonitor through this
 * provider's monitor field.
 */
package com.heytap.nearx.tap

internal class RxSampleTaskProvider(val monitor: TrafficMonitor) : () -> Runnable {


    fun createRxSampleTask(): Runnable {
        return RxTrafficSampler(this)
    }

    override fun invoke(): Runnable {
        return createRxSampleTask()
    }
}
