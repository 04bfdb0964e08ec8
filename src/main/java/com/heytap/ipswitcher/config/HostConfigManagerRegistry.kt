/*
 * Keeps at most one live HostConfigManager per productId, held by weak reference so an unused
 * manager can be collected and rebuilt on the next request.
 */
package com.heytap.ipswitcher.config

import com.heytap.nearx.cloudconfig.ConfigRegistry
import com.heytap.nearx.taphttp.core.HeyCenter
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * HostConfigManager's Registry, one instance per productId
 *
 **/
object HostConfigManagerRegistry {

    private val cache: ConcurrentHashMap<String, WeakReference<HostConfigManager>> by lazy {
        ConcurrentHashMap<String, WeakReference<HostConfigManager>>()
    }

    /**
     * Returns the cached or a newly created [HostConfigManager] for the [productId].
     */
    fun getOrCreate(productId: String, heyCenter: HeyCenter, cloudConfigCtrl: ConfigRegistry): HostConfigManager {
        if (productId.isBlank()) {
            throw IllegalArgumentException("productId can not be blank!")
        }
        // A cleared reference also reads as null, so a collected manager is rebuilt; a cached
        // manager ignores the heyCenter and cloudConfigCtrl passed here.
        var manager = cache[productId]?.get()
        if (manager == null) {
            manager = HostConfigManager(heyCenter, cloudConfigCtrl)
            cache[productId] = WeakReference(manager)
        }
        return manager
    }
}
