/*
 * Routes network availability events in two stages. An event of a given NetworkType goes to each
 * resolver registered for that type. A resolver may return a NetworkType, and the event is then
 * forwarded to each observer whose type matches the returned one. Copy-on-write lists let
 * listeners be added or removed while an event is dispatched.
 */
package com.heytap.nearx.tap

import android.net.Network
import com.heytap.common.network.NetworkType
import java.util.concurrent.CopyOnWriteArrayList

class NetworkChangeDispatcher : NetworkListener {

    override val type: NetworkType
        get() = NetworkType.DEFAULT

    private val resolvers = CopyOnWriteArrayList<NetworkChangeHandler>()

    private val observers = CopyOnWriteArrayList<NetworkListener>()

    override fun onAvailable(network: Network?, type: NetworkType) {
        resolvers.filter { it.networkType == type }.forEach { resolver ->
            resolver.onAvailable(network, type)?.let {
                observers.filter { observer -> observer.type == it }
                    .forEach { observer -> observer.onAvailable(network, it) }
            }
        }
    }

    fun addObserver(observer: NetworkListener) {
        // The list accepts duplicates, so adding an observer twice notifies it twice; remove drops
        // one occurrence.
        observers.add(observer)
    }

    fun addResolver(resolver: NetworkChangeHandler) {
        resolvers.add(resolver)
    }

    fun clearObservers() {
        observers.clear()
    }

    override fun onLost(network: Network?, type: NetworkType) {
        resolvers.filter { it.networkType == type }.forEach { resolver ->
            resolver.onLost(network, type)?.let {
                observers.filter { observer -> observer.type == it }
                    .forEach { observer -> observer.onLost(network, it) }
            }
        }
    }

    fun removeObserver(observer: NetworkListener) {
        observers.remove(observer)
    }

    fun removeResolver(resolver: NetworkChangeHandler) {
        resolvers.remove(resolver)
    }
}
