/*
 * Tests the manager that tracks the Wi-Fi, sub-Wi-Fi and cellular networks, notifies observers of
 * them, and binds sockets and addresses to one of them. Robolectric's ShadowConnectivityManager
 * supplies the networks and their capabilities, and the tests drive the manager by calling its
 * registered NetworkCallbacks directly, found through their networkType field. setUp clears the
 * singleton by reflection so that each test's getInstance scans the networks that test added.
 * FailingBindShadowNetwork makes binding a closed socket throw, which is how the tests produce
 * bind errors.
 */
package com.heytap.nearx.tap

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import org.robolectric.RuntimeEnvironment
import com.heytap.common.network.NetworkType
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.Socket
import java.net.SocketException

/** Like the platform, binding a closed socket fails. */
@Implements(Network::class)
class FailingBindShadowNetwork : ShadowNetwork() {
    /**
     * Throws before the shadow's normal bind, which records the socket as bound.
     */
    @Implementation
    override fun bindSocket(socket: Socket) {
        if (socket.isClosed) throw SocketException("Socket is closed")
        super.bindSocket(socket)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FailingBindShadowNetwork::class])
class DualNetworkManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var connectivity: ShadowConnectivityManager
    /**
     * Fixed network ids, so each network is a distinct handle and prints distinctly in the event
     * strings.
     */
    private val wifi = ShadowNetwork.newInstance(101)
    private val cellular = ShadowNetwork.newInstance(102)
    private val subWifi = ShadowNetwork.newInstance(103)

    /**
     * Logs every notification as text, together with the type actually reported, so tests compare
     * plain strings; type is the type the observer registers for.
     */
    private class Recorder(override val type: NetworkType) : NetworkListener {
        val events = mutableListOf<String>()
        override fun onAvailable(network: Network?, actualType: NetworkType) {
            events += "available $actualType $network"
        }

        override fun onLost(network: Network?, actualType: NetworkType) {
            events += "lost $actualType $network"
        }
    }

    @Before
    fun setUp() {
        // Without resetting the static instance, a later test would get an earlier test's manager
        // along with its scanned networks.
        DualNetworkManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Drops the networks Robolectric provides by default, so only the ones a test adds exist.
        connectivity.clearAllNetworks()
        setCapabilities(wifi, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET)
        setCapabilities(cellular, TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_ROAMING)
        setCapabilities(subWifi, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NetworkCallbackManager.SUB_WIFI_CAPABILITY)
    }

    private fun setCapabilities(network: Network, transport: Int, vararg capabilities: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        // Cleared first, so the network carries only the transport and capabilities passed in.
        shadowOf(caps).clearCapabilities()
        shadowOf(caps).addTransportType(transport)
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        connectivity.setNetworkCapabilities(network, caps)
    }

    private fun addNetworks(vararg networks: Network) = networks.forEach {
        // Each network is added as connected, which the initial scan takes into account.
        connectivity.addNetwork(it, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true))
    }

    /**
     * Throws NoSuchElementException if no callback was registered for that type.
     */
    private fun callback(type: NetworkType): ConnectivityManager.NetworkCallback =
        connectivity.networkCallbacks.first {
            it.javaClass.getDeclaredField("networkType").apply { isAccessible = true }.get(it) == type
        }

    /**
     * Asks for the given type on an address with an empty Dns and returns the network type the
     * manager leaves on it.
     */
    private fun resolve(manager: DualNetworkManager, type: NetworkType) =
        Address(HttpUrl.parse("https://example.com/")!!, object : Dns {}).apply { network = type }.also { manager.resolveAddressNetwork(it) }.network

    @Test
    fun scansObservesBindsAndStops() {
        addNetworks(wifi, cellular)
        val manager = DualNetworkManager.getInstance(context)
        // The initial scan picks wifi and cellular, and sub-Wi-Fi stays null because it was not
        // added.
        assertEquals(wifi, manager.getWifiNetwork())
        assertEquals(cellular, manager.getCellularNetwork())
        assertNull(manager.getSubWifiNetwork())

        val wifiObserver = Recorder(NetworkType.WIFI)
        val subWifiObserver = Recorder(NetworkType.SUB_WIFI)
        manager.registerObserver(wifiObserver)
        manager.registerObserver(subWifiObserver)
        NetworkType.values().forEach { manager.startObserver(it) }
        // One callback per NetworkType, three in all.
        assertEquals(3, connectivity.networkCallbacks.size)

        // A Wi-Fi carrying capability 30 is taken as the sub-Wi-Fi.
        callback(NetworkType.WIFI).onAvailable(subWifi)
        assertEquals(subWifi, manager.getSubWifiNetwork())
        assertEquals(wifi, manager.getWifiNetwork())
        assertEquals(listOf("available SUB_WIFI $subWifi"), subWifiObserver.events)
        // Its duplicate Wi-Fi callback, once the capability is no longer seen, is filtered.
        connectivity.setNetworkCapabilities(subWifi, null)
        callback(NetworkType.WIFI).onAvailable(subWifi)
        assertEquals(wifi, manager.getWifiNetwork())
        assertTrue(wifiObserver.events.isEmpty())

        callback(NetworkType.WIFI).onLost(wifi)
        assertNull(manager.getWifiNetwork())
        assertEquals(listOf("lost WIFI $wifi"), wifiObserver.events)
        // Wi-Fi coming back requests cellular again, in place of the earlier request.
        val firstCellular = callback(NetworkType.CELLULAR)
        callback(NetworkType.WIFI).onAvailable(wifi)
        assertEquals(wifi, manager.getWifiNetwork())
        assertEquals(3, connectivity.networkCallbacks.size)
        // The earlier cellular callback has been unregistered.
        assertTrue(firstCellular !in connectivity.networkCallbacks)
        assertEquals("available WIFI $wifi", wifiObserver.events.last())

        val socket = Socket()
        assertEquals(NetworkType.CELLULAR, manager.bindSocketToNetwork(socket, NetworkType.CELLULAR))
        // The shadow confirms that the socket was bound to the cellular network.
        assertTrue(shadowOf(cellular).isSocketBound(socket))
        assertEquals(NetworkType.CELLULAR, resolve(manager, NetworkType.CELLULAR))

        // A bind error answers DEFAULT and falls back until a later success ...
        assertEquals(NetworkType.DEFAULT, manager.bindSocketToNetwork(Socket().apply { close() }, NetworkType.CELLULAR))
        assertEquals(NetworkType.DEFAULT, resolve(manager, NetworkType.CELLULAR))
        assertEquals(NetworkType.CELLULAR, manager.bindSocketToNetwork(Socket(), NetworkType.CELLULAR))
        assertEquals(NetworkType.CELLULAR, resolve(manager, NetworkType.CELLULAR))
        // ... or a new network.
        manager.bindSocketToNetwork(Socket().apply { close() }, NetworkType.CELLULAR)
        callback(NetworkType.CELLULAR).onAvailable(cellular)
        assertEquals(NetworkType.CELLULAR, resolve(manager, NetworkType.CELLULAR))

        manager.stopObserver(NetworkType.CELLULAR)
        assertNull(manager.getCellularNetwork())
        // With cellular stopped and cleared, a cellular bind falls back to DEFAULT.
        assertEquals(NetworkType.DEFAULT, manager.bindSocketToNetwork(Socket(), NetworkType.CELLULAR))
        manager.stopObserver(NetworkType.WIFI)
        manager.stopObserver(NetworkType.SUB_WIFI)
        assertNull(manager.getWifiNetwork())
        assertNull(manager.getSubWifiNetwork())
    }

    @Test
    fun roamingCellularIsRefusedAndStaleNetworksAreReportedLost() {
        // This cellular network lacks NOT_ROAMING, so the scan refuses it and the cellular network
        // stays null.
        val roaming = ShadowNetwork.newInstance(104)
        setCapabilities(roaming, TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET)
        setCapabilities(wifi, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET)
        addNetworks(wifi, roaming)
        val manager = DualNetworkManager.getInstance(context)
        assertNull(manager.getCellularNetwork())
        assertEquals(wifi, manager.getWifiNetwork())

        // A null observer is accepted in both calls without throwing.
        manager.registerObserver(null)
        manager.unregisterObserver(null)
        val observer = Recorder(NetworkType.WIFI)
        manager.registerObserver(observer)
        manager.startObserver(NetworkType.WIFI)
        // Wi-Fi loses INTERNET. getWifiNetwork(true) re-checks it, reports it lost to the observer
        // and returns null, and later plain lookups stay null.
        setCapabilities(wifi, TRANSPORT_WIFI)
        assertNull(manager.getWifiNetwork(true))
        assertEquals(listOf("lost WIFI $wifi"), observer.events)
        assertNull(manager.getWifiNetwork())
    }
}
