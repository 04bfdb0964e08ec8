/*
 * Registers and releases the system network callbacks for Wi-Fi, sub-Wi-Fi and cellular, keeping
 * at most one stored callback per type. Each callback is a NetworkTypeCallback built with its type
 * and the shared NetworkChangeDispatcher. registerCallback stores it only after the system call
 * returns, and unregisterCallback clears it. Every failure in either method is caught and dropped
 * silently.
 */
package com.heytap.nearx.tap

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.heytap.common.network.NetworkType

/**
 * 管理 wifi 和蜂窝的监听
 */
class NetworkCallbackManager constructor(
        private val context: Context,
        private val observerGroup: NetworkChangeDispatcher
) {

    companion object {
        internal const val MAX_CALLBACKS = 8
        /**
         * DualNetworkManager.isNetworkSatisfied checks this capability to tell sub-Wi-Fi apart
         * from ordinary Wi-Fi.
         */
        const val SUB_WIFI_CAPABILITY = 30
        @JvmStatic
        fun getConnectivityManager(context: Context?): ConnectivityManager {
            return context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
    }

    /**
     * 蜂窝监听
     */
    @Volatile
    private var cellularCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * wifi 监听
     */
    @Volatile
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * 平行 wifi 监听
     */
    @Volatile
    private var subWifiCallback: ConnectivityManager.NetworkCallback? = null


    /**
     * Cellular and sub-Wi-Fi use requestNetwork, which asks the system to bring up or keep a
     * matching network, while Wi-Fi uses registerNetworkCallback, which only listens. If the
     * system call throws, the field stays unset, so that type counts as unregistered. For
     * cellular, the previous request has already been released by then.
     */
    fun registerCallback(type: NetworkType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val cm = getConnectivityManager(context)
                val builder = NetworkRequest.Builder()
                val netWorkRequest: NetworkRequest
                if (NetworkType.CELLULAR == type) {
                    netWorkRequest = builder
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .build()
                    // There is no repeat guard here. Each call files a new cellular request, after
                    // releasing the one filed before it.
                    unregisterCallback(NetworkType.CELLULAR)
                    val callback = NetworkTypeCallback(NetworkType.CELLULAR, observerGroup)
                    cm.requestNetwork(netWorkRequest, callback)
                    this.cellularCallback = callback
                } else if (NetworkType.WIFI == type) {
                    // A stored Wi-Fi callback makes this a no-op, so repeated starts do not stack
                    // listeners.
                    if (null != this.wifiCallback) {
                        return
                    }
                    netWorkRequest = builder
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build()
                    val callback = NetworkTypeCallback(NetworkType.WIFI, observerGroup)
                    cm.registerNetworkCallback(netWorkRequest, callback)
                    this.wifiCallback = callback
                } else if (NetworkType.SUB_WIFI == type) {
                    if (null != this.subWifiCallback) {
                        return
                    }
                    // Sub-Wi-Fi is selected by INTERNET plus SUB_WIFI_CAPABILITY alone, with no
                    // transport type.
                    netWorkRequest = builder
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(SUB_WIFI_CAPABILITY)
                            .build()
                    val callback = NetworkTypeCallback(NetworkType.SUB_WIFI, observerGroup)
                    cm.requestNetwork(netWorkRequest, callback)
                    this.subWifiCallback = callback
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The stored callback is cleared before its release, even when it was null or the system refuses
     * it, so the next registerCallback for this type starts over. Below API 21 nothing happens.
     */
    fun unregisterCallback(type: NetworkType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val cm = getConnectivityManager(context)
                if (NetworkType.CELLULAR == type) {
                    val callback = this.cellularCallback
                    this.cellularCallback = null
                    if (callback != null) {
                        cm.unregisterNetworkCallback(callback)
                    }
                } else if (NetworkType.WIFI == type) {
                    val callback = wifiCallback
                    this.wifiCallback = null
                    if (null != callback) {
                        cm.unregisterNetworkCallback(callback)
                    }
                } else if (NetworkType.SUB_WIFI == type) {
                    val callback = subWifiCallback
                    this.subWifiCallback = null
                    if (null != callback) {
                        cm.unregisterNetworkCallback(callback)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

}
