package com.heytap.common.api

import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse

/** The HTTP client the network stack's own requests go through. */
interface NetworkClient {
    fun doRequest(request: NetRequest): NetResponse
}
