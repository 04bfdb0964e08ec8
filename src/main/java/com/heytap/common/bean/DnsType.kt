package com.heytap.common.bean

/**
 * How a route's address was resolved.
 */
enum class DnsType(val value: Int) {
    LOCAL(0),
    HTTP_DNS(1);

    companion object {
        /** An unknown value counts as the system resolver. */
        fun fromValue(value: Int): DnsType = values().firstOrNull { it.value == value } ?: LOCAL
    }
}
