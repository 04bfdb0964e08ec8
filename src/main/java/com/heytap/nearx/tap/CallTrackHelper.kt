/*
 * Gathers timing, failure and device statistics for a single HTTP call from its lifecycle
 * callbacks and sends them as one stat event. Each start callback stores an uptime timestamp and
 * sets currentState. The matching end callback turns that timestamp into a cost, keeps the latest
 * value and appends it to a list, so retries show up in the lists. newStream, connectStart and
 * raceStart create the per-stream, per-route and race records that later callbacks fill in.
 * pendingFlags holds back reportMetrics until the call and any started QUIC and TCP race legs have
 * all finished.
 */
package com.heytap.nearx.tap

import android.os.Build
import android.os.SystemClock

import com.heytap.common.Logger
import com.heytap.common.util.UrlUtils
import com.heytap.common.iinterface.IApkInfo
import com.heytap.common.manager.DeviceInfo
import com.heytap.nearx.stat.event.StatEvent
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatRateHelper

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Holds mutable state for one call only. Because the costs, lists and pendingFlags are never
 * reset, an instance is meant to follow a single call from callStart to callEnd or callFailed.
 */
class CallTrackHelper(private val statHelper: HttpStatHelper) {

    private var tlsVersion: String? = null
    /**
     * Counts every finished connect attempt in the call, successful or failed, across all streams.
     */
    private var totalConnCount: Int = 0
    /**
     * Counts failed connects across the whole call, unlike failedConnectCount, which newStream
     * resets for each stream.
     */
    private var totalFailedIpCount: Int = 0
    private val logger: Logger = statHelper.getLogger()
    /**
     * Built lazily, so the provider first runs when callStart reads the carrier.
     */
    private val deviceInfo: DeviceInfo? by lazy { DeviceInfoProvider(statHelper).invoke() }
    private val apkInfo: IApkInfo? by lazy { ApkInfoProvider.invoke() }
    private val tag = "CallTrackHelper"
    /**
     * Set by newStream; attempt costs in streamFailed, callFailed and callEnd are measured from
     * it.
     */
    private var streamStartTime: Long = 0
    /**
     * Failed routes within the current stream; connectEnd and connectFailed turn it into the
     * attempt's connectIndex.
     */
    private var failedConnectCount: Int = 0

    private val statEvent = StatEvent.create(statHelper.getContext(), statHelper.getStatisticSdkCaller(), logger)
    private var carrier = ""
    /**
     * One record per newStream, reported as conn_extra; the last one is currentStreamRecord.
     */
    private val streamRecords: MutableList<StreamRecord> = mutableListOf()
    private var currentStreamRecord: StreamRecord? = null
    private var currentConnectRecord: ConnectRecord? = null
    private var raceRecord: RaceRecord? = null

    /**
     * One Attempt per newStream; the last one gets the cost and the failure or success details.
     */
    private val attempts = mutableListOf<Attempt>()
    private var currentAttempt: Attempt? = null
    /**
     * Becomes true once raceStart runs and stays true for the rest of the call.
     */
    private var isRace = false
    private var raceStartTime: Long = 0
    private var statRateHelper: StatRateHelper = statHelper.getStatRateHelper()

    /**
     * Bit mask of unfinished parts: 1 is the call itself, 2 the QUIC race leg and 4 the TCP race
     * leg. Start callbacks set bits and result callbacks toggle them off with xor; the report is
     * sent when it reaches 0. Example: 1, raceQuicStart gives 3, raceTcpStart gives 7,
     * raceQuicResult gives 5, callEnd gives 4, raceTcpResult gives 0 and reports.
     */
    private var pendingFlags = 1

    /**
     * Returns null when there is no handshake or no TLS version, and reportMetrics then puts a
     * null tls_version.
     */
    fun getTlsVersionName(handshake: Handshake?): String? {
        return handshake?.tlsVersion()?.javaName()
    }

    //--------------------------cost start---------------------//
    private var dnsStartTime = 0L
    private var dnsCost = 0L

    private var connectStartTime = 0L
    /**
     * Names the stage the call is in; streamFailed and connectFailed copy it so a failure records
     * where it happened.
     */
    private var currentState: String = CallStage.UNKNWON.label()
    private var connectCost = 0L

    //每次请求实际建立链接时间开销列表,包括多次重试
    private var connectTimeList = mutableListOf<Long>()

