package com.heytap.common

import java.util.concurrent.ConcurrentHashMap

/**
 * A per-key list cache over two layers: a memory cache, then a source (such as the database)
 * that fills it on a miss.
 */
class HeyUnionCache<T> private constructor() {

    private val memoryCache = MemoryCache<T>()

    fun memoryCache(): MemoryCache<T> = memoryCache

    fun withSource(source: () -> List<T>): Loader = Loader(source)

    inner class Loader(private val source: () -> List<T>) {
        private var key = ""

        fun forKey(key: String): Loader = apply { this.key = key }

        /** The memory entry for the key, else the source's list, kept in memory when not empty. */
        fun load(): List<T> = memoryCache.get(key) ?: source().also {
            if (it.isNotEmpty()) memoryCache.put(key, it)
        }
    }

    class MemoryCache<T> {
        private val map = ConcurrentHashMap<String, List<T>>()

        fun get(key: String): List<T>? = map[key]

        fun put(key: String, list: List<T>) {
            map[key] = list
        }
    }

    companion object {
        fun <T> create(): HeyUnionCache<T> = HeyUnionCache()
    }
}
