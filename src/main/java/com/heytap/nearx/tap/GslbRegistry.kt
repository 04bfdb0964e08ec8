/*
 * Hands out one GslbManager per non-blank productId, holding it only weakly.
 */
package com.heytap.nearx.tap

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object GslbRegistry {

    private val cache by lazy { ConcurrentHashMap<String, WeakReference<GslbManager>>() }

    fun getManager(productId: String): GslbManager {
        require(productId.isNotBlank()) { "productId can not be blank!" }
        // A cleared reference also yields null here, so a fresh manager replaces it and must be
        // subscribed again.
        var gslbManager = cache[productId]?.get()
        if (gslbManager == null) {
            gslbManager = GslbManager()
            cache[productId] = WeakReference(gslbManager)
        }
        return gslbManager
    }
}
