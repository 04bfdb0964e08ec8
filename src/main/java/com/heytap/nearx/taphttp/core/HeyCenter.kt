package com.heytap.nearx.taphttp.core

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.api.NetworkClient
import com.heytap.common.iinterface.IPackageInfo
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.ipswitcher.config.HostConfigManagerRegistry
import com.heytap.ipswitcher.config.HostService
import com.heytap.nearx.cloudconfig.ConfigRegistry
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import com.heytap.nearx.tap.GslbConfigProvider
import com.heytap.nearx.tap.GslbRegistry
import com.heytap.nearx.tap.HttpDnsRequestExecutor
import com.heytap.nearx.tap.RetryConfigProvider
import com.heytap.nearx.tap.RetryRegistry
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

    /**
     * Joins the config users of [productId] to [registry]: their services answer the configs
     * below, the host strategies load, and the GSLB and retry managers follow their configs.
     */
    fun useCloudConfig(productId: String, registry: ConfigRegistry) {
        registry.register(HostService::class.java, HOST_STRATEGY_CONFIG_ID)
        registry.register(GslbConfigProvider::class.java, GSLB_CONFIG_ID)
        registry.register(RetryConfigProvider::class.java, RETRY_CONFIG_ID)
        HostConfigManagerRegistry.getOrCreate(productId, this, registry).loadStrategies()
        GslbRegistry.getManager(productId).subscribe(registry, this)
        RetryRegistry.getManager(productId).subscribe(registry)
    }

    companion object {
        /** Rows: host, strategy, isDefault. */
        const val HOST_STRATEGY_CONFIG_ID = "ip_strategy"

        /** Rows: url, gslbValue. */
        const val GSLB_CONFIG_ID = "gslb"

        /** Rows: retryUrl, retryCount. */
        const val RETRY_CONFIG_ID = "retry"

        private val services = ConcurrentHashMap<Class<*>, Any>()

        @JvmStatic
        fun <T : Any> addService(type: Class<T>, service: T) {
            services[type] = service
        }

        @JvmStatic
        fun <T> getService(type: Class<T>): T? = type.cast(services[type])
    }
}
