/*
 * Tracks one Wi-Fi, one sub-Wi-Fi and one cellular Network, chooses which one a request may use,
 * and binds sockets to it. References come from three sources: a scan in the constructor, the
 * setter and update calls, and system callbacks that startObserver registers through
 * networkCallbackManager. Each of those callbacks comes with a NetworkChangeHandler added to the
 * shared dispatcher. resolveAddressNetwork rewrites an address's network type, and
 * bindSocketToNetwork binds through findNetwork, which rechecks capabilities and reports stale
 * references to the dispatcher as lost. A failed bind sets a per-type fallback flag that sends
 * later requests of that type to DEFAULT until a bind succeeds or a non-null network is stored
 * again.
 */
package com.heytap.nearx.tap

import android.content.Context
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.heytap.common.Logger
import com.heytap.common.network.NetworkType
import com.heytap.nearx.okhttp3.Address
import java.lang.ref.WeakReference
import java.net.Socket

/**
 * Wi-Fi 流量解决方案的实现类
 * 思路：持有 Wi-Fi 引用，向外提供Wi-Fi 的可用状态，支持 bind 到指定的 socket 上
 */
@Suppress("NAME_SHADOWING")
class DualNetworkManager private constructor(
        val context: Context,
        private val networkObserverGroup: NetworkChangeDispatcher = NetworkChangeDispatcher(),
        private val networkCallbackManager: NetworkCallbackManager = NetworkCallbackManager(context, networkObserverGroup)
) {

    companion object {
        /**
         * Double-checked locking: the volatile field makes a fully built instance visible to
         * threads that skip the lock.
         */
        @Volatile
        private var instance: DualNetworkManager? = null
        const val TAG = "DualNetworkManager"
        @JvmStatic
        fun getInstance(context: Context): DualNetworkManager {
            if (instance == null) {
                synchronized(DualNetworkManager::class.java) {
                    if (instance == null) {
                        // The application context is kept, so the singleton does not hold on to
                        // the caller's Activity or Service context.
                        instance = DualNetworkManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }

        @JvmStatic
        fun getSharedInstance(): DualNetworkManager? {
            return instance
        }


    }

    /**
     * Each network slot holds the last reference stored for its type, which may be stale; only
     * findNetwork rechecks it against live capabilities before use.
     */
    @Volatile
    internal var wifiNetwork: Network? = null

    @Volatile
    private var subWifiNetwork: Network? = null

    @Volatile
    private var cellularNetwork: Network? = null

    /**
     * Each fallback flag is set by a failed bind of its type, and while it is true
     * resolveNetworkType maps that type to DEFAULT. It is cleared by a successful bind, by an
     * update with a non-null network, or by stopping that type's observer.
     */
    @Volatile
    private var cellularFallback: Boolean = false

    @Volatile
    private var wifiFallback: Boolean = false

    @Volatile
    private var subWifiFallback: Boolean = false

    /**
     * One handler per type, created on the first start and added to networkObserverGroup; null
     * means that type is not being observed.
     */
    @Volatile
    private var cellularObserver: NetworkChangeHandler? = null
    @Volatile
    private var wifiObserver: NetworkChangeHandler? = null

    @Volatile
    private var subWifiObserver: NetworkChangeHandler? = null
    //双网控制对象
    @Volatile
    private var dualConfig: DualConfig? = null

    @Volatile
    internal var logger: Logger? = null

    /**
     * Runs after the field initializers above because Kotlin executes them in textual order;
     * placed earlier, the null initializers would wipe what scanNetworks stores.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanNetworks(context)
        }
    }


    fun setLoggerInstance(logger: Logger) {
        this.logger = logger
    }


    /**
     * 解析需要绑定的网络
     *
     * @param address 请求地址
     */
    fun resolveAddressNetwork(address: Address?) {
        // A null address, or one already on DEFAULT, is left unchanged.
        if (address == null || address.network == NetworkType.DEFAULT) {
            return
        }
        val type = address.network
        // Example: a WIFI request with no usable Wi-Fi network, or with wifiFallback set, is
        // rewritten to DEFAULT.
        address.network = resolveNetworkType(type)
    }


    /**
     * Requires INTERNET plus the transport or capability matching type. A network with
     * SUB_WIFI_CAPABILITY counts only as SUB_WIFI, never as WIFI, even if it also carries the
     * Wi-Fi transport. Example on API 28+: a roaming cellular network lacks NOT_ROAMING, so it
     * fails for CELLULAR, while roaming has no effect on WIFI or SUB_WIFI. Any other type, or
     * missing capabilities, gives false.
     */
    private fun isNetworkSatisfied(network: Network?, type: NetworkType): Boolean {
        if (null == network || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }
        val connectivityManager = NetworkCallbackManager.getConnectivityManager(context) ?: return false
        val linkCapabilities = connectivityManager.getNetworkCapabilities(network)
        var wifiSatisfied = false
        var subWifiSatisfied = false
        var cellularSatisfied = false
        var netCheckSatisfied = true
        if (null != linkCapabilities) {
            // 是否为双WiFi网络
            if (linkCapabilities.hasCapability(NetworkCallbackManager.SUB_WIFI_CAPABILITY)) {
                subWifiSatisfied = true
                logger?.debug(TAG, "subwifi is isSatisfied: $subWifiSatisfied")
            } else {
                wifiSatisfied = linkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                logger?.debug(TAG, "wifi is isSatisfied: $wifiSatisfied")
            }


            cellularSatisfied = linkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)

            val connected = linkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Roaming is only checked here from API 28; below that netCheckSatisfied stays true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                netCheckSatisfied = linkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            }
            return connected && (netCheckSatisfied || type != NetworkType.CELLULAR) && when (type) {
                NetworkType.WIFI -> wifiSatisfied
                NetworkType.SUB_WIFI -> subWifiSatisfied
                NetworkType.CELLULAR -> cellularSatisfied
                else -> false
            }
        }
        return false
    }

    /**
     * 扫描所有的 Network
     * @param context
     */
    private fun scanNetworks(context: Context) {
        val connectivityManager = NetworkCallbackManager.getConnectivityManager(context)
        // Each network is tried in the order WIFI, CELLULAR, SUB_WIFI and fills at most one slot;
        // when several networks fit the same slot, the last one in allNetworks wins.
        val networks = connectivityManager?.allNetworks
        networks?.forEach {
            when {
                isNetworkSatisfied(it, NetworkType.WIFI) -> wifiNetwork = it
                isNetworkSatisfied(it, NetworkType.CELLULAR) -> cellularNetwork = it
                isNetworkSatisfied(it, NetworkType.SUB_WIFI) -> subWifiNetwork = it
            }
        }
    }

    private fun notifyNetworkLost(network: Network?, type: NetworkType) {
        networkObserverGroup.onLost(network, type)
    }

    /**
     * Returns type only when findNetwork yields a usable network and that type's fallback flag is
     * clear, otherwise DEFAULT. As a side effect, findNetwork may report a lost network to the
     * dispatcher.
     */
    @Synchronized
    private fun resolveNetworkType(type: NetworkType): NetworkType {
        var resolveType = type
        if (findNetwork(type) == null) {
            resolveType = NetworkType.DEFAULT
        }
        if (resolveType == NetworkType.CELLULAR && cellularFallback ||
                resolveType == NetworkType.WIFI && wifiFallback ||
                resolveType == NetworkType.SUB_WIFI && subWifiFallback) {
            resolveType = NetworkType.DEFAULT
            logger?.debug(TAG, "request network $type fall back to default")
        }
        return resolveType
    }

    @Synchronized
    private fun findNetwork(type: NetworkType): Network? {
        val network: Network?
        var netType: NetworkType? = null
        val candidate = when (type) {
            NetworkType.WIFI -> wifiNetwork
            NetworkType.SUB_WIFI -> subWifiNetwork
            NetworkType.CELLULAR -> cellularNetwork
            else -> null
        }
        // The stored candidate is returned only if it still passes isNetworkSatisfied.
        network = if (isNetworkSatisfied(candidate, type)) {
            logger?.debug(TAG, "candidate is available")
            candidate
        } else {
            // Reached when the candidate failed. A non-null stored reference is stale and is
            // reported as lost below, while a null one yields null with no notification. Example:
            // wifiNetwork lost INTERNET, so onLost(wifiNetwork, WIFI) fires and null is returned,
            // but the field itself is not cleared here.
            if (NetworkType.CELLULAR == type && cellularNetwork != null) {
                netType = NetworkType.CELLULAR
                cellularNetwork
            } else if (NetworkType.WIFI == type && wifiNetwork != null) {
                netType = NetworkType.WIFI
                wifiNetwork
            } else if (NetworkType.SUB_WIFI == type && subWifiNetwork != null) {
                netType = NetworkType.SUB_WIFI
                subWifiNetwork
            } else {
                null
            }
        }
        if (netType != null) {
            // 已保存的网络不再可用：通知观察者，不返回该网络
            notifyNetworkLost(network, netType)
            return null
        }
        return network
    }


    /**
     * Returns the type the socket was actually bound to, or DEFAULT when no usable network exists,
     * the API level is below 21, or the bind throws. The local networkType shadows the parameter,
     * hence the NAME_SHADOWING suppression.
     */
    fun bindSocketToNetwork(socket: Socket?, networkType: NetworkType): NetworkType {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var networkType = networkType
            try {
                logger?.debug(TAG, "expected bind network: $networkType")
                val network: Network? = findNetwork(networkType)
                if (network != null) {
                    //将目标网络绑定到 socket 上
                    network.bindSocket(socket)
                    // A successful bind clears that type's fallback flag under the same lock as
                    // the @Synchronized methods that read it.
                    synchronized(this) {
                        if (networkType === NetworkType.CELLULAR) {
                            cellularFallback = false
                        } else if (networkType === NetworkType.WIFI) {
                            wifiFallback = false
                        } else if (networkType === NetworkType.SUB_WIFI) {
                            subWifiFallback = false
                        }
                    }
                    logger?.debug(TAG, "target network bind: $networkType")
                } else {
                    networkType = NetworkType.DEFAULT
                    logger?.debug(TAG, "target network is null: $networkType")
                }
                return networkType
            } catch (e: Throwable) {
                logger?.error(TAG, "bind socket error: $e")
                // Any throw, including one from bindSocket, marks the type as fallen back so
                // resolveNetworkType sends later requests of it to DEFAULT; the method then
                // returns DEFAULT below.
                synchronized(this) {
                    if (networkType === NetworkType.CELLULAR) {
                        cellularFallback = true
                    } else if (networkType === NetworkType.WIFI) {
                        wifiFallback = true
                    } else if (networkType === NetworkType.SUB_WIFI) {
                        subWifiFallback = true
                    }
                }

            }
        }
        return NetworkType.DEFAULT
    }


    /**
     * Returns the stored reference without checking that it is still usable.
     */
    fun getWifiNetwork(): Network? {
        return wifiNetwork
    }

    /**
     * @param isForbidInterception Boolean
     * 是否禁止当前网络处于拦截状态
     * @return Wi-Fi [Network]
     */
    fun getWifiNetwork(isForbidInterception: Boolean): Network? {
        // true rechecks through findNetwork, which can return null and report a stale network as
        // lost; false returns the stored reference as is. The sub-Wi-Fi and cellular variants work
        // the same way.
        return if (isForbidInterception) findNetwork(NetworkType.WIFI) else wifiNetwork
    }

    fun getSubWifiNetwork(isForbidInterception: Boolean): Network? {
        return if (isForbidInterception) findNetwork(NetworkType.SUB_WIFI) else subWifiNetwork
    }

    /**
     * The plain setters store without touching the fallback flag; the update methods below clear
     * it.
     */
    fun setWifiNetwork(wifiNetwork: Network?) {
        this.wifiNetwork = wifiNetwork
    }

    fun setCellularNetwork(network: Network?) {
        this.cellularNetwork = network
    }

    fun getCellularNetwork(): Network? {
        return cellularNetwork
    }

    fun setSubWifiNetwork(network: Network?) {
        this.subWifiNetwork = network
    }

    fun getSubWifiNetwork(): Network? {
        return subWifiNetwork
    }

    fun getCellularNetwork(isForbidInterception: Boolean): Network? {
        return if (isForbidInterception) findNetwork(NetworkType.CELLULAR) else cellularNetwork
    }

    @Synchronized
    fun updateCellularNetwork(network: Network?) {
        // A null network leaves cellularFallback as it is; only a non-null one resets it.
        cellularNetwork = network
        if (network != null) {
            cellularFallback = false
        }
    }

    @Synchronized
    fun updateWifiNetwork(network: Network?) {
        wifiNetwork = network
        if (network != null) {
            wifiFallback = false
        }
    }

    @Synchronized
    fun updateSubWifiNetwork(network: Network?) {
        subWifiNetwork = network
        if (network != null) {
            subWifiFallback = false
        }
    }

    @Synchronized
    private fun startWifiObserver() {
        // The handler is created and added to the dispatcher once; later calls only repeat
        // registerCallback, which ignores a second Wi-Fi registration.
        if (null == wifiObserver) {
            wifiObserver = NetworkChangeHandler(WeakReference(this), NetworkType.WIFI)
            wifiObserver?.let { networkObserverGroup.addResolver(it) }
        }
        networkCallbackManager.registerCallback(NetworkType.WIFI)
    }


    @Synchronized
    fun stopObserver(type: NetworkType) {
        when (type) {
            NetworkType.WIFI -> {
                stopWifiObserver()
            }
            NetworkType.CELLULAR -> {
                stopCellularObserver()
            }
            NetworkType.SUB_WIFI -> {
                stopSubWifiObserver()
            }
            else -> {
            }
        }
    }

    @Synchronized
    private fun stopWifiObserver() {
        // Unregisters the system callback, removes the handler, and drops the stored network and
        // fallback flag, so a later start begins fresh.
        networkCallbackManager.unregisterCallback(NetworkType.WIFI)
        wifiObserver?.let { networkObserverGroup.removeResolver(it) }
        wifiObserver = null
        wifiNetwork = null
        wifiFallback = false
    }


    /**
     * The default false only checks whether a reference is stored; the isXAvailable methods use
     * that default, so they do no capability check.
     */
    fun hasWifiNetwork(isForbidInterception: Boolean = false): Boolean {
        return getWifiNetwork(isForbidInterception) != null
    }

    fun hasSubWifiNetwork(isForbidInterception: Boolean = false): Boolean {
        return getSubWifiNetwork(isForbidInterception) != null
    }

    fun hasCellularNetwork(isForbidInterception: Boolean = false): Boolean {
        return getCellularNetwork(isForbidInterception) != null
    }

    fun isWifiAvailable(): Boolean {
        return hasWifiNetwork()
    }

    fun isCellularAvailable(): Boolean {
        return hasCellularNetwork()
    }

    fun isSubWifiAvailable(): Boolean {
        return hasSubWifiNetwork()
    }

    @Synchronized
    private fun startCellularObserver() {
        if (null == cellularObserver) {
            cellularObserver = NetworkChangeHandler(WeakReference(this), NetworkType.CELLULAR)
            cellularObserver?.let { networkObserverGroup.addResolver(it) }
        }
        networkCallbackManager.registerCallback(NetworkType.CELLULAR)
    }


    @Synchronized
    fun resetCellularObserver() {
        logger?.debug(TAG, "resetCellularObserver")
        // Re-requests cellular only if cellular observation was started. registerCallback has no
        // repeat guard for cellular, so each call files a new request in place of the last.
        if (null != cellularObserver) {
            startCellularObserver()
        }
    }

    @Synchronized
    private fun startSubWifiObserver() {
        if (null == subWifiObserver) {
            subWifiObserver = NetworkChangeHandler(WeakReference(this), NetworkType.SUB_WIFI)
            subWifiObserver?.let { networkObserverGroup.addResolver(it) }
        }
        // registerCallback ignores this when a sub-Wi-Fi callback is already stored.
        networkCallbackManager.registerCallback(NetworkType.SUB_WIFI)
    }


    @Synchronized
    private fun stopCellularObserver() {
        networkCallbackManager.unregisterCallback(NetworkType.CELLULAR)
        cellularObserver?.let { networkObserverGroup.removeResolver(it) }
        cellularObserver = null
        cellularNetwork = null
        cellularFallback = false
    }

    @Synchronized
    private fun stopSubWifiObserver() {
        networkCallbackManager.unregisterCallback(NetworkType.SUB_WIFI)
        subWifiObserver?.let { networkObserverGroup.removeResolver(it) }
        subWifiObserver = null
        subWifiNetwork = null
        subWifiFallback = false
    }


    /**
     * Only the dispatcher is cleared; system callbacks registered through networkCallbackManager
     * stay in place until stopObserver runs for their type.
     */
    fun releaseObservers() {
        networkObserverGroup.clearObservers()
    }


    /**
     * 开启网络状态的监听
     */
    @Synchronized
    fun startObserver(type: NetworkType) {
        // Types other than WIFI, CELLULAR and SUB_WIFI are ignored, here and in stopObserver.
        when (type) {
            NetworkType.WIFI -> {
                startWifiObserver()
            }
            NetworkType.CELLULAR -> {
                startCellularObserver()
            }
            NetworkType.SUB_WIFI -> {
                startSubWifiObserver()
            }
            else -> {
            }
        }
    }

    /**
     * 设置 [Logger]
     */
    fun setLogger(logger: Logger?) {
        // Unlike setLoggerInstance, this accepts null, which turns logging off because every log
        // call goes through logger?.
        this.logger = logger
    }


    fun getLogger() = logger

    /**
     * 设置 [DualConfig] 对象
     */
    fun setDualConfig(dualConfig: DualConfig) {
        this.dualConfig = dualConfig
    }

    /**
     * 观察者模式，可以多处观察
     * @param observer Observer
     */
    fun registerObserver(observer: NetworkListener?) {
        logger?.debug(TAG, "registerObserver: ${observer?.type}")
        // A null observer is ignored; any other observer is passed to networkObserverGroup.
        if (observer != null) {
            networkObserverGroup.addObserver(observer)
        }
    }

    /**
     * 解除注册 observer
     * @param observer Observer
     */
    fun unregisterObserver(observer: NetworkListener?) {
        logger?.debug(TAG, "unregisterObserver: ${observer?.type}")
        if (observer != null) {
            networkObserverGroup.removeObserver(observer)
        }
    }
}
