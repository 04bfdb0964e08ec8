/*
 * Exercises the server-host list manager against a MockWebServer. A lookup with nothing usable
 * stored returns null and queues a background fetch, and running that fetch parses the body,
 * stores the list and serves it. Every manager comes from manager(), whose executor only appends
 * to tasks, so no fetch runs until runTasks() drains the queue on the test thread; this lets each
 * test count scheduled fetches before any of them happens. Fetched entries go into the shared
 * DatabaseHelper and the expiry into shared preferences, so a second manager sees what the first
 * stored. setUp must start the server before manager() asks it for a URL.
 */
package com.heytap.httpdns.serverHost

import android.content.Context
import com.heytap.common.Logger
import com.heytap.httpdns.DatabaseHelper
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsConfig
import com.heytap.httpdns.env.Environment
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.track.NearxTrackHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServerHostManagerTest {

    /**
     * Key under which entries and the expiry are stored and looked up.
     */
    private val host = "api.example.com"
    private val server = MockWebServer()
    /**
     * Work handed to the device resource's executor is only queued here, so a test decides when,
     * and on which thread, a background fetch runs.
     */
    private val tasks = ArrayList<Runnable>()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Created per test in setUp, since it needs the Robolectric application, and closed in
     * tearDown.
     */
    private lateinit var db: DatabaseHelper

    @Before
    fun setUp() {
        server.start()
        // The constructed instance is not kept.
        HeyCenter(context, Logger())
        db = DatabaseHelper(context)
    }

    @After
    fun tearDown() {
        server.shutdown()
        db.close()
    }

    /**
     * Each call builds a fresh manager over the same server URL and database. The tests expect the
     * httpdns_debug_port header to set every port when debug is off, and the ports to follow the
     * scheme (443 and 80) when debug is on.
     */
    private fun manager(debug: Boolean = false) = ServerHostManager(
        Environment("CN", debug, server.url("/").toString()), DnsConfig("app-1"),
        DeviceResource(context, Logger(), Executor { tasks.add(it) }), db, HttpStatHelper(context, Logger())
    )

    /**
     * Drains in FIFO order, and tasks queued while draining run too, because the loop re-checks
     * the list.
     */
    private fun runTasks() {
        while (tasks.isNotEmpty()) tasks.removeAt(0).run()
    }

    /**
     * Absolute expiry in epoch milliseconds, stored under a key that ends with the host; 0 means
     * nothing is stored.
     */
    private fun storedExpiry(): Long =
        context.getSharedPreferences("httpdns_server_host", 0).getLong("server_host.expired_at$host", 0)

    /**
     * Writes one entry straight to the database, so a test can start from a chosen state without a
     * fetch; expiredAt is an absolute time in milliseconds.
     */
    private fun store(serverHost: String, expiredAt: Long) =
        db.updateServerHostList(host, "", listOf(ServerHostInfo(host, "").apply {
            this.host = serverHost
            scheme = "http"
            port = 80
            this.expiredAt = expiredAt
        }))

    @Test
    fun fetchesInTheBackgroundThenServesWhatItStored() {
        // Each line is host, TTL in seconds and scheme flag, and the lines end in both CRLF and
        // LF.
        server.enqueue(MockResponse().setBody("dns1.example.com,600,1\r\ndns2.example.com,300,0\n")
            .addHeader("httpdns_debug_port", "8443"))
        val manager = manager()

        // With nothing stored the lookup answers at once and queues exactly one fetch instead of
        // blocking.
        assertNull(manager.getServerHosts(host))
        assertEquals(1, tasks.size)
        val start = System.currentTimeMillis()
        runTasks()

        // Blocks until the fetch's request has reached the server.
        val recorded = server.takeRequest()
        assertEquals("/v1/server_host?region=CN", recorded.path)
        assertEquals(context.packageName, recorded.getHeader("Package-Name"))
        val hosts = manager.getServerHosts(host)!!
        assertEquals(listOf("dns1.example.com", "dns2.example.com"), hosts.map { it.host })
        // Flag 1 gives https and 0 gives http.
        assertEquals(listOf("https", "http"), hosts.map { it.scheme })
        assertEquals(listOf(8443, 8443), hosts.map { it.port })
        assertTrue(tasks.isEmpty())
        // The earliest TTL (300 s) is the stored expiry; the database holds the entries too.
        assertTrue(storedExpiry() in start + 300_000..System.currentTimeMillis() + 300_000)
        assertEquals(2, db.queryServerHostList(host)!!.size)
        // A second manager that never fetched reads both entries back from the shared database.
        assertEquals(2, manager().getServerHosts(host)!!.size)
    }

    @Test
    fun dashHostGivesNullAndExpiredEntriesAreServedWhileRefreshing() {
        // A stored "-" host with a future expiry yields null and no fetch is queued.
        store("-", System.currentTimeMillis() + 60_000)
        assertNull(manager().getServerHosts(host))
        assertTrue(tasks.isEmpty())

        // An entry that is already past its expiry is still returned, while one refresh is queued.
        store("old.example.com", System.currentTimeMillis() - 1)
        assertEquals(listOf("old.example.com"), manager().getServerHosts(host)!!.map { it.host })
        assertEquals(1, tasks.size)
    }

    @Test
    fun schemeOneIsHttpsAndBadLinesAreDropped() {
        // The test expects only h1 and h2 to survive, dropping lines with TTL 0, a non-numeric
        // TTL, only two fields or an empty host; scheme 2 is kept and read as http.
        server.enqueue(MockResponse().setBody("h1,60,1\nh2,60,2\nzero,0,1\nword,x,1\nshort,60\n,60,1")
            .addHeader("httpdns_debug_port", "8443"))
        val manager = manager(debug = true)
        manager.getServerHosts(host)
        runTasks()

        val hosts = manager.getServerHosts(host)!!
        // Debug is on, so the header port is not used: https gets 443 and http gets 80.
        assertEquals(listOf("h1" to 443, "h2" to 80), hosts.map { it.host to it.port })
        assertEquals(listOf("https", "http"), hosts.map { it.scheme })
    }

    @Test
    fun noFetchBeforeTheStoredExpiry() {
        // The only line has TTL 0, so nothing is parsed.
        server.enqueue(MockResponse().setBody("zero,0,1\n"))
        val manager = manager()
        manager.getServerHosts(host)
        runTasks()

        // Nothing parsed, yet the five-minute expiry holds the next fetch back.
        assertNull(manager.getServerHosts(host))
        assertTrue(tasks.isEmpty())
        // Only the first fetch reached the server.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun noSecondFetchWhileOneRuns() {
        // The server holds its answer until the second refresh has run.
        val answer = CountDownLatch(1)
        // Holds the first fetch in flight until countDown; the 30-second cap keeps a wrong result
        // from hanging the test.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                answer.await(30, TimeUnit.SECONDS)
                return MockResponse().setBody("h1,60,1")
            }
        }
        val manager = manager()
        manager.getServerHosts(host)
        manager.getServerHosts(host)
        // Two lookups with nothing stored queue two fetch tasks, so any guard against overlapping
        // fetches has to act inside the tasks themselves.
        assertEquals(2, tasks.size)

        // takeRequest waits until the first task's request has arrived, so that fetch is surely in
        // flight when the second task runs on this thread.
        val first = Thread(tasks[0]).apply { start() }
        server.takeRequest(30, TimeUnit.SECONDS)
        tasks[1].run()
        answer.countDown()
        first.join()
        // The second task returned without sending a request.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun emptyBodyLeavesTheExpiryAndFailureIsReported() {
        // Answers are used in order: the empty body goes to the first fetch and the 500 to the
        // second.
        server.enqueue(MockResponse().setBody(""))
        server.enqueue(MockResponse().setResponseCode(500))
        val manager = manager()
        manager.getServerHosts(host)
        runTasks()

        // An empty body stores no expiry, so the next lookup is still null and queues another
        // fetch.
        assertEquals(0L, storedExpiry())
        assertNull(manager.getServerHosts(host))
        assertEquals(1, tasks.size)
        // Lets the failure report reach the track SDK, and the finally block restores the flag
        // even when a task throws.
        NearxTrackHelper.hasInit = true
        try {
            runTasks()
        } finally {
            NearxTrackHelper.hasInit = false
        }

        // The failed fetch is expected to show up as an HTTP DNS track event with success=false.
        assertTrue(ShadowLog.getLogsForTag("TrackEvent").any {
            it.msg.contains("event=${HttpStatHelper.EVENT_HTTP_DNS}") && it.msg.contains("success=false")
        })
        assertEquals(0L, storedExpiry())
        assertNull(manager.getServerHosts(host))
    }
}
