/*
 * Each call's CallStat comes from callStart and is then filled by the hooks. The connection hooks
 * add protocols, DNS type, network, failed IPs and the latest error, and the headers hook adds the
 * response code. The end hooks and reportHttpDns each build one flat string map and pass it to
 * send. send drops the map once the day's quota is spent; otherwise it counts it and uploads it.
 * The rate helper's stored daily count is the state that every sent event shares.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.network.NetworkType
import com.heytap.nearx.tap.describe
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.io.IOException

/**
 * Turns the statistics of calls into events and uploads them through the 2.0 track SDK, falling
 * back to the 1.0 statistics SDK, within the rate helper's limit.
 */
class HttpStatHelper(
    context: Context,
    private val logger: Logger,
    private val statRateHelper: StatRateHelper = StatRateHelper(context)
) {
    /**
     * Falls back to the given context only when applicationContext is null; the V1 upload uses
     * this one.
     */
    private val context: Context = context.applicationContext ?: context

    fun getLogger(): Logger = logger

    fun getContext(): Context = context

    fun getStatRateHelper(): StatRateHelper = statRateHelper

    /** What the stat library calls to hand an event's values to the statistics SDK. */
    fun getStatisticSdkCaller(): (Map<String, String>, String) -> Unit = ::upload

    /** Sends an event through the 2.0 SDK, or the 1.0 SDK when 2.0 is missing. */
    fun upload(map: Map<String, String>, eventId: String) {
        // upload applies no quota, so events handed in through getStatisticSdkCaller are not
        // counted; V1 runs only when the V2 call returns false.
        if (!StatisticV2.statistic(logger, map, eventId)) {
            StatisticV1.statistic(context, logger, map, eventId)
        }
    }

    /**
     * The quota is checked before counting and the count is written before uploading, so an upload
     * is counted even if neither SDK takes it. With the limit at 1000, a count of 999 lets one
     * event through and stores 1000; the next send finds 1000 not below 1000 and returns.
     */
    private fun send(map: Map<String, String>, eventId: String) {
        if (!statRateHelper.canUpload()) return
        statRateHelper.save()
        upload(map, eventId)
    }

    fun callStart(host: String, path: String, networkType: NetworkType?): CallStat? = CallStat(host, path, networkType)

    /**
     * protocols is a linked set, so a protocol tried again is kept once, in first-try order.
     */
    fun connAcquire(stat: CallStat, ip: String, dnsType: DnsType, network: NetworkType?) {
        stat.commonStat.protocols.add(stat.commonStat.protocol)
        stat.commonStat.dnsType = dnsType
        stat.commonStat.networkType = network
    }

    /**
     * failedIps is a list, so an IP failing twice appears twice; error keeps only the latest
     * description.
     */
    fun connFailed(stat: CallStat, ip: String, dnsType: DnsType, ioe: IOException) {
        stat.commonStat.protocols.add(stat.commonStat.protocol)
        stat.commonStat.dnsType = dnsType
        stat.commonStat.failedIps.add(ip)
        stat.commonStat.error = describe(ioe)
    }

    fun callResponseHeadersEnd(stat: CallStat, responseCode: Int) {
        stat.commonStat.responseCode = responseCode
    }

    fun callException(stat: CallStat, ioe: IOException) {
        stat.commonStat.error = describe(ioe)
        // The QUIC message keeps every exception, each followed by ';', as in "e1;e2;".
        stat.quicStat.quicErrorMessage.append(ioe.toString()).append(';')
    }

    /** Uploads the call's phase times once: a failure after the headers ended it is the body's. */
    fun callEnd(stat: CallStat, success: Boolean) {
        if (stat.bodyException) return
        val http = stat.httpStat
        // Each list joins its per-attempt values in order: DNS times 12 and 0 give "12,0", and an
        // empty list gives "".
        send(common(stat, success) + mapOf(
            "dns_times" to http.dnsTimes.joinToString(","),
            "connect_times" to http.connectTimes.joinToString(","),
            "tls_times" to http.tlsTimes.joinToString(","),
            "request_times" to http.requestTimes.joinToString(","),
            "response_header_times" to http.responseHeaderTimes.joinToString(","),
            "extra_times" to http.extraTimes.joinToString(",")
        ), EVENT_HTTP)
    }

    fun callHttpBody(stat: CallStat, success: Boolean) {
        // Unlike callEnd, this sends whatever bodyException holds.
        send(common(stat, success) + ("body_time" to stat.httpStat.bodyTime.toString()), EVENT_HTTP_BODY)
    }

    fun callQuicEnd(stat: CallStat, success: Boolean) {
        val quic = stat.quicStat
        send(common(stat, success) + mapOf(
            "quic_domain" to quic.quicDomain,
            "quic_dns_time" to quic.quicDnsTime.toString(),
            "quic_connect_time" to quic.quicConnectTime.toString(),
            "quic_header_time" to quic.quicHeaderTime.toString(),
            "quic_rtt" to quic.quicRtt.toString(),
            "quic_error" to quic.quicErrorMessage.toString()
        ), EVENT_QUIC)
    }

    fun callQuicBody(stat: CallStat, success: Boolean) {
        send(common(stat, success) + mapOf(
            "quic_body_time" to stat.quicStat.quicBodyTime.toString(),
            "quic_error" to stat.quicStat.quicErrorMessage.toString()
        ), EVENT_QUIC_BODY)
    }

    /** Reports one request to the HTTP DNS server: its outcome, and whom it was for. */
    fun reportHttpDns(
        success: Boolean, host: String, ip: String, region: String, deviceId: String, appId: String, msg: String
    ) {
        // Built without common(), so this event carries just these seven fields, still under the
        // same quota.
        send(mapOf(
            "success" to "$success", "host" to host, "ip" to ip, "region" to region,
            "device_id" to deviceId, "app_id" to appId, "msg" to msg
        ), EVENT_HTTP_DNS)
    }

    /**
     * A null networkType becomes "null", and a call that never reached callResponseHeadersEnd
     * keeps responseCode 0, giving "0".
     */
    private fun common(stat: CallStat, success: Boolean): Map<String, String> = stat.commonStat.run {
        mapOf(
            "host" to host, "path" to path, "network_type" to "$networkType", "target_ip" to targetIp,
            "protocol" to protocol, "protocols" to protocols.joinToString(","), "dns_type" to "$dnsType",
            "failed_ips" to failedIps.joinToString(","), "response_code" to "$responseCode",
            "error" to error, "success" to "$success"
        )
    }

    companion object {
        /** The app id the statistics SDKs know this library by. */
        const val APP_CODE = 20214
        /**
         * callEnd sends 10007, callHttpBody 10008, callQuicEnd 10009, callQuicBody 10010 and
         * reportHttpDns 10011.
         */
        const val EVENT_HTTP = "10007"
        const val EVENT_HTTP_BODY = "10008"
        const val EVENT_QUIC = "10009"
        const val EVENT_QUIC_BODY = "10010"
        const val EVENT_HTTP_DNS = "10011"
    }
}