    private var tcpConnectStartTime: Long = 0//单次请求启动时间
    private var callStartTime = 0L
    //请求重试次数
    private var retryCount = -1
    private var writeHeaderStartTime = 0L
    private var writeBodyStartTime = 0L
    private var readHeaderStartTime = 0L
    private var readBodyStartTime = 0L
    private var tlsStartTime = 0L
    private var writeHeaderCost = 0L
    private var writeBodyCost = 0L
    private var readHeaderCost = 0L
    private var readBodyCost = 0L
    private var requestCost = 0L
    private var tlsCost = 0L
    private var writeHeaderTimeList = mutableListOf<Long>()
    private var writeBodyTimeList = mutableListOf<Long>()
    private var readHeaderTimeList = mutableListOf<Long>()
    private var readBodyTimeList = mutableListOf<Long>()
    private var requestTimeList = mutableListOf<Long>()
    private var tlsTimeList = mutableListOf<Long>()

    //--------------------------cost end ----------------------//
    private var destIp = ""
    private var protocol = ""
    /**
     * Writes every cost, list and record into statEvent and reports it, but does nothing when the
     * rate helper refuses the upload. Lists go out as their toString text passed through encode.
     */
    private fun reportMetrics() {
        if (!statRateHelper.canUpload()) {
            return
        }
        statEvent.put("dns_time", dnsCost.toString())
            .put("connect_time", connectCost.toString())
            .put(
                "connect_time_list", connectTimeList.toString()?.let { encode(it) }
            ).put("tls_time", tlsCost.toString())
            .put(
                "tls_time_list", tlsTimeList.toString()?.let { encode(it) }
            )
            .put("write_header_time", writeHeaderCost.toString())
            .put(
                "write_header_time_list",
                writeHeaderTimeList.toString()?.let { encode(it) }
            )
            .put("write_body_time", writeBodyCost.toString())
            .put(
                "write_body_time_list",
                writeBodyTimeList.toString()?.let { encode(it) }
            )
            .put("request_time", requestCost.toString())
            .put(
                "request_time_list", requestTimeList.toString()?.let { encode(it) }
            )

            .put("read_header_time", readHeaderCost.toString())
            .put(
                "read_header_time_list", readHeaderTimeList.toString()
            ?.let { encode(it) })
            .put("read_body_time", readBodyCost.toString())
            .put(
                "read_body_time_list",
                readBodyTimeList.toString()?.let { encode(it) })
            .put("dest_ip", destIp)
            .put("protocol", protocol)
            .put("conn_extra", streamRecords.toString()?.let { encode(it) })
            .put("is_race", isRace.toString())
            .put("total_failed_ip_count", totalFailedIpCount.toString())
            .put("total_conn_count", totalConnCount.toString())
            .put("retry_count", retryCount.toString())
            .put("is_reuse", currentStreamRecord?.isReuse.toString())
            .put("tls_version", tlsVersion)
        // Records the upload with the rate helper before the event is sent, so the next canUpload
        // check counts this report.
        statRateHelper.save()
        statEvent.report(HttpStatHelper.APP_CODE, "10000", "10012")

    }

    /**
     * Marks the start time for call_time and puts the request, app and device fields that do not
     * change over the call.
     */
    fun callStart(call: Call) {
        logger.log(tag, "callStart:${call.request().url()}")
        callStartTime = SystemClock.uptimeMillis()
        // Read once here and copied into each StreamRecord by newStream; a missing deviceInfo
        // gives the text null.
        carrier = "${deviceInfo?.getCarrier()}"
        statEvent.put("method", call.request()?.method())//1
            .put("sdk_version", "3.12.12.222")//2
            .put("path", call.request()?.url()?.encodedPath()?.let { UrlUtils.sanitize(it) })//3
            .put("package_name", apkInfo?.getPackageName())//4
            .put("os_version", Build.VERSION.RELEASE)//5
            .put("model", Build.MODEL)//6
            .put("network_type", deviceInfo?.getNetworkType())//7
            .put("network_connected", "${deviceInfo?.isConnected()}")//8
            .put("carrier", carrier)//9
            .put("domain", call.request().url().host())//10
    }

    /**
     * Sets bit 2 so the report waits for raceQuicResult.
     */
    fun raceQuicStart(call: Call, connectTimeout: Int) {

        logger.log(tag, "raceQuicStart  ${call.request().url()}connectTimeout: $connectTimeout")
        pendingFlags = pendingFlags or 2
    }


