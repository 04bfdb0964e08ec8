package com.heytap.nearx.taphttp.core

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.api.NetworkClient
import com.heytap.common.iinterface.IPackageInfo
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import com.heytap.nearx.tap.HttpDnsRequestExecutor
import java.util.concurrent.ConcurrentHashMap

/**
 * The network stack's centre: on creation it registers the services its parts look up (the app's
 * package info, and the request handler that sends their own requests through the HTTP client).
 */
class HeyCenter(context: Context, val logger: Logger) {

    init {
        val packageName = context.packageName
        addService(IPackageInfo::class.java, object : IPackageInfo {
            override fun packageName(): String = packageName
        })
        addService(IRequestHandler::class.java, object : IRequestHandler {
            private val client: NetworkClient = HttpDnsRequestExecutor()

            override fun doRequest(request: Request): Response {
                val response = client.doRequest(NetRequest(request.url, request.headers))
                return Response(response.code, response.message, response.headers, response.body())
            }
        })
    }

    companion object {
        private val services = ConcurrentHashMap<Class<*>, Any>()

        fun <T : Any> addService(clazz: Class<T>, service: T) {
            services[clazz] = service
        }

        fun <T> getService(clazz: Class<T>): T? = clazz.cast(services[clazz])
    }
}
