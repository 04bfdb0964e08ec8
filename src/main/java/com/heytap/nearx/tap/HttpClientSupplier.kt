package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.OkHttpClient

/** Supplies the HTTP client the network stack's own requests go through. */
object HttpClientSupplier : () -> OkHttpClient {
    private val client by lazy { OkHttpClient() }

    override fun invoke(): OkHttpClient = client
}
