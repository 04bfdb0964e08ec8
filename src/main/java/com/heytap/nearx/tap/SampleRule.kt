package com.heytap.nearx.tap

/**
 * How long one TrafficStats sample lasts; a non-positive interval means the 150 ms default.
 */
class SampleRule(val intervalMillis: Long)
