package com.heytap.common.model

/**
 * The entries found for a host, and whether they are past their expiry.
 */
class HostResult<T> {

    private var data: List<T>? = null
    private var expired = false

    fun putData(data: List<T>?) {
        this.data = data
    }

    fun data(): List<T>? = data

    fun putExpired(expired: Boolean) {
        this.expired = expired
    }

    fun isExpired(): Boolean = expired

    override fun toString(): String = "HostResult(expired=$expired, size=${data?.size})"
}
