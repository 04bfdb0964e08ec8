/*
 * Hands out one RetryManager per non-blank productId, held weakly; once nothing else references
 * it, the next call creates a new, unsubscribed manager.
 */
package com.heytap.nearx.tap

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object RetryRegistry {

    private val cache by lazy { ConcurrentHashMap<String, WeakReference<RetryManager>>() }

    fun getManager(productId: String): RetryManager {
        // A blank id throws IllegalArgumentException.
        require(productId.isNotBlank()) { "productId can not be blank!" }
        var retryManager = cache[productId]?.get()
        if (retryManager == null) {
            retryManager = RetryManager()
            cache[productId] = WeakReference(retryManager)
        }
        return retryManager
    }
}
