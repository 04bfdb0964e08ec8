package com.heytap.nearx.tap

/**
 * Traffic limits in B/s; 0 means no limit. A ratio below 1 limits to that share of the sampled
 * speed when no absolute speed is set. The result is kept within minSpeed and maxSpeed.
 */
class TrafficLimits {
    @Volatile
    var downloadSpeed: Long = 0

    @Volatile
    var downloadRatio: Double = 1.0

    @Volatile
    var uploadSpeed: Long = 0

    @Volatile
    var uploadRatio: Double = 1.0

    @Volatile
    var minSpeed: Long = 0

    @Volatile
    var maxSpeed: Long = 0
}