    /**
     * Pairs with requestBodyStart; the last body write cost and the byte count overwrite earlier
     * values, while the list keeps every write.
     */
    fun requestBodyEnd(call: Call, bytesWritten: Long) {
        logger.log(tag, "requestBodyEnd ${call.request().url()}")
        writeBodyCost = SystemClock.uptimeMillis() - writeBodyStartTime
        writeBodyTimeList.add(writeBodyCost)
        statEvent.put("request_body_size", "$bytesWritten")
    }

    /**
     * Records the address and protocol of the connection actually used, which can be a pooled one
     * that had no connectStart.
     */
    fun connectionAcquired(call: Call, connection: Connection) {
        logger.log(tag, "connectionAcquired ${call.request().url()}")
        // Calling toString on a nullable value gives the text null when the route or address is
        // missing.
        destIp = connection.route()?.socketAddress()?.address?.hostAddress.toString()
        protocol = connection.protocol().toString()
        if(connection is QuicConnection){
            val quicRtt = connection.getRtt().toString()
            statEvent.put("rtt_cost",quicRtt)
            logger.log(tag, "quicRtt= $quicRtt" )
        }
        // Marks the current stream as connected and copies the address into both the stream and
        // attempt records.
        currentStreamRecord?.let {
            it.destIp = destIp
            it.isConnected = true
        }
        currentAttempt?.let {
            it.destIp = destIp
        }
    }


    /**
     * Pairs with secureConnectStart to measure the handshake and keeps the negotiated TLS version
     * of the last handshake.
     */
    fun secureConnectEnd(call: Call, handshake: Handshake?) {
        logger.log(tag, "secureConnectEnd ${call.request().url()}")
        tlsCost = SystemClock.uptimeMillis() - tlsStartTime
        tlsTimeList.add(tlsCost)
        tlsVersion = getTlsVersionName(handshake)
    }

    fun requestHeadersEnd(call: Call, request: Request) {
        logger.log(tag, "requestHeadersEnd ${call.request().url()}")
        writeHeaderCost = SystemClock.uptimeMillis() - writeHeaderStartTime
        writeHeaderTimeList.add(writeHeaderCost)
    }

    /**
     * Pairs with responseHeadersStart. X-IP-Source falls back to an empty string when the header
     * is absent.
     */
    fun responseHeadersEnd(call: Call, response: Response) {
        logger.log(tag, "responseHeadersEnd ${call.request().url()}")
        readHeaderCost = SystemClock.uptimeMillis() - readHeaderStartTime
        readHeaderTimeList.add(readHeaderCost)
        var ipSource = response.header("X-IP-Source", "")
        statEvent.put("response_code", "${response.code()}")
        statEvent.put("X-IP-Source", ipSource)
    }

    /**
     * Closes out the current stream after a failure. Connect cost and the exception are written to
     * the stream record only if the failure happened in the socket or TLS stage.
     */
    fun streamFailed(call: Call, exception: Exception) {
        logger.log(tag, "streamFailed ${call.request().url()}${",start recover judge:" + describe(exception)}")
        // Example: a TLS handshake that throws leaves currentState at the TLS stage, so the
        // partial connect time is measured from connectStartTime.
        if (CallStage.SOKCET_CONNECT.label() == currentState || CallStage.TLS_CONNECT.label() == currentState) {
            connectCost = SystemClock.uptimeMillis() - connectStartTime
            connectTimeList.add(connectCost)
            currentStreamRecord?.let {
                it.connectCost = connectCost
                it.isConnected = false
                it.exName = exception.javaClass.name
                it.exMessage = exception.message
                it.exCauseName = exception.cause?.javaClass?.name
                it.exCauseMessage = exception.cause?.message
                it.failedConnectCount = failedConnectCount
            }
        }
        // Clears the connect start so the next connectStart begins a fresh connect span instead of
        // extending this one.
        connectStartTime = 0
        // Works on the newest Attempt, which belongs to the stream that just failed.
        attempts.lastOrNull()?.let {
            it.cost = SystemClock.uptimeMillis() - streamStartTime
            it.exName = exception.javaClass.name
            it.exMessage = exception.message
            it.exCauseName = exception.cause?.javaClass?.name
            it.exCauseMessage = exception.cause?.message
            it.success = false
            it.state = currentState
        }
    }

