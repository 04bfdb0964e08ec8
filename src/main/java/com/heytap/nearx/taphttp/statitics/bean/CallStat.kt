package com.heytap.nearx.taphttp.statitics.bean

import com.heytap.common.bean.DnsType
import com.heytap.common.network.NetworkType

/**
 * One call's statistics, filled by HttpStatEventListener and uploaded by HttpStatHelper.
 */
class CallStat(host: String, path: String, networkType: NetworkType?) {
    val commonStat = CommonStat(host, path, networkType)
    val httpStat = HttpStat()
    val quicStat = QuicStat()

    /** Set once the response headers have ended the call: a later failure belongs to the body. */
    var bodyException = false
}

class CommonStat(val host: String, val path: String, var networkType: NetworkType?) {
    var targetIp = ""
    var protocol = ""
    /** Each protocol tried, once. */
    val protocols = linkedSetOf<String>()
    var dnsType = DnsType.LOCAL
    var responseCode = 0
    val failedIps = mutableListOf<String>()
    var error = ""
}

/** Per attempt, index-aligned lists of phase times, and the body time. */
class HttpStat {
    val dnsTimes = mutableListOf<Long>()
    val connectTimes = mutableListOf<Long>()
    val tlsTimes = mutableListOf<Long>()
    val requestTimes = mutableListOf<Long>()
    val responseHeaderTimes = mutableListOf<Long>()
    /** ExtraTime text ("dns-connect-tls") of each acquired or failed connection. */
    val extraTimes = mutableListOf<String>()
    var bodyTime = 0L
}

class QuicStat {
    var quicStartTime = 0L
    var quicDomain = ""
    var quicDnsTime = 0L
    var quicConnectTime = 0L
    var quicHeaderTime = 0L
    var quicBodyTime = 0L
    var quicRtt = 0L
    val quicErrorMessage = StringBuilder()
}
