/*
 * Turns platform network callbacks into updates on a DualNetworkManager held through a weak
 * reference. onAvailable and onLost first reclassify WIFI as SUB_WIFI when the network has the
 * sub-wifi capability. They return null for a WIFI report whose network matches the manager's
 * current sub-wifi network. Otherwise they store or clear the network in the manager's matching
 * slot. Each returns the resolved type, or the type it was given if the manager has been
 * collected.
 */
package com.heytap.nearx.tap

import android.content.Context
import android.net.Network
import com.heytap.common.network.NetworkType
import java.lang.ref.WeakReference

/** 提供网络变化的处理逻辑. */
class NetworkChangeHandler(
    managerRef: WeakReference<DualNetworkManager>,
    type: NetworkType
) {
    /**
     * Held weakly so this handler does not keep the manager alive; once the reference is cleared,
     * both callbacks skip all work.
     */
    private val managerRef: WeakReference<DualNetworkManager>

    /** 网络类型 */
    val networkType: NetworkType

    init {
        this.managerRef = managerRef
        this.networkType = type
    }

    /**
     * 检查特定网络是否具有网络能力 30。
     *
     * @param context 上下文对象
     * @param network 检查的 [Network]
     * @return 检查结果，是否含有所需能力
     */
    private fun hasValidCapability(context: Context, network: Network?): Boolean {
        // Returns false when no ConnectivityManager is available or the platform reports no
        // capabilities for the network, for example a null or already lost network.
        val connectivityManager = NetworkCallbackManager.getConnectivityManager(context)
        if (connectivityManager != null) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities != null) {
                return networkCapabilities
                    .hasCapability(NetworkCallbackManager.SUB_WIFI_CAPABILITY)
            }
        }
        return false
    }

    /**
     * 网络可用回调
     *
     * @param network 网络
     * @param actualType 网络实际类型
     */
    fun onAvailable(network: Network?, actualType: NetworkType): NetworkType? {
        var actualType = actualType
        val manager: DualNetworkManager? = managerRef.get()
        if (manager != null) {
            manager.logger?.debug(
                "DualNetworkManager", "onAvailable: " + actualType + " , id: " + network
            )
            if (NetworkType.WIFI === actualType && hasValidCapability(manager.context, network)) {
                // 额外检查 wifi 能力，非普通 wifi 为替换网络
                actualType = NetworkType.SUB_WIFI
            }
            manager.logger?.debug("DualNetworkManager", "onAvailable: real " + actualType)
            // Networks are compared by their string forms, so a null network also matches a null
            // sub-wifi network, because both give "null".
            if (actualType === NetworkType.WIFI && ("" + network).equals("" + manager.getSubWifiNetwork(false))) {
                return null // 尝试过滤掉 wifi + sub_wifi 的重复回调
            }
            // 直接更新具体网络对象，而不是网络类型
            if (NetworkType.WIFI === actualType) {
                // Only a wifi network arriving when none was stored resets the cellular observer;
                // a replacement wifi does not.
                val last = manager.wifiNetwork
                manager.updateWifiNetwork(network)
                if (last == null) manager.resetCellularObserver()
            } else if (NetworkType.CELLULAR === actualType) {
                manager.updateCellularNetwork(network)
            } else if (NetworkType.SUB_WIFI === actualType) {
                manager.updateSubWifiNetwork(network)
            }
        }
        return actualType
    }

    /**
     * 网络不可用回调
     *
     * @param network 网络
     * @param actualType 网络实际类型
     */
    fun onLost(network: Network?, actualType: NetworkType): NetworkType? {
        var actualType = actualType
        val manager: DualNetworkManager? = managerRef.get()
        if (manager != null) {
            manager.logger?.debug(
                "DualNetworkManager", "onLost: " + actualType + " , id: " + network
            )

            if (NetworkType.WIFI === actualType && hasValidCapability(manager.context, network)) {
                // 额外检查 wifi 能力，若非普通 wifi 为替换网络
                actualType = NetworkType.SUB_WIFI
            }
            manager.logger?.debug("DualNetworkManager", "onLost: real " + actualType)
            // The same string comparison as in onAvailable. A WIFI loss that passes it clears the
            // wifi slot without checking which network was stored.
            if (actualType === NetworkType.WIFI && ("" + network).equals("" + manager.getSubWifiNetwork(false))) {
                // 尝试过滤掉 wifi + sub_wifi 的重复回调
                return null
            } else if (NetworkType.WIFI === actualType) {
                manager.updateWifiNetwork(null)
            } else if (NetworkType.CELLULAR === actualType) {
                manager.updateCellularNetwork(null)
            } else if (NetworkType.SUB_WIFI === actualType) {
                manager.updateSubWifiNetwork(null)
            }
        }
        return actualType
    }
}
