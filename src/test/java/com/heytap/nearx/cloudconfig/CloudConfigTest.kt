/*
 * Tests the cloud-config core: protobuf round trips of the check-update messages, and the proxy
 * that ConfigRegistry.create builds from an annotated interface. The proxy turns each call into a
 * query over a config's stored rows and returns an Observable. registry() seeds hosts.json only
 * when it is absent and registers three interfaces under the config id "hosts", with Hosts given
 * type 2, so every test starts from the same three rows at version 1. Rules, Keyed and
 * RawMapService declare methods that the tests use to check parameter rules, error messages and
 * how a config's type is recorded.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.anotation.Default
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.anotation.Key
import com.heytap.nearx.cloudconfig.anotation.QueryLike
import com.heytap.nearx.cloudconfig.anotation.QueryMap
import com.heytap.nearx.cloudconfig.anotation.QueryName
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.SystemCondition
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.observable.Observable
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * FieldIndex values are 1-based positions in a stored row array, so ["a.com","ipv4",1] gives host
 * a.com, strategy ipv4 and weight 1.
 */
data class Row(
        @FieldIndex(index = 1) val host: String = "",
        @FieldIndex(index = 2) val strategy: String = "",
        @FieldIndex(index = 3) val weight: Int = 0
)

interface Hosts {
    fun all(): Observable<List<Row>>
    fun byHost(@QueryName("host") host: String, @Default fallback: Row): Observable<Row>
    fun matching(@QueryMap exact: Map<String, String>, @QueryLike like: Map<String, String>): Observable<List<Row>>
}

/**
 * Each method breaks one rule of parameter or method annotation, and is only called to see the
 * error it raises.
 */
interface Rules {
    fun twoDefaults(@Default a: Row, @Default b: Row): Observable<Row>
    @Key("hosts", nonull = true)
    fun needsDefault(@QueryName("host") host: String): Observable<Row>
    fun twoAnnotations(@Default @QueryName("host") host: String): Observable<Row>
    fun none(host: String): Observable<Row>
    fun notMap(@QueryMap host: String): Observable<List<Row>>
    fun intKeys(@QueryMap map: Map<Int, String>): Observable<List<Row>>
}

interface Unregistered {
    fun all(): Observable<List<Row>>
}

interface Keyed {
    @Key("keyed")
    fun all(): Observable<List<Row>>
    @Key("hosts")
    fun hosts(): Observable<List<Row>>
}

