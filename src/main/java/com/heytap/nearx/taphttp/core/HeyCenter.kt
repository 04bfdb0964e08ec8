package com.heytap.nearx.taphttp.core

import com.heytap.common.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * The network stack's hub: its logger, the components of one client (by type) and the services
 * shared by all clients (by type).
 */
class HeyCenter(val logger: Logger = Logger()) {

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
