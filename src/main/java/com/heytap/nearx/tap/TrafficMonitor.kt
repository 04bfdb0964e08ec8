package com.heytap.nearx.tap

import com.heytap.common.listener.NetSpeedListener
import okio.Buffer
import okio.ForwardingSink
import okio.ForwardingSource
import okio.Sink
import okio.Source
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Meters the HTTP client's response and request bodies: counts their bytes for the speed reports,
 * starts a TrafficStats sample when none is running, and holds reads and writes back to stay
 * within the [TrafficLimits].
 */
class TrafficMonitor(
    @Volatile var listener: NetSpeedListener?,
    /** The report period in milliseconds. */
    @Volatile var sampleInterval: Long,
    private val limits: TrafficLimits,
    @Volatile var sampleRule: SampleRule?
) {
    /** Bytes read and written since the last report. */
    val downBytes: AtomicLong by lazy(LongCounterSupplier)
    val upBytes: AtomicLong by lazy(LongCounterSupplier)

    /** Set while a TrafficStats sample of that direction runs. */
    val downSampling: AtomicBoolean by lazy(FlagSupplier)
    val upSampling: AtomicBoolean by lazy(FlagSupplier)

    /** The latest sampled speeds (B/s) and when they were taken. */
    @Volatile
    var downSpeed: Long = 0
    @Volatile
    var upSpeed: Long = 0
    @Volatile
    var downTimeNanos: Long = 0
    @Volatile
    var upTimeNanos: Long = 0

    private val samplePool by lazy(FixedPoolSupplier)
    private val reportPool by lazy(ScheduledPoolSupplier)
    private val rxSampleTask by lazy(RxSampleTaskProvider(this))
    private val txSampleTask by lazy(TxSampleTaskProvider(this))
    private val reportTask by lazy(ReportTaskProvider(this))
    private var reportFuture: ScheduledFuture<*>? = null

    /** The time (System.nanoTime) until which the bytes already let through are paid for. */
    private val downPace = AtomicLong()
    private val upPace = AtomicLong()

    /** The latest samples, with their age in milliseconds. */
    val speedSnapshot: SpeedSample
        get() {
            val now = System.nanoTime()
            return SpeedSample(downSpeed, upSpeed,
                TimeUnit.NANOSECONDS.toMillis(now - downTimeNanos), TimeUnit.NANOSECONDS.toMillis(now - upTimeNanos))
        }

    fun start() {
        sample(downSampling, rxSampleTask)
        sample(upSampling, txSampleTask)
    }

    /** Reports to [listener] every [interval] ms; false when the interval is under 1 ms. */
    @Synchronized
    fun addListener(listener: NetSpeedListener, interval: Long): Boolean {
        if (interval <= 0) {
            return false
        }
        reportFuture?.cancel(false)
        this.listener = listener
        sampleInterval = interval
        downBytes.set(0)
        upBytes.set(0)
        reportFuture = reportPool.scheduleAtFixedRate(reportTask, interval, interval, TimeUnit.MILLISECONDS)
        return true
    }

    /** Wraps a response body's source. */
    fun source(source: Source): Source = object : ForwardingSource(source) {
        override fun read(sink: Buffer, byteCount: Long): Long {
            val read = super.read(sink, byteCount)
            if (read > 0) {
                meter(read, downBytes, downSampling, rxSampleTask, downPace,
                    limitOf(limits.downloadSpeed, limits.downloadRatio, downSpeed))
            }
            return read
        }
    }

    /** Wraps a request body's sink. */
    fun sink(sink: Sink): Sink = object : ForwardingSink(sink) {
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            meter(byteCount, upBytes, upSampling, txSampleTask, upPace,
                limitOf(limits.uploadSpeed, limits.uploadRatio, upSpeed))
        }
    }

    private fun sample(sampling: AtomicBoolean, task: Runnable) {
        if (sampling.compareAndSet(false, true)) {
            samplePool.execute(task)
        }
    }

    /** The speed to hold to (B/s), or 0 for none. */
    private fun limitOf(speed: Long, ratio: Double, sampled: Long): Long {
        val base = when {
            speed > 0 -> speed
            ratio < 1.0 && sampled > 0 -> (sampled * ratio).toLong()
            else -> limits.maxSpeed
        }
        if (base <= 0) {
            return 0
        }
        return maxOf(if (limits.maxSpeed > 0) minOf(base, limits.maxSpeed) else base, limits.minSpeed)
    }

    private fun meter(bytes: Long, counter: AtomicLong, sampling: AtomicBoolean, task: Runnable, pace: AtomicLong, limit: Long) {
        counter.addAndGet(bytes)
        sample(sampling, task)
        if (limit > 0) {
            val now = System.nanoTime()
            val cost = bytes * 1_000_000_000L / limit
            val paidUntil = pace.accumulateAndGet(cost) { free, c -> maxOf(free, now) + c }
            TimeUnit.NANOSECONDS.sleep(paidUntil - now)
        }
    }
}
