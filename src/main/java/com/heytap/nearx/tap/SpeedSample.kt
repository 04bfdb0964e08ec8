/*
 * Holds one traffic-speed sample, speeds in bytes per second for download and upload plus their
 * time intervals; toString labels it DetectSpeed.
 */
package com.heytap.nearx.tap

/**
 * 流量采样检测速度
 * 单位(B/S)
 */
data class SpeedSample(val downSpeed: Long, val upSpeed: Long, val downTimeInterval: Long, val upTimeInterval: Long) {

    override fun toString(): String {
        return "DetectSpeed(downSpeed=$downSpeed, upSpeed=$upSpeed, downTimeInterval=$downTimeInterval, upTimeInterval=$upTimeInterval)"
    }

}
