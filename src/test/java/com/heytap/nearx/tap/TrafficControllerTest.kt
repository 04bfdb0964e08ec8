/*
 * Tests the shared TrafficController singleton and its monitor, whose source and sink wrap okio
 * streams to meter and throttle traffic. Sampled speeds come from UidTrafficStatsShadow, where the
 * uid byte counts grow by a set step on each read, so a sample's speed equals the step divided by
 * the sampling interval. Because the controller outlives each test, tests wait for both samplers
 * to go idle before changing anything and put the ratios back to 1.0 at the end.
 */
package com.heytap.nearx.tap

import com.heytap.common.listener.NetSpeedListener
import okio.Buffer
import okio.blackholeSink
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UidTrafficStatsShadow::class])
class TrafficControllerTest {

    private val controller = TrafficController.getInstance()
    private val monitor = controller.getMonitor()

    /**
     * Busy-waits in 5 ms steps while either sampling flag is set, so the shadow steps change only
     * between samples.
     */
    private fun awaitIdleSamplers() {
        while (monitor.downSampling.get() || monitor.upSampling.get()) Thread.sleep(5)
    }

    /**
     * Sets the steps and rule, runs one sampling round and returns the snapshot once it finishes.
     * With no rule the interval works out to 150 ms: a 450-byte step gives 450 / 0.15 s = 3000
     * B/s.
     */
    private fun sampleWith(rxStep: Long, txStep: Long, rule: SampleRule?): SpeedSample {
        awaitIdleSamplers()
        UidTrafficStatsShadow.rxStep = rxStep
        UidTrafficStatsShadow.txStep = txStep
        controller.setSampleRule(rule)
        controller.start()
        awaitIdleSamplers()
        return controller.getSpeedSnapshot()
    }

    /**
     * Reads size zero bytes through the monitor's metered source and returns the elapsed time in
     * ms.
     */
    private fun readThrough(size: Int): Long {
        val start = System.nanoTime()
        monitor.source(Buffer().write(ByteArray(size))).buffer().readByteArray()
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
    }

    @Test
    fun reportsMeteredAndSampledSpeedsAndHoldsTrafficBack() {
        awaitIdleSamplers()
        controller.setSampleRule(null)
        UidTrafficStatsShadow.rxStep = 300
        UidTrafficStatsShadow.txStep = 600
        val reports = LinkedBlockingQueue<String>()
        // addListener accepts a 2 s period. Each report carries the metered speed over that
        // period, then the sampled speed. The metered figures fit kibibytes per second: 1024 B /
        // 1024 / 2 s = 0.5 and 2048 gives 1.0.
        assertTrue(controller.addListener(object : NetSpeedListener {
            override fun onDownloadSpeed(speed: Double, sampledSpeed: Long) {
                reports += "down $speed $sampledSpeed"
            }

            override fun onUploadSpeed(speed: Double, sampledSpeed: Long) {
                reports += "up $speed $sampledSpeed"
            }
        }, 2, TimeUnit.SECONDS))
        readThrough(1024)
        // 2048 bytes go up through the monitor's sink into a sink that discards them.
        monitor.sink(blackholeSink()).buffer().use { it.write(ByteArray(2048)) }

        // 1024 bytes down and 2048 up over 2 s; 300 and 600 bytes sampled over 150 ms.
        assertEquals("down 0.5 2000", reports.poll(10, TimeUnit.SECONDS))
        assertEquals("up 1.0 4000", reports.poll(10, TimeUnit.SECONDS))
        // The snapshot holds the same sampled values the listener received.
        assertEquals(2000, controller.getSpeedSnapshot().downSpeed)
        assertEquals(4000, controller.getSpeedSnapshot().upSpeed)

        // 4096 bytes at 20000 B/s take at least 204 ms.
        controller.setDownloadSpeed(20_000)
        try {
            // The assert uses 200, slightly under the 204 ms bound.
            assertTrue(readThrough(4096) >= 200)
        } finally {
            // Setting the ratio back to 1.0 also clears the speed limit set on that direction.
            controller.setDownloadRatio(1.0)
        }
    }

    @Test
    fun settersCheckArgumentsAndExcludeEachOther() {
        // Ratios must be above 0 and at most 1: both 0.0 and 1.5 throw.
        listOf(0.0, 1.5).forEach {
            assertThrows(IllegalArgumentException::class.java) { controller.setDownloadRatio(it) }
            assertThrows(IllegalArgumentException::class.java) { controller.setUploadRatio(it) }
        }
        // Each of the four speed setters refuses 0.
        listOf(controller::setDownloadSpeed, controller::setUploadSpeed, controller::setMinSpeed, controller::setMaxSpeed)
            .forEach { setter -> assertThrows(IllegalArgumentException::class.java) { setter(0) } }
        val listener = object : NetSpeedListener {
            override fun onDownloadSpeed(speed: Double, sampledSpeed: Long) {}
            override fun onUploadSpeed(speed: Double, sampledSpeed: Long) {}
        }
        // A zero period throws, while a 500 microsecond period does not throw but addListener
        // returns false.
        assertThrows(IllegalArgumentException::class.java) { controller.addListener(listener, 0, TimeUnit.SECONDS) }
        assertFalse(controller.addListener(listener, 500, TimeUnit.MICROSECONDS))

        // limits is fetched once and read after each setter, and the asserts show later changes in
        // it.
        val limits = controller.getLimits()
        // A speed and a ratio on the same direction exclude each other: setting the ratio resets
        // the speed to 0, and setting the speed resets the ratio to 1.0.
        controller.setDownloadSpeed(1000)
        controller.setDownloadRatio(0.5)
        assertEquals(0, limits.downloadSpeed)
        controller.setDownloadSpeed(1000)
        assertEquals(1.0, limits.downloadRatio, 0.0)
        controller.setUploadRatio(0.5)
        assertEquals(0.5, limits.uploadRatio, 0.0)
        controller.setUploadSpeed(2000)
        assertEquals(1.0, limits.uploadRatio, 0.0)
        assertEquals(2000, limits.uploadSpeed)
        controller.setDownloadRatio(1.0)
        controller.setUploadRatio(1.0)
    }

    @Test
    fun samplesOverTheRuleIntervalAndKeepTheLastSpeedWithoutTraffic() {
        // With no rule, 450 bytes per 150 ms give 3000 B/s. A 300 ms rule halves this to 1500, and
        // a 0 ms rule acts like no rule.
        assertEquals(3000, sampleWith(450, 450, null).downSpeed)
        assertEquals(1500, sampleWith(450, 450, SampleRule(300)).upSpeed)
        assertEquals(3000, sampleWith(450, 450, SampleRule(0)).downSpeed)
        // When the counters stop moving, the snapshot keeps the last speeds of 3000 both ways
        // rather than dropping to 0.
        val kept = sampleWith(0, 0, null)
        assertEquals(3000, kept.downSpeed)
        assertEquals(3000, kept.upSpeed)
    }
}
