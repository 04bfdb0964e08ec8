/*
 * Hands out one TraceSettingStore per productId, held only through a weak reference, so a
 * collected store is rebuilt and re-cached on the next request.
 */
package com.heytap.nearx.tap

import com.heytap.common.Logger
import com.heytap.nearx.okhttp.trace.TraceSettingStore
import java.lang.ref.WeakReference

object TraceCache {

    private val lazyCache by lazy {
        TraceCacheFactory.createCache()
    }

    fun obtainTrace(productId: String, logger: Logger?): TraceSettingStore {
        require(productId.isNotBlank()) {
            "productId can not be blank!"
        }

        // The logger is used only when a new store is built; a cached store keeps the logger it
        // was created with.
        return lazyCache[productId]?.get() ?: TraceSettingStore(logger).also {
            lazyCache[productId] = WeakReference(it)
        }
    }
}
