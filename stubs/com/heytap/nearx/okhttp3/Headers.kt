// Stand-in for the client fork's Headers, handing on to okhttp's Headers.
package com.heytap.nearx.okhttp3

class Headers internal constructor(internal val delegate: okhttp3.Headers) {

    /** The last value of [name], or null. */
    operator fun get(name: String): String? = delegate[name]

    fun names(): Set<String> = delegate.names()

    override fun toString(): String = delegate.toString()

    class Builder {
        private val delegate = okhttp3.Headers.Builder()

        /** Throws IllegalArgumentException for a malformed name or value. */
        fun add(name: String, value: String): Builder = apply { delegate.add(name, value) }

        fun build(): Headers = Headers(delegate.build())
    }
}
