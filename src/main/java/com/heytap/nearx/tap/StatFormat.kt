package com.heytap.nearx.tap

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * One line naming an exception, its message and its cause.
 */
fun describe(throwable: Throwable): String =
    "${throwable.javaClass.name}: ${throwable.message}" +
        (throwable.cause?.let { " (cause ${it.javaClass.name}: ${it.message})" } ?: "")

/**
 * Url-encodes a value (a list or record text) for the stat event.
 */
fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * The response_code a failed call reports, by the kind of failure.
 */
fun errorCode(throwable: Throwable): String = when (throwable) {
    is UnknownHostException -> "-1001"
    is SocketTimeoutException -> "-1002"
    is ConnectException -> "-1003"
    is SSLException -> "-1004"
    else -> "-1000"
}
