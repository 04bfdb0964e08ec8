package com.heytap.httpdns.serverHost

import com.heytap.httpdns.env.Environment

object ServerConstants {

    object Host {
        /** The HTTP DNS server's base URL, from the environment's setting. */
        fun urlOf(environment: Environment): String = environment.serverUrl.trimEnd('/')
    }

    object Path {
        fun serverHostPath(): String = "/v1/server_host"
    }

    object Header {
        fun key(): String = "HttpDns-Client"

        fun value(): String = "android"
    }
}
