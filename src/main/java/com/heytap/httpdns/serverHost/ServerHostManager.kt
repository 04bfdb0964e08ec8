/*
 * Resolves the server-host list for a requested host, serving it from a memory-and-database cache
 * and refreshing it from a remote endpoint in the background. getServerHosts loads cached entries,
 * and filterHostInfos keeps those matching the host and the device carrier, preferring unexpired
 * entries over expired ones. When the data is stale or missing, scheduleRefresh checks a per-host
 * expiry stored in SharedPreferences and hands refreshServerHosts to the executor.
 * fetchServerHosts then sends the request, parses each body line through parseServerHostInfo, and
 * writes the result to the memory cache, the database and the stored expiry. requestingHosts is
 * shared across threads and lets only one fetch per host run at a time.
 */
package com.heytap.httpdns.serverHost

import android.content.SharedPreferences
import com.heytap.common.HeyUnionCache
import com.heytap.common.Logger
import com.heytap.common.iinterface.IDevice
import com.heytap.common.iinterface.IPackageInfo
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.common.model.HostResult
import com.heytap.common.util.Clock
import com.heytap.common.util.DefaultValueUtil
import com.heytap.httpdns.DatabaseHelper
import com.heytap.httpdns.env.DeviceResource
import com.heytap.httpdns.env.DnsConfig
import com.heytap.httpdns.env.Environment
import com.heytap.httpdns.env.ServerHostStore
import com.heytap.nearx.net.Request
import com.heytap.nearx.net.Response
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds per-host refresh state: the in-flight host set, the SharedPreferences expiry keys and the
 * lazily built union cache.
 */
