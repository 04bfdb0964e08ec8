// Stand-in for the client fork's Call: one request run through okhttp.
package com.heytap.nearx.okhttp3

import java.io.IOException
import java.net.InetAddress

class Call internal constructor(private val client: OkHttpClient, private val request: Request) {

    fun request(): Request = request

    @Throws(IOException::class)
    fun execute(): Response {
        var http = client.delegate
        var url = request.url.delegate
        val domain = request.domain
        val ip = request.ip
        if (!domain.isNullOrEmpty() && !ip.isNullOrEmpty()) {
            // Speak to the domain (URL host, Host header, TLS name) while connecting to the ip.
            url = url.newBuilder().host(domain).build()
            http = http.newBuilder().dns(object : okhttp3.Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname == domain) InetAddress.getAllByName(ip).toList() else okhttp3.Dns.SYSTEM.lookup(hostname)
            }).build()
        }
        val okRequest = okhttp3.Request.Builder().url(url).headers(request.headers().delegate).build()
        val response = http.newCall(okRequest).execute()
        return Response(request, response.code, Headers(response.headers), ResponseBody(response.body!!))
    }
}
