package com.heytap.nearx.tap

/**
 * Each call yields a new RxTrafficSampler tied to this provider's monitor.
 */
internal class SampleTaskProvider(val monitor: TrafficMonitor) : () -> Runnable {


    fun createSampleTask(): Runnable {
        return RxTrafficSampler(this)
    }

    override fun invoke(): Runnable {
        return createSampleTask()
    }
}
