// Stand-in for the client fork's Interceptor: its Chain gives a call's stream timeouts.
package com.heytap.nearx.okhttp3

interface Interceptor {

    interface Chain {

        fun readTimeoutMillis(): Int

        fun writeTimeoutMillis(): Int
    }
}