class ServerHostManager(
    private val environment: Environment, private val dnsConfig: DnsConfig,
    private val deviceResource: DeviceResource,
    private val databaseHelper: DatabaseHelper,
    private val statHelper: HttpStatHelper?
) {

    companion object {
        private const val TAG = "DnsServerHost.Manager"
        private const val SP_SERVER_HOST_EXPIRED_AT = "server_host.expired_at"
        /**
         * Provisional expiry in milliseconds (5 minutes), written as soon as a non-empty body
         * arrives.
         */
        private const val DNS_CACHE_TIME = 300000L
        private const val HTTPS = "https"
        private const val HTTP = "http"
        /**
         * Milliseconds, used for all three request timeouts; it sits in the companion, so every
         * instance shares it.
         */
        private var requestTimeout = 3000
    }

    /**
     * Hosts with a fetch in progress, so repeated cache misses do not start parallel requests for
     * the same host.
     */
    private val requestingHosts = CopyOnWriteArraySet<String>()
    private val spConfig: SharedPreferences by lazy { deviceResource.sharedPreferences() }
    private val logger: Logger by lazy { deviceResource.logger() }
    private val deviceInfo: IDevice by lazy { deviceResource.deviceInfo() }
    /**
     * Renames the generated getter so it does not clash on the JVM with the public
     * getCacheLoader().
     */
    @get:JvmName("cacheLoaderLazy") private val cacheLoader: HeyUnionCache<ServerHostInfo> by lazy { HeyUnionCache.create<ServerHostInfo>() }

    /**
     * Get the ip list corresponding to host
     */
    fun getServerHosts(host: String?): List<ServerHostInfo>? {
        // No cache lookup and no refresh for a null or empty host.
        if (host.isNullOrEmpty()) {
            return null
        }
        // Get server info list from the cache, loading it from DB when missing
        val cacheResult = filterHostInfos(
            host, DefaultValueUtil.orDefault(deviceInfo.carrierName()),
            cacheLoader.withSource {
                // A null database result becomes an empty list; the mutable copy lets
                // filterHostInfos drop invalid entries from it.
                databaseHelper.queryServerHostList(host) ?: emptyList()
            }.forKey(host).load().toMutableList()
        )

        cacheResult.data()?.takeIf { it.isNotEmpty() }?.let {
            cacheResult.data()?.map { it.host }
                ?.filterNotNull()?.let { ServerHostStore.hosts.addAll(it) }
            cacheResult.data()?.filter { it.scheme != HTTPS }
                ?.map { it.presetHost.replace("http://", "") }
                ?.let { ServerHostStore.hosts.addAll(it) }
        }
        logger.debug(TAG, "get ip list $host from cache:${cacheResult.data()},$cacheResult")

        // Data present and not expired
        if (!cacheResult.isExpired() && !cacheResult.data().isNullOrEmpty()) {
            cacheResult.data()?.forEach { preHost ->
                if (preHost.host == "-") {
                    return null
                }
            }
            return cacheResult.data()
        }

        // No data or data expired: regular schedule refresh server host
        scheduleRefresh(host)

        // no cached data
        if (cacheResult.data() == null) {
            return null
        }

        // cache host empty
        if (cacheResult.data().isNullOrEmpty()) {
            return null
        }

        // Expired entries are still returned as a stale answer while the background refresh runs,
        // unless one of them is "-".
        if (cacheResult.isExpired()) {
            cacheResult.data()?.let {
                // reject results containing a "-" host
                it.forEach { preHost ->
                    if (preHost.host == "-") {
                        return null
                    }
                }
            }
        }

        return cacheResult.data()
    }

    private fun refreshServerHosts(host: String, carrier: String?) {
        // skip if a request for this host is already running
        if (requestingHosts.contains(host)) {
            return
        }
        requestingHosts.add(host)
        // The finally block clears the host even when the fetch throws, otherwise no later refresh
        // for it could start.
        try {
            fetchServerHosts(host, carrier)
        } finally {
            requestingHosts.remove(host)
        }
    }

    /**
     * Refresh the server hosts in the background once the stored expiry has passed
     */
    private fun scheduleRefresh(host: String) {
        // The key is the constant prefix plus the host; a missing key reads as 0, so a host never
        // fetched is always refreshed.
        val configExpiredAt = spConfig.getLong(SP_SERVER_HOST_EXPIRED_AT + host, 0)
        if (configExpiredAt < Clock.now()) {
            // Update IP list in the back end
            val carrier = deviceInfo.carrierName()
            deviceResource.executor().execute {
                refreshServerHosts(host, carrier)
            }
        }
    }

    /**
     * HttpDNS statistics reporting
     */
    private fun reportFailure(host: String, ip: String, msg: String) {
        // Nothing is reported when statHelper is null; the same holds for reportSuccess.
        statHelper?.reportHttpDns(
            false, host, ip, environment.region(),
            deviceResource.deviceInfo().deviceId(), dnsConfig.appId(), msg
        )
    }

    private fun reportSuccess(host: String, ip: String, msg: String) {
        statHelper?.reportHttpDns(
            true, host, ip, environment.region(),
            deviceResource.deviceInfo().deviceId(), dnsConfig.appId(), msg
        )
    }


    /**
     * Pull the server host information, construct the cache and store it
     */
    private fun fetchServerHosts(host: String, carrier: String?): List<ServerHostInfo>? {
        // The region goes into the query string; the requested host itself is not part of the URL
        // and only affects the forceHttps header.
        val url =
            "${ServerConstants.Host.urlOf(environment)}${ServerConstants.Path.serverHostPath()}?region=${environment.region()}"
        val request = Request.Builder().url(url)
        request.timeout(requestTimeout, requestTimeout, requestTimeout)
        request.addHeader("Connection", "Close")
        request.addHeader(
            ServerConstants.Header.key(),
            ServerConstants.Header.value()
        )
        request.addHeader(
            "Package-Name",
            HeyCenter.getService(IPackageInfo::class.java)!!.packageName()
        )
        if (host.startsWith("https:", true)) {
            // Force https
            request.addHeader("forceHttps", "1")
        }

        logger.debug(TAG, "request host server. url:$url ,header:${request.headers()}")
        var port: Int? = null
        // Make a request
        val networkResult = try {
            val response = request.build().sendRequest()
            // A missing or non-numeric debug-port header leaves port null, so parsed entries keep
            // their scheme default.
            port = response.headers()["httpdns_debug_port"]?.toIntOrNull() ?: port
            ServerHostResponse.parse(
                TAG, url, response,
                true, environment, logger
            )
        } catch (e: Exception) {
            // Any exception turns into a failed response carrying the exception text, so the
            // failure report below still runs.
            logger.error("DnsServerHost.Client", "request server ip failed", e)
            ServerHostResponse(
                false,
                null,
                e.toString()
            )
        }

        // Handle the response
        if (networkResult.success()) {
            // Report statistics
            reportSuccess(ServerConstants.Path.serverHostPath(), "", DefaultValueUtil.orDefault(networkResult.message()))

            val body = networkResult.body()
            if (body.isNullOrEmpty()) {
                logger.info(
                    TAG,
                    "updateServerHostThread success but body empty. msg:${DefaultValueUtil.orDefault(networkResult.message())}"
                )

            } else {
                // Written before parsing, so even a body with no valid lines holds off the next
                // refresh: at now = 1,000,000 the key becomes 1,300,000.
                spConfig.edit().putLong(
                    SP_SERVER_HOST_EXPIRED_AT + host,
                    Clock.now() + DNS_CACHE_TIME
                ).apply()
                val list = ArrayList<ServerHostInfo>()
                var finalExpiredAt = Long.MAX_VALUE
                // Splits on LF or CRLF; each line is parsed on its own and invalid lines are
                // skipped.
                Regex("\\r?\\n").split(body, 0)
                    .forEach {
                        val hostInfo =
                            parseServerHostInfo(host, DefaultValueUtil.orDefault(carrier), it)
                        if (hostInfo?.isValid() == true) {
                            // If not debug mode, use the port from the response header
                            if (!environment.isDebug() && null != port) {
                                hostInfo.port = DefaultValueUtil.orDefault(port)
                            }
                            list.add(hostInfo)

                            // Find the recent expired time
                            if (finalExpiredAt > hostInfo.expiredAt) {
                                finalExpiredAt = hostInfo.expiredAt
                            }
                        }
                    }
                if (list.isNotEmpty()) {
                    // Refresh the local cache
                    getCacheLoader().memoryCache().put(host, list)
                    databaseHelper.updateServerHostList(host, carrier, list)

                    // Take the earliest expiry among all stored server hosts
                    databaseHelper.queryAllServerHostList()
                        ?.forEach {
                            if (it.expiredAt < finalExpiredAt) {
                                finalExpiredAt = it.expiredAt
                            }
                        }
                    if (finalExpiredAt != Long.MAX_VALUE) {
                        spConfig.edit().putLong(
                            SP_SERVER_HOST_EXPIRED_AT + host,
                            finalExpiredAt
                        ).apply()
                    }
                    return list
                }
            }
        } else {
            // Report statistics
            reportFailure(ServerConstants.Path.serverHostPath(), "", DefaultValueUtil.orDefault(networkResult.message()))
            logger.warn(TAG, "updateServerHostThread failed. msg:${DefaultValueUtil.orDefault(networkResult.message())}")
        }

        // Null covers failure, an empty body and a body with no valid lines; refreshServerHosts
        // ignores the return value.
        return null
    }

    /**
     * Parse the returned information into server host info
     */
    private fun parseServerHostInfo(
        host: String, carrier: String, hostInfoStr: String
    ): ServerHostInfo? {
        // Each line has the form host,ttl,scheme, for example "h1,60,1".
        if (hostInfoStr.isEmpty()) {
            return null
        }
        // Format: host,ttl,scheme
        val params =
            Regex(",").split(
                hostInfoStr,
                0
            ).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Trailing empty fields were dropped, so "h1,60," has only two fields and is rejected.
        if (params.size < 3) {
            return null
        }
        try {
            val serverHost =
                ServerHostInfo(host, carrier)
            serverHost.host = params[0]
            // A zero or negative ttl rejects the line; a non-numeric ttl or scheme throws and is
            // caught, also giving null.
            if (params[1].toInt() <= 0) {
                return null
            }
            // The ttl is in seconds: "h1,60,1" expires 60,000 ms from now, with scheme https and
            // port 443.
            serverHost.expiredAt = params[1].toInt() * 1000L + Clock.now()
            // A scheme of 1 means https; any other number means http with port 80.
            serverHost.scheme = if (params[2].toInt() == 1) HTTPS else HTTP
            serverHost.port = if (HTTPS == serverHost.scheme) 443 else 80
            serverHost.weight = 1
            return serverHost
        } catch (t: Throwable) {
            // malformed entry
        }
        return null
    }

    /**
     * Splits matching entries into invalid, expired and valid; the result carries the valid ones,
     * or else the expired ones marked as expired.
     */
    private fun filterHostInfos(
        host: String,
        localISP: String?,
        list: MutableList<ServerHostInfo>?
    ): HostResult<ServerHostInfo> {
        val result = HostResult<ServerHostInfo>()
        // An empty or null list gives a result with no data put into it.
        if (list.isNullOrEmpty()) {
            return result
        }

        // Whether to expire
        var expired = false
        val validList = ArrayList<ServerHostInfo>()
        val expiredList = ArrayList<ServerHostInfo>()
        val invalidList = ArrayList<ServerHostInfo>()
        list.forEach { serverHostInfo ->
            // only entries matching the host and the local ISP
            if (serverHostInfo.isMatched(host, localISP)) {
                if (!serverHostInfo.isValid()) {
                    invalidList.add(serverHostInfo)
                } else if (serverHostInfo.isExpired()) {
                    expiredList.add(serverHostInfo)
                } else {
                    validList.add(serverHostInfo)
                }
            }
        }
        // Removes invalid entries from the passed list, which in getServerHosts is the copy and
        // not the cache itself.
        invalidList.forEach { list.remove(it) }

        if (validList.isNotEmpty()) {
            // Only use the not expired entries
            expired = false
            result.putData(validList)
        } else {
            // Only use expired data if there is no valid data
            expired = true
            result.putData(expiredList)
        }
        result.putExpired(expired)
        return result
    }

    /**
     * Public access to the union cache, which fetchServerHosts also writes through.
     */
    fun getCacheLoader(): HeyUnionCache<ServerHostInfo> {
        return cacheLoader
    }

    @Throws(IOException::class)
    fun Request.sendRequest(): Response {
        // Looks up the IRequestHandler service on each call; if none is registered, the cast
        // throws.
        return (HeyCenter.getService(IRequestHandler::class.java) as IRequestHandler).doRequest(this)
    }

}
