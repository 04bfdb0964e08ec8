package com.heytap.common.listener

/**
 * Receives the periodic speed reports: the speed of the bytes that passed the HTTP client in the
 * last period (KB/s) and the latest speed sampled from TrafficStats (B/s).
 */
interface NetSpeedListener {

    fun onDownloadSpeed(speed: Double, sampledSpeed: Long)

    fun onUploadSpeed(speed: Double, sampledSpeed: Long)
}
