/*
 * Tests the code that consumes cloud config: address selectors that filter and reorder resolved
 * addresses, per-host IP strategies with per-scope connection scores, GSLB values merged by URL,
 * and per-host retry counts. Most tests build a ConfigRegistry through registry(), which writes
 * each config's rows to a fresh temp folder as a version-1 JSON file, so managers read stored data
 * without a network round trip. Only tests that pass a MockWebServer URL exchange requests with a
 * server. The tests expect the same product id to return the same manager, so each test uses its
 * own id to keep its state apart from the other tests.
 */
package com.heytap.ipswitcher

import com.heytap.common.api.HttpDnsComponent
import com.heytap.common.component.ScopeProvider
import com.heytap.httpdns.HttpDnsCore
import com.heytap.ipswitcher.address.Ipv4AddressFilter
import com.heytap.ipswitcher.address.Ipv6AddressFilter
import com.heytap.ipswitcher.address.PassthroughAddressSelector
import com.heytap.ipswitcher.address.PrimarySortedAddressSelector
import com.heytap.ipswitcher.address.SecondarySortedAddressSelector
import com.heytap.ipswitcher.config.HostConfigManagerRegistry
import com.heytap.nearx.cloudconfig.ConfigRegistry
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.tap.GslbRegistry
import com.heytap.nearx.tap.RetryRegistry
import com.heytap.nearx.taphttp.core.HeyCenter
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConfigUsersTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** A registry whose store holds [configs] (config id to data rows) at version 1. */
    private fun registry(url: String, vararg configs: Pair<String, String>): ConfigRegistry {
        // A fresh folder on each call, so files from one registry never show up in another.
        val dir = folder.newFolder()
        // Each config becomes <id>.json holding version 1 and the rows array as given; with no
        // configs the folder stays empty.
        configs.forEach { (id, rows) -> File(dir, "$id.json").writeText("""{"version":1,"data":$rows}""") }
        return ConfigRegistry("p1", url, dir)
    }

    @Test
    fun selectorsFilterAndSortMixedAddresses() {
        // IPv4, IPv6 and loopback addresses are interleaved, so both filtering and the order kept
        // within each family can be seen.
        val all = listOf("2001:db8::1", "192.0.2.1", "127.0.0.1", "::1", "192.0.2.2", "2001:db8::2").map { InetAddress.getByName(it) }
        fun ips(list: List<InetAddress>) = list.map { it.hostAddress }
        assertEquals(listOf("192.0.2.1", "192.0.2.2"), ips(Ipv4AddressFilter().select(all)))
        // hostAddress prints IPv6 addresses in full, uncompressed form, so the expected strings
        // are written that way.
        assertEquals(listOf("2001:db8:0:0:0:0:0:1", "2001:db8:0:0:0:0:0:2"), ips(Ipv6AddressFilter().select(all)))
        // The passthrough selector hands back the same list object.
        assertSame(all, PassthroughAddressSelector().select(all))
        // Primary puts every IPv4 address before every IPv6 one, and secondary does the reverse.
        // Each family keeps its input order, and loopbacks are not moved or removed.
        assertEquals(listOf("192.0.2.1", "127.0.0.1", "192.0.2.2", "2001:db8:0:0:0:0:0:1", "0:0:0:0:0:0:0:1", "2001:db8:0:0:0:0:0:2"),
                ips(PrimarySortedAddressSelector().select(all)))
        assertEquals(listOf("2001:db8:0:0:0:0:0:1", "0:0:0:0:0:0:0:1", "2001:db8:0:0:0:0:0:2", "192.0.2.1", "127.0.0.1", "192.0.2.2"),
                ips(SecondarySortedAddressSelector().select(all)))
    }

    @Test
    fun hostStrategiesFromConfigSyncDeferredUntilDataAndScoresPerScope() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(CheckUpdateConfigResponse(0).encode())))
            val heyCenter = HeyCenter()
            // Captured by the ScopeProvider below, so the test can switch scopes later.
            var scope = "wifi"
            heyCenter.regComponent(ScopeProvider::class.java, object : ScopeProvider {
                override fun scope() = scope
            })
            val registry = registry(server.url("/check").toString(), "ip_strategy" to """[["a.com","ipv6",0]]""")
            val manager = HostConfigManagerRegistry.getOrCreate("hosts1", heyCenter, registry)
            assertSame(manager, HostConfigManagerRegistry.getOrCreate("hosts1", heyCenter, registry))

            // Before useCloudConfig the manager has no data: lookups give "default",
            // syncLocalHosts returns false and no request is sent.
            assertEquals("default", manager.getStrategy("a.com", true))
            assertFalse(manager.syncLocalHosts())
            assertEquals(0, server.requestCount)
            // Attaching the registry triggers a check-update request that lists the stored
            // ip_strategy at version 1.
            heyCenter.useCloudConfig("hosts1", registry)
            val sent = CheckUpdateConfigRequest.ADAPTER.decode(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readByteArray())
            assertEquals(listOf("ip_strategy" to 1), sent.itemList.filter { it.configCode == "ip_strategy" }.map { it.configCode to it.version })
            // a.com now takes ipv6 from the stored row, while an unlisted host and a blank host
            // fall back to "default".
            assertEquals("ipv6", manager.getStrategy("a.com", false))
            assertEquals("default", manager.getStrategy("b.com", false))
            assertEquals("default", manager.getStrategy(" ", false))

            // The retry test shows each penalty is 0.3. Four penalties give -1.2, read as -1, and
            // one gives -0.3, read as 0.
            repeat(4) { manager.penalize("192.0.2.1") }
            manager.penalize("192.0.2.2")
            assertEquals(-1, manager.getScore("192.0.2.1"))
            assertEquals(0, manager.getScore("192.0.2.2"))
            // Scores are kept per scope, so under cellular the same address starts again at 0.
            scope = "cellular"
            assertEquals(0, manager.getScore("192.0.2.1"))
        }
    }

    @Test
    fun penaltiesFromConcurrentConnectionThreadsAllCount() {
        val manager = HostConfigManagerRegistry.getOrCreate("hosts3", HeyCenter(), registry(""))
        // Four threads each add 5000 penalties, 20000 in all, to one address.
        val threads = List(4) { Thread { repeat(5000) { manager.penalize("192.0.2.9") } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        // The expected value is built by subtracting 0.3f one step at a time, so it carries the
        // same float rounding as one-at-a-time accumulation; any penalty lost to a race would
        // leave the score above it.
        var expected = 0f
        repeat(20000) { expected -= 0.3f }
        assertEquals(expected.toInt(), manager.getScore("192.0.2.9"))
    }

    @Test
    fun gslbValuesValidatedMergedByUrlAndApplied() {
        val httpDns = HttpDnsCore()
        val heyCenter = HeyCenter().apply { regComponent(HttpDnsComponent::class.java, httpDns) }
        // a.com's two rows are expected to merge into "1,2;3". For b.com, "x;5" is rejected and
        // "4" is kept.
        val rows = """[["https://a.com","1,2"],["https://a.com","3"],["https://b.com","x;5"],["https://b.com","4"]]"""
        val manager = GslbRegistry.getManager("gslb1")
        heyCenter.useCloudConfig("gslb1", registry("", "gslb" to rows))
        assertEquals("1,2;3", httpDns.gslbHandler.gslbValue("https://a.com"))
        assertEquals("4", httpDns.gslbHandler.gslbValue("https://b.com"))

        val other = HttpDnsCore()
        HeyCenter().apply { regComponent(HttpDnsComponent::class.java, other) }
                .useCloudConfig("gslb1", registry("", "gslb" to """[["https://c.com","6"]]"""))
        // A second core attached under the same id with different rows is expected not to get
        // c.com's value.
        assertNull(other.gslbHandler.gslbValue("https://c.com"))
        assertSame(manager, GslbRegistry.getManager("gslb1"))
    }

    @Test
    fun retryCountsFromConfigOneSubscriptionPerManager() {
        val manager = RetryRegistry.getManager("retry1")
        HeyCenter().useCloudConfig("retry1", registry("", "retry" to """[["a.com","5"],["b.com","-1"],["c.com","x"]]"""))
        HeyCenter().useCloudConfig("retry1", registry("", "retry" to """[["a.com","1"],["d.com","1"]]"""))
        // The test expects 5 to come out as 2, -1 as 0 and the unparsable "x" as 1. d.com, present
        // only in the second registry, gives 0 because the manager keeps only its first
        // subscription.
        assertEquals(listOf(2, 0, 1, 0), listOf("a.com", "b.com", "c.com", "d.com").map { manager.retryCountFor(it) })
    }

    @Test
    fun servedConfigsReachStrategiesGslbAndRetry() {
        MockWebServer().use { server ->
            val data = mapOf("gslb" to """[["https://a.com","7"]]""", "retry" to """[["a.com","2"]]""", "ip_strategy" to """[["a.com","ipv4",0]]""")
            // The check response lists all three configs at version 1, each with its own download
            // URL on this server.
            server.enqueue(MockResponse().setBody(Buffer().write(CheckUpdateConfigResponse(0,
                    data.keys.map { UpdateConfigItem(it, 1, server.url("/$it").toString()) }).encode())))
            // MockWebServer answers in queue order whatever the path, so this relies on downloads
            // being requested in the item order gslb, retry, ip_strategy; mapOf keeps that
            // insertion order.
            data.values.forEach { server.enqueue(MockResponse().setBody(it)) }
            val httpDns = HttpDnsCore()
            val heyCenter = HeyCenter().apply { regComponent(HttpDnsComponent::class.java, httpDns) }
            val registry = registry(server.url("/check").toString())
            heyCenter.useCloudConfig("users1", registry)
            // Asks the server for updates; the downloads and their application happen
            // asynchronously.
            registry.sync()
            // ip_strategy comes last, so once its strategy shows the other two have been applied
            val strategies = HostConfigManagerRegistry.getOrCreate("users1", heyCenter, registry)
            // Polls for up to 10 seconds rather than waiting on a callback.
            val deadline = System.currentTimeMillis() + 10_000
            while (strategies.getStrategy("a.com", false) == "default" && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals("ipv4", strategies.getStrategy("a.com", false))
            assertEquals("7", httpDns.gslbHandler.gslbValue("https://a.com"))
            assertEquals(2, RetryRegistry.getManager("users1").retryCountFor("a.com"))
        }
    }

    @Test
    fun blankProductIdsRefused() {
        val registry = registry("")
        assertThrows(IllegalArgumentException::class.java) { HostConfigManagerRegistry.getOrCreate(" ", HeyCenter(), registry) }
        assertThrows(IllegalArgumentException::class.java) { GslbRegistry.getManager("") }
        assertThrows(IllegalArgumentException::class.java) { RetryRegistry.getManager(" ") }
    }
}
