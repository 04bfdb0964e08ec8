package com.heytap.common.iinterface

import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import java.io.IOException

/** Sends the network stack's own requests (such as the HTTP DNS server's). */
interface IRequestHandler {
    @Throws(IOException::class)
    fun doRequest(request: Request): Response
}
