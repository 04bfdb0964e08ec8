/*
 * Checks that HttpDnsRequestExecutor can send a request to a literal IP while presenting a
 * different Host header, using a MockWebServer bound to loopback on a free port. The server
 * answers once with a body and an X-Ttl header. The test then compares what the server recorded
 * with what the executor returned.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.net.NetRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetAddress

class HttpDnsRequestExecutorTest {

    @Test
    fun requestWithHostHeaderReachesTheIpSpeakingToTheDomain() {
        val loopback = InetAddress.getLoopbackAddress()
        val server = MockWebServer()
        server.start(loopback, 0)
        try {
            server.enqueue(MockResponse().setBody("1.2.3.4").addHeader("X-Ttl", "60"))
            val ip = loopback.hostAddress
            // The domain resolves nowhere: the call can only succeed by connecting to the ip.
            val request = NetRequest(
                "http://$ip:${server.port}/resolve", mapOf("Host" to "dns.example.test"), mapOf("dn" to "a b")
            )

            val response = HttpDnsRequestExecutor().doRequest(request)

            val recorded = server.takeRequest()
            assertEquals("dns.example.test", recorded.getHeader("Host"))
            // The query value "a b" is form-encoded on the way out, so the server sees it as "a+b"
            // after the path.
            assertEquals("/resolve?dn=a+b", recorded.path)
            assertEquals(200, response.code)
            assertEquals("60", response.headers["X-Ttl"])
            assertEquals("1.2.3.4", String(response.body()!!))
            // The extras entry under TARGET_IP holds the connected ip wrapped in double quotes,
            // not the bare address.
            assertEquals("\"$ip\"", response.extras[HttpDnsRequestExecutor.TARGET_IP])
        } finally {
            server.shutdown()
        }
    }
}