@RunWith(RobolectricTestRunner::class)
class CloudConfigTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Tests that never sync keep the default URL; only syncing tests pass a MockWebServer address.
     */
    private fun registry(url: String = "http://localhost:1/"): ConfigRegistry {
        // Written only when absent, so a later registry() call in the same test keeps whatever a
        // sync has stored.
        File(folder.root, "hosts.json").takeIf { !it.exists() }
                ?.writeText("""{"version":1,"data":[["a.com","ipv4",1],["b.com","ipv6",2],["c.org","ipv4",3]]}""")
        return ConfigRegistry("p1", url, folder.root).apply {
            // Only this registration gives a config type (2); the other two leave it unset.
            register(Hosts::class.java, "hosts", 2)
            register(Rules::class.java, "hosts")
            register(RawMapService::class.java, "hosts")
        }
    }

    /**
     * Returns a value delivered during subscribe, and the !! throws if the observable only emits
     * later.
     */
    private fun <T> Observable<T>.first(): T {
        var value: T? = null
        subscribe { value = it }
        return value!!
    }

    @Test
    fun messagesRoundTripKeepingUnknownFields() {
        val unknown = byteArrayOf(0x4A, 1, 'x'.code.toByte()) // field 9, the string "x"
        val request = CheckUpdateConfigRequest(listOf(CheckUpdateConfigItem("a", 1), CheckUpdateConfigItem("b")),
                "p1", SystemCondition("m", 34), mapOf("k1" to "v1", "k2" to "v2"))
        // The unknown field is appended after the encoded message.
        val bytes = request.encode() + unknown
        val decoded = CheckUpdateConfigRequest.ADAPTER.decode(bytes)
        // toString leaves out unset fields; for example, item b shows no version.
        assertEquals("CheckUpdateConfigRequest{item_list=[CheckUpdateConfigItem{config_code=a, version=1}, " +
                "CheckUpdateConfigItem{config_code=b}], product_id=p1, system_condition=SystemCondition{model=m, " +
                "android_version=34}, custom_params={k1=v1, k2=v2}}", decoded.toString())
        // The unknown-field buffer keeps all three bytes: tag, length and payload.
        assertEquals(3, decoded.unknownFields().size)
        // Re-encoding writes the unknown field back, so the bytes match the input exactly.
        assertTrue(bytes.contentEquals(decoded.encode()))

        val response = CheckUpdateConfigResponse(0, listOf(UpdateConfigItem("a", 3, "http://h/a"), UpdateConfigItem("b")), "p1", 5)
        val decodedResponse = CheckUpdateConfigResponse.ADAPTER.decode(response.encode() + unknown)
        assertEquals("CheckUpdateConfigResponse{error_code=0, item_list=[UpdateConfigItem{config_code=a, version=3, " +
                "url=http://h/a}, UpdateConfigItem{config_code=b}], product_id=p1, product_max_version=5}", decodedResponse.toString())
        assertTrue((response.encode() + unknown).contentEquals(decodedResponse.encode()))
    }

    @Test
    fun proxyAnswersStoredEntitiesThroughQueryAndDefault() {
        val hosts = registry().create(Hosts::class.java)
        assertEquals(listOf("a.com", "b.com", "c.org"), hosts.all().first().map { it.host })
        assertEquals(Row("b.com", "ipv6", 2), hosts.byHost("b.com", Row("x")).first())
        assertEquals(Row("x"), hosts.byHost("none", Row("x")).first())
        // The exact strategy=ipv4 matches a.com and c.org, and the substring ".org" on host leaves
        // only c.org.
        assertEquals(listOf(Row("c.org", "ipv4", 3)), hosts.matching(mapOf("strategy" to "ipv4"), mapOf("host" to ".org")).first())
    }

    @Test
    fun syncSendsVersionsHeldAndReEmitsNewerConfigPastAFailedOne() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(CheckUpdateConfigResponse(0, listOf(UpdateConfigItem("gone", 1,
                    server.url("/gone").toString()), UpdateConfigItem("hosts", 2, server.url("/data").toString()))).encode())))
            server.enqueue(MockResponse().setResponseCode(404))
            server.enqueue(MockResponse().setBody("""[["d.com","ipv6",4]]"""))
            val registry = registry(server.url("/check").toString())
            val emitted = LinkedBlockingQueue<List<Row>>()
            // Subscribing emits the three stored rows at once, and the same subscription later
            // receives the synced rows.
            registry.create(Hosts::class.java).all().subscribe { emitted.add(it) }
            assertEquals(3, emitted.take().size)

            registry.sync()
            // The failed download does not stop the newer hosts data from being applied and
            // emitted.
            assertEquals(listOf(Row("d.com", "ipv6", 4)), emitted.poll(10, TimeUnit.SECONDS))
            val sent = CheckUpdateConfigRequest.ADAPTER.decode(server.takeRequest().body.readByteArray())
            assertEquals("p1", sent.productId)
            // Only configs held locally are sent, each at its held version, so "gone" is absent
            // and hosts goes at 1.
            assertEquals(listOf("hosts" to 1), sent.itemList.map { it.configCode to it.version })
            // A new registry over the same folder reads version 2, so the update was persisted.
            assertEquals(2, ConfigRegistry("p1", "", folder.root).trace("hosts").configVersion)
        }
    }

    @Test
    fun methodParamsRulesAndErrors() {
        val registry = registry()
        val rules = registry.create(Rules::class.java)
        // Passes when the call throws IllegalArgumentException whose message contains the given
        // text.
        fun fails(message: String, call: () -> Unit) =
                assertTrue(assertThrows(IllegalArgumentException::class.java) { call() }.message!!.contains(message))
        // Unregistered's method has no @Key and the interface was never registered.
        fails("Key method annotation is required") { registry.create(Unregistered::class.java).all() }
        fails("duplicate default") { rules.twoDefaults(Row(), Row()) }
        fails("at least one param with @Default") { rules.needsDefault("a.com") }
        fails("Multiple annotations") { rules.twoAnnotations("a.com") }
        fails("No annotation found") { rules.none("a.com") }
        fails("parameter type must be Map") { rules.notMap("a.com") }
        fails("keys must be of type String") { rules.intKeys(mapOf(1 to "a")) }
        // RawMapService is registered, but its Map parameter carries no type arguments.
        fails("Map must include generic types") { registry.create(RawMapService::class.java).raw(mapOf<Any, Any>()) }
    }

    @Test
    fun traceTypeTakesInterfaceTypeOrOneAndKeepsAnEarlierType() {
        val registry = registry()
        registry.create(Hosts::class.java).all()
        assertEquals(2, registry.trace("hosts").configType)
        val keyed = registry.create(Keyed::class.java)
        keyed.all()
        assertEquals(1, registry.trace("keyed").configType)
        keyed.hosts()
        assertEquals(2, registry.trace("hosts").configType)
    }
}
