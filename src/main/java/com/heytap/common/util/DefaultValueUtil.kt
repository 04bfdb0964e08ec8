package com.heytap.common.util

/**
 * Replaces a missing value with its type's default: "" for text, 0 for numbers.
 */
object DefaultValueUtil {

    fun orDefault(value: String?): String = value ?: ""

    fun orDefault(value: Int?): Int = value ?: 0

    fun orDefault(value: Long?): Long = value ?: 0L
}
