package com.heytap.httpdns.serverHost

import com.heytap.common.Logger
import com.heytap.httpdns.env.Environment
import com.heytap.nearx.net.Response

/** The HTTP DNS server's answer: whether it succeeded, its body text and a message. */
class ServerHostResponse(private val success: Boolean, private val body: String?, private val message: String?) {

    fun success(): Boolean = success

    fun body(): String? = body

    fun message(): String? = message

    companion object {
        /** A 2xx status is success; with [logBody], debug environments log the body. */
        fun parse(
            tag: String, url: String, response: Response,
            logBody: Boolean, environment: Environment, logger: Logger
        ): ServerHostResponse {
            val body = response.body?.toString(Charsets.UTF_8)
            if (logBody && environment.isDebug()) {
                logger.debug(tag, "response of $url: ${response.code} $body")
            }
            return ServerHostResponse(response.code in 200..299, body, "${response.code} ${response.message}")
        }
    }
}
