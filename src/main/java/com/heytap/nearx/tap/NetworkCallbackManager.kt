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
         * This capability value is used both to request the sub-Wi-Fi network and, in
         * DualNetworkManager, to tell it apart from plain Wi-Fi.
         */
        const val SUB_WIFI_CAPABILITY = 30
        @JvmStatic
        fun getConnectivityManager(context: Context?): ConnectivityManager {
            // A null context makes the cast throw an exception instead of returning null.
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
     * Cellular and sub-Wi-Fi use requestNetwork, which asks the system to bring up and keep a
     * matching network. Wi-Fi uses registerNetworkCallback, which only listens. Every exception is
     * swallowed, so callers get no sign of failure.
     */
    fun registerCallback(type: NetworkType) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                val cm = getConnectivityManager(context)
                val builder = NetworkRequest.Builder()
                val netWorkRequest: NetworkRequest
                if (NetworkType.CELLULAR == type) {
                    netWorkRequest = builder
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .build()
                    // There is no repeat guard here. Each call files a new cellular request, and
                    // the field keeps only the newest callback.
                    this.cellularCallback = NetworkTypeCallback(NetworkType.CELLULAR, observerGroup)
                    val callback = cellularCallback ?: return
                    cm.requestNetwork(netWorkRequest, callback)
                } else if (NetworkType.WIFI == type) {
                    // While a Wi-Fi callback is stored, repeat calls do nothing until
                    // unregisterCallback clears it.
                    if (null != this.wifiCallback) {
                        return
                    }
                    netWorkRequest = builder
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build()
                    this.wifiCallback = NetworkTypeCallback(NetworkType.WIFI, observerGroup)
                    val callback = wifiCallback ?: return
                    cm.registerNetworkCallback(netWorkRequest, callback)
                } else if (NetworkType.SUB_WIFI == type) {
                    // Same guard as Wi-Fi: only one sub-Wi-Fi request is kept at a time.
                    if (null != this.subWifiCallback) {
                        return
                    }
                    netWorkRequest = builder
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(SUB_WIFI_CAPABILITY)
                            .build()
                    this.subWifiCallback = NetworkTypeCallback(NetworkType.SUB_WIFI, observerGroup)
                    val callback = subWifiCallback ?: return
                    cm.requestNetwork(netWorkRequest, callback)
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The stored callback is cleared even when it was null, so the next registerCallback for this
     * type starts over. Below API 21 nothing happens.
     */
    fun unregisterCallback(type: NetworkType) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                val cm = getConnectivityManager(context)
                if (NetworkType.CELLULAR == type) {
                    val callback = this.cellularCallback
                    if (callback != null) {
                        cm.unregisterNetworkCallback(callback)
                    }
                    this.cellularCallback = null
                } else if (NetworkType.WIFI == type) {
                    val callback = wifiCallback
                    if (null != callback) {
                        cm.unregisterNetworkCallback(callback)
                    }
                    this.wifiCallback = null
                } else if (NetworkType.SUB_WIFI == type) {
                    val callback = subWifiCallback
                    if (null != callback) {
                        cm.unregisterNetworkCallback(callback)
                    }
                    this.subWifiCallback = null
                }
            }
        } catch (e: Throwable) {
        }
    }

}
