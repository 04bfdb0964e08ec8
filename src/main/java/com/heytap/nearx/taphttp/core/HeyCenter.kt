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
 * The network stack's hub: its logger, the components of one client (by type) and the services
 * shared by all clients (by type).
 */
class HeyCenter(val logger: Logger = Logger()) {

    /**
     * Also registers the app's services: its package info, and the request handler that sends the
     * stack's own requests through the HTTP client.
     */
    constructor(context: Context, logger: Logger) : this(logger) {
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

    private val components = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> regComponent(type: Class<T>, component: T) {
        components[type] = component
    }

    fun <T> getComponent(type: Class<T>): T? = type.cast(components[type])

    companion object {
        private val services = ConcurrentHashMap<Class<*>, Any>()

        @JvmStatic
        fun <T : Any> addService(type: Class<T>, service: T) {
            services[type] = service
        }

        @JvmStatic
        fun <T> getService(type: Class<T>): T? = type.cast(services[type])
    }
}
