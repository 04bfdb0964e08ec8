/*
 * Exposes a process-wide singleton facade over one TrafficLimits and one TrafficMonitor,
 * validating each argument before writing it into those shared objects. For each direction, the
 * ratio and absolute-speed setters override each other: setting a ratio zeroes that direction's
 * speed, and setting a speed resets its ratio to 1.0. Listeners are registered on the monitor with
 * their period converted to milliseconds, and start simply forwards to the monitor.
 */
package com.heytap.nearx.tap

import com.heytap.common.listener.NetSpeedListener
import java.util.concurrent.TimeUnit

class TrafficController private constructor(private val limits: TrafficLimits,
                                             private val monitor: TrafficMonitor) {

    companion object {
        @JvmStatic
        fun getInstance(): TrafficController {
            return SingletonHolder.controller
        }
    }

    fun start() {
        monitor.start()
    }

    fun setSampleRule(rule: SampleRule?) {
        monitor.sampleRule = rule
    }

    fun setDownloadRatio(percentage: Double) {
        // Accepts ratios in the range (0, 1]: 0.5 and 1.0 pass, while 0 or 1.5 throw.
        if (percentage <= 0 || percentage > 1) {
            throw IllegalArgumentException("Percentage must be between 0~1")
        }

        limits.downloadRatio = percentage
        limits.downloadSpeed = 0
    }

    fun setDownloadSpeed(speed: Long) {
        if (speed <= 0) {
            throw IllegalArgumentException("speed must be lager than 0")
        }

        limits.downloadSpeed = speed
        limits.downloadRatio = 1.0
    }

    fun addListener(listener: NetSpeedListener, period: Int, timeUnit: TimeUnit): Boolean {
        if (period <= 0) {
            throw IllegalArgumentException("sample ratio must larger than 0")
        }

        // For example, period 2 with TimeUnit.SECONDS becomes 2000 ms; the Boolean result is
        // whatever the monitor's addListener returns.
        val interval = TimeUnit.MILLISECONDS.convert(period.toLong(), timeUnit)
        return monitor.addListener(listener, interval)

    }

    fun getSpeedSnapshot(): SpeedSample {
        return monitor.speedSnapshot
    }

    fun setUploadRatio(percentage: Double) {
        if (percentage <= 0 || percentage > 1) {
            throw IllegalArgumentException("Percentage must be between 0~1")
        }

        limits.uploadRatio = percentage
        limits.uploadSpeed = 0
    }

    /**
     * Only positivity is checked here; minSpeed and maxSpeed are stored independently of the
     * directional ratio and speed settings.
     */
    fun setMinSpeed(speed: Long) {
        if (speed <= 0) {
            throw IllegalArgumentException("speed must be lager than 0")
        }

        limits.minSpeed = speed
    }

    fun getLimits() = limits

    fun setUploadSpeed(speed: Long) {
        if (speed <= 0) {
            throw IllegalArgumentException("speed must be lager than 0")
        }

        limits.uploadSpeed = speed
        limits.uploadRatio = 1.0
    }

    fun getMonitor() = monitor

    fun setMaxSpeed(speed: Long) {
        if (speed <= 0) {
            throw IllegalArgumentException("speed must be lager than 0")
        }

        limits.maxSpeed = speed
    }

    /**
     * The JVM initialises this holder on the first getInstance call, so the limits, monitor and
     * controller are built lazily and only once per class loader.
     */
    private object SingletonHolder {
        private val limits = TrafficLimits()
        /**
         * The monitor is handed the same limits instance the controller mutates, so setter changes
         * are visible to it.
         */
        private val monitor = TrafficMonitor(null, 1L, limits, null)
        val controller = TrafficController(limits, monitor)
    }

}
