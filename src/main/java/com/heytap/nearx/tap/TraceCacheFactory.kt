/*
 * Returns a new, empty concurrent map from string keys to weakly held TraceInfo values; invoking
 * the object as a function is the same as calling createCache.
 */
package com.heytap.nearx.tap

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import com.heytap.nearx.okhttp.trace.TraceInfo

internal object TraceCacheFactory : () -> ConcurrentHashMap<String, WeakReference<TraceInfo>> {

    override fun invoke(): ConcurrentHashMap<String, WeakReference<TraceInfo>> {
        return createCache()
    }

    fun createCache(): ConcurrentHashMap<String, WeakReference<TraceInfo>> {
        return ConcurrentHashMap<String, WeakReference<TraceInfo>>()
    }
}