    /**
     * Starts the DNS timer; only the latest lookup's cost is kept, with no list.
     */
    fun dnsStart(call: Call, domainName: String) {
        logger.log(tag, "dnsStart ${call.request().url()}")
        dnsStartTime = SystemClock.uptimeMillis()
        currentState = CallStage.NDS.label()
    }

    fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        logger.log(tag, "dnsEnd ${call.request().url()}")
        dnsCost = SystemClock.uptimeMillis() - dnsStartTime
    }



    /**
     * Marks the call as failed, stores the exception and its code, and clears bit 1 so the report
     * can go out.
     */
    fun callFailed(call: Call, ioe: Throwable) {
        logger.log(tag, "callFailed ${call.request().url()}${" ex " + describe(ioe)}")
        attempts.lastOrNull()?.let {
            it.cost = SystemClock.uptimeMillis() - streamStartTime
            // retry_extra is written whenever any attempt exists, even with no retries, unlike
            // callEnd.
            statEvent.put("retry_extra", attempts.toString()?.let { it -> encode(it) }) }
        val cost = SystemClock.uptimeMillis() - callStartTime
        statEvent.put("call_exception", ioe.toString())
            .put("response_code", errorCode(ioe))
            .put("call_success", "false")
            .put("call_time", cost.toString())

        // Without the race bits, 1 xor 1 is 0 and the report is sent at once.
        pendingFlags = pendingFlags xor 1
        if (pendingFlags == 0) {
            reportMetrics()
        }
    }

    /**
     * Begins one route attempt: it records the address, starts the per-route timer and adds a
     * ConnectRecord under the current stream.
     */
    fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy?) {
        logger.log(tag, "connectStart ${call.request().url()}")
        destIp = inetSocketAddress.address.hostAddress
        tcpConnectStartTime = SystemClock.uptimeMillis()
        // The start time is kept from the first connectStart of a stream until connectEnd or
        // streamFailed resets it to 0. connectCost therefore covers every route tried in that
        // connect. For example, a first route starting at 100 ms fails, a second starts at 250 and
        // ends at 300: connectCost is 200 while that connect record's cost is 50.
        connectStartTime = if (connectStartTime == 0L) {
            tcpConnectStartTime
        } else {
            connectStartTime
        }
        // A stream that reaches connectStart opened a new connection, so isReuse set by newStream
        // is cleared.
        currentStreamRecord?.let {
            it.destIp = destIp
            it.isReuse = false
            val connectRecord = ConnectRecord()
            // During a race every route record shares the same RaceRecord, which the race result
            // callbacks fill in.
            if (isRace) {
                connectRecord.raceRecord = raceRecord
            }
            it.connects.add(connectRecord)
            currentConnectRecord = connectRecord
        }
        currentAttempt?.let {
            it.destIp = destIp
        }
        currentState = CallStage.SOKCET_CONNECT.label()

    }

    /**
     * Ends the connect span begun at the first connectStart. connectCost covers all routes tried,
     * while the ConnectRecord cost covers only the last route.
     */
    fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy?, protocol: Protocol?) {
        logger.log(tag, "connectEnd ${call.request().url()}")
        this.protocol = "${protocol}"
        connectCost = SystemClock.uptimeMillis() - connectStartTime
        connectTimeList.add(connectCost)
        connectStartTime = 0
        // Counts successes together with failures, so total_conn_count is the number of routes
        // tried.
        totalConnCount++
        currentStreamRecord?.let {
            it.connectCost = connectCost
            it.isConnected = true
            it.failedConnectCount = failedConnectCount
        }
        currentAttempt?.let {
            // 1-based index of the route that worked: two failed routes and then a success give 3.
            it.connectIndex = failedConnectCount + 1
        }
        // Uses tcpConnectStartTime, which each connectStart overwrites, so only the last route's
        // time is counted.
        currentConnectRecord?.cost = SystemClock.uptimeMillis() - tcpConnectStartTime
    }

    /**
     * Records a failed route. connectStartTime is kept, so a later connectEnd includes the time
     * spent on this route.
     */
    fun connectFailed(
        call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy?, protocol: Protocol?, ioe: IOException
    ) {
        logger.log(tag, "connectFailed ${call.request().url()}${" ex " + describe(ioe)}")
        protocol?.let { this.protocol = "$it" }
        // Counted per stream for connectIndex and also for the whole call in the totals below.
        failedConnectCount++
        totalFailedIpCount++
        totalConnCount++
        currentConnectRecord?.let {
            it.cost = SystemClock.uptimeMillis() - tcpConnectStartTime
            it.success = false
            it.exName = ioe.javaClass.name
            it.exMessage = ioe.message
            it.exCauseName = ioe.cause?.javaClass?.name
            it.exCauseMessage = ioe.cause?.message
            it.state = currentState
        }
        currentAttempt?.let {
            // After two failures the index is 2, the number of the route that just failed.
            it.connectIndex = failedConnectCount
        }
        currentStreamRecord?.let {
            it.isConnected = false
            it.failedConnectCount = failedConnectCount
        }
    }

    /**
     * Only logs; the request timings come from the header and body callbacks.
     */
    fun requestEnd(call: Call, success: Boolean) {
        logger.log(tag, "requestEnd ${call.request().url()}")
    }

    /**
     * Only logs; the response timings come from the header and body callbacks.
     */
    fun responseEnd(call: Call, success: Boolean, response: Response?) {
        logger.log(tag, "responseEnd ${call.request().url()}")
    }

    /**
     * Fills in the QUIC leg of the race record and clears bit 2. The QUIC record is replaced on
     * each call, and its cost is measured from raceStartTime.
     */
    fun raceQuicResult(call: Call, success: Boolean, e: Throwable?) {
        logger.log(tag, "raceQuicResult ${call.request().url()} success= $success   ex ${e?.let { describe(it) }}")
        raceRecord?.let {
            if (success) it.protocol = "quic"
            // A new record is made on success too, so quicCost is always set; the exception fields
            // stay unset when e is null.
            it.quicRecord=QuicCostRecord()
            it.quicRecord?.let {
                it.quicCost=SystemClock.uptimeMillis()-raceStartTime
            }

            if (e != null) {
                it.quicRecord?.exHappen=true
                it.quicRecord?.exName=e.javaClass.name
                it.quicRecord?.exMessage=e.message
                it.quicRecord?.exCauseName=e.cause?.javaClass?.name
                it.quicRecord?.exCauseMessage=e.cause?.message
            }

        }
        // The result toggles the bit set by raceQuicStart, so the report waits for both this and
        // the call's end.
        pendingFlags = pendingFlags xor 2
        if (pendingFlags == 0) {
            reportMetrics() }
    }

    /**
     * Fills in the TCP leg of the race record and clears bit 4, like raceQuicResult.
     */
    fun raceTcpResult(call: Call, success: Boolean, e: Throwable?, protocol: Protocol?) {
        logger.log(tag, "raceTcpResult ${call.request().url()} success= $success  protocol= ${protocol?.name?.let { UrlUtils.sanitize(it) }}   ex ${e?.let { describe(it) }}")
        raceRecord?.let {
            // On success the winning protocol name replaces whatever the QUIC result set, so the
            // later success decides the race protocol.
            if (success) it.protocol = protocol?.name?.let { UrlUtils.sanitize(it) }
            it.tcpRecord=TcpCostRecord()
            it.tcpRecord?.let {
                it.tcpCost=SystemClock.uptimeMillis()-raceStartTime
            }
            if (e != null) {
                it.tcpRecord?.exHappen=true
                it.tcpRecord?.tcpExName=e.javaClass.name
                it.tcpRecord?.tcpExMessage=e.message
                it.tcpRecord?.tcpExCauseName=e.cause?.javaClass?.name
                it.tcpRecord?.tcpExCauseMessage=e.cause?.message
            }
        }
        // Toggles the bit set by raceTcpStart.
        pendingFlags = pendingFlags xor 4
        if (pendingFlags == 0) {
            reportMetrics() }
    }

    /**
     * Starts a new attempt for the call: the first stream is attempt 0 and each further stream is
     * a retry.
     */
    fun newStream(call: Call) {
        logger.log(tag, "newSteam:${call.request().url()}")
        // retryCount starts at -1, so after three streams it is 2.
        retryCount++
        streamStartTime = SystemClock.uptimeMillis()
        // Reset for each stream so connectIndex counts routes within this attempt only.
        failedConnectCount = 0
        attempts.add(Attempt())
        currentAttempt = attempts[attempts.size - 1]
        val streamRecord = StreamRecord()
        streamRecord.carrier = carrier
        streamRecord.isRace = false
        // Assumed reused until connectStart shows a new connection was opened.
        streamRecord.isReuse = true
        streamRecords.add(streamRecord)
        currentStreamRecord = streamRecords[streamRecords.size - 1]
    }




    /**
     * Pairs with responseBodyStart; the byte count of the last read overwrites earlier ones.
     */
    fun responseBodyEnd(call: Call, bytesRead: Long) {
        logger.log(tag, "responseBodyEnd ${call.request().url()}")
        readBodyCost = SystemClock.uptimeMillis() - readBodyStartTime
        readBodyTimeList.add(readBodyCost)
        statEvent.put("response_body_size", "$bytesRead")
    }

    /**
     * Only logs; releasing a connection changes no statistics.
     */
    fun connectionReleased(call: Call, connection: Connection) {
        logger.log(tag, "connectionReleased ${call.request().url()}")
    }

    /**
     * Only logs; connect timing ends in connectEnd or connectFailed.
     */
    fun connectSocketEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy?) {
        logger.log(tag, "connectSocketEnd ${call.request().url()}")
    }

    /**
     * Sets the TLS stage so a failure here is still treated as a connect failure by streamFailed.
     */
    fun secureConnectStart(call: Call) {
        logger.log(tag, "secureConnectStart ${call.request().url()}")
        tlsStartTime = SystemClock.uptimeMillis()
        currentState = CallStage.TLS_CONNECT.label()
    }

    /**
     * Copies destIp into the attempt again, since a reused connection may have set it only through
     * connectionAcquired.
     */
    fun requestHeadersStart(call: Call) {
        logger.log(tag, "requestHeadersStart ${call.request().url()}")
        currentAttempt?.let {
            it.destIp = destIp
        }
        writeHeaderStartTime = SystemClock.uptimeMillis()
        currentState = CallStage.WRITE_HEADER.label()
    }

    /**
     * Starts the body write timer used by requestBodyEnd.
     */
    fun requestBodyStart(call: Call) {
        logger.log(tag, "requestBodyStart ${call.request().url()}")
        writeBodyStartTime = SystemClock.uptimeMillis()
        currentState = CallStage.WRITE_BODY.label()
    }

    //response 从read 到Header end
    fun responseHeadersStart(call: Call) {
        logger.log(tag, "responseHeadersStart ${call.request().url()}")
        // The same timestamp both starts the header read timer and ends requestCost.
        readHeaderStartTime = SystemClock.uptimeMillis()
        // Covers the whole time from starting to write headers to starting to read the response,
        // body write and server wait included: 100 and 340 give 240.
        requestCost = readHeaderStartTime - writeHeaderStartTime
        requestTimeList.add(requestCost)
        currentState = CallStage.READ_HEADER.label()
    }

    //response 从read body到 read body end  相等于接受数据时长
    fun responseBodyStart(call: Call) {
        logger.log(tag, "responseBodyStart ${call.request().url()}")
        // Starts the timer requestBodyEnd does not use; responseBodyEnd reads it.
        readBodyStartTime = SystemClock.uptimeMillis()
        currentState = CallStage.READ_BODY.label()
    }

    /**
     * Marks the call as successful and clears bit 1 so the report can go out.
     */
    fun callEnd(call: Call) {
        logger.log(tag, "callEnd ${call.request().url()}")
        attempts.lastOrNull()?.let {
            it.cost = SystemClock.uptimeMillis() - streamStartTime
            // retry_extra is sent only when there was at least one retry, that is, at least two
            // streams.
            if (retryCount > 0) statEvent.put(
                "retry_extra", attempts.toString()?.let { it -> encode(it) }
            )
        }
        val cost = SystemClock.uptimeMillis() - callStartTime
        statEvent.put("call_success", "true")
            .put("call_time", cost.toString())
        pendingFlags = pendingFlags xor 1
        if (pendingFlags == 0) {
            reportMetrics()
        }
    }

    /**
     * Creates the shared RaceRecord and the start time for both race legs; connectStart links
     * later route records to it.
     */
    fun raceStart(call: Call) {
        logger.log(tag, "raceStart ")
        raceStartTime = SystemClock.uptimeMillis()
        raceRecord = RaceRecord()
        currentStreamRecord?.let {
            it.isRace = true
        }
        // Calls made earlier for this stream keep the non-race state, since only later connects
        // see isRace.
        isRace = true
    }

    /**
     * Sets bit 4 so the report waits for raceTcpResult.
     */
    fun raceTcpStart(call: Call) {

        logger.log(tag, "raceTcpStart ${call.request().url()}")
        pendingFlags = pendingFlags or 4
    }

}
