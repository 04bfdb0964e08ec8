/*
 * Runs a NetRequest synchronously through OkHttp and turns the result into a NetResponse. The
 * query params are appended to the url and the headers are copied. The body is read fully before
 * returning, so the NetResponse lambdas only hand back buffered values. The target IP is stored in
 * the request's extras, which the response then carries.
 */
package com.heytap.nearx.tap

import com.heytap.common.api.NetworkClient
import com.heytap.common.url.UrlBuilder
import com.heytap.common.util.asJsonString
import com.heytap.nearx.net.NetRequest
import com.heytap.nearx.net.NetResponse
import com.heytap.nearx.okhttp3.HttpUrl
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request

class HttpDnsRequestExecutor : NetworkClient {

    /**
     * Built from HttpClientSupplier on the first request, then reused.
     */
    private val client: OkHttpClient by lazy(HttpClientSupplier)

    override fun doRequest(request: NetRequest): NetResponse {
        val host = request.headers["Host"]
        var ip: String? = null
        // With a Host header set, the url's own host is passed as ip and the header as domain;
        // without one, both stay null.
        if (!host.isNullOrEmpty()) {
            val url = HttpUrl.parse(request.url)
            ip = url?.host()
        }
        val newRequest = Request.Builder().url(
            UrlBuilder(request.url).addParams(
                request.params
            ).build()
        )
            .headers(request.headers.toHeaders())
            .domain(host)
            .ip(ip)
            .build()
        val response = client.newCall(newRequest).execute()
        val headers = response.headers()
        val body = response.body
        // bytes() consumes the body, so it is read once here and captured by the lambdas below.
        val bytes = body?.bytes()
        val contentLength = body?.contentLength()
        val targetIp = NetworkReporter.getTargetIp(newRequest)
        // Written into the caller's extras map, which is the same map the returned NetResponse
        // carries.
        request.extras[TARGET_IP] = targetIp.asJsonString()
        return NetResponse(
            response.code,
            "",
            headers.toMap(),
            { bytes },
            { contentLength },
            request.extras
        )
    }

    companion object {
        const val TARGET_IP = "targetIp"
    }
}
