package com.heytap.nearx.net

/**
 * A request of the network stack's own (such as to the HTTP DNS server), sent through the
 * IRequestHandler service.
 */
class Request private constructor(builder: Builder) {

    val url: String = builder.url
    val headers: Map<String, String> = LinkedHashMap(builder.headers())
    val connectTimeout: Int = builder.connectTimeout
    val readTimeout: Int = builder.readTimeout
    val writeTimeout: Int = builder.writeTimeout

    class Builder {
        internal var url = ""
        private val headers = LinkedHashMap<String, String>()
        internal var connectTimeout = 0
        internal var readTimeout = 0
        internal var writeTimeout = 0

        fun url(url: String): Builder = apply { this.url = url }

        /** Timeouts in milliseconds. */
        fun timeout(connect: Int, read: Int, write: Int): Builder = apply {
            connectTimeout = connect
            readTimeout = read
            writeTimeout = write
        }

        fun addHeader(name: String, value: String): Builder = apply { headers[name] = value }

        fun headers(): Map<String, String> = headers

        fun build(): Request = Request(this)
    }
}
