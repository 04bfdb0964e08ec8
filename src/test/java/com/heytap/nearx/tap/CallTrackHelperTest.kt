/*
 * Tests the call tracker, which collects one call's connection timing, race legs and retries and
 * uploads a single summary event through the stat helper. uploads() turns the lines Robolectric's
 * ShadowLog captured under "TrackEvent" back into maps of values, and decoded() undoes the URL
 * encoding of list and JSON values. setUp sets NearxTrackHelper.hasInit so that uploads reach the
 * log. Each test calls the helper's callbacks in the order a real call would fire them, with
 * SystemClock.sleep(20) between connectStart and connectEnd; Robolectric's clock advances by
 * exactly that amount, which is where every expected 20 comes from.
 */
package com.heytap.nearx.tap

import android.os.SystemClock
import com.heytap.common.Logger
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Headers
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.StatRateHelper
import com.heytap.nearx.track.NearxTrackHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder

/** Uploads that reached the track SDK, each as its map of values. */
fun uploads(eventId: String): List<Map<String, String>> = ShadowLog.getLogsForTag("TrackEvent")
    .map { it.msg }.filter { it.contains(" event=$eventId ") }
    .map { msg -> msg.substringAfter("{").removeSuffix("}").split(", ").associate { it.substringBefore("=") to it.substringAfter("=") } }

/**
 * The call is only a key for the tracker and is never executed.
 */
fun newCall(): Call = OkHttpClient().newCall(Request.Builder().url("https://example.com/a/b").build())

/**
 * Response with no body.
 */
fun response(call: Call, code: Int) = Response(call.request(), code, Headers.Builder().build(), null)

fun decoded(value: String?): String = URLDecoder.decode(value, "UTF-8")

val address = InetSocketAddress("127.0.0.1", 443)

@RunWith(RobolectricTestRunner::class)
class CallTrackHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        NearxTrackHelper.hasInit = true
        HeyCenter(context, Logger())
    }

    // limit is the daily upload cap passed to StatRateHelper.
    private fun helper(limit: Int = 100) = CallTrackHelper(HttpStatHelper(context, Logger(), StatRateHelper(context, limit)))

    // One connection attempt. With fail it ends in streamFailed right after connectStart, so it
    // has no connectEnd and no response.
    private fun stream(helper: CallTrackHelper, call: Call, fail: Boolean = false) {
        helper.newStream(call)
        helper.connectStart(call, address, null); SystemClock.sleep(20)
        if (fail) return helper.streamFailed(call, IOException("reset"))
        helper.connectEnd(call, address, null, Protocol.HTTP_2)
        helper.responseHeadersEnd(call, response(call, 200))
    }

    @Test
    fun reportsOneEventOnceTheCallAndBothRaceLegsEnd() {
        val helper = helper()
        val call = newCall()
        helper.callStart(call)
        helper.newStream(call)
        helper.raceStart(call)
        helper.raceQuicStart(call, 1000)
        helper.raceTcpStart(call)
        helper.connectStart(call, address, null); SystemClock.sleep(20)
        helper.connectEnd(call, address, null, Protocol.HTTP_2)
        helper.raceTcpResult(call, true, null, Protocol.HTTP_2)
        helper.callEnd(call)
        assertTrue(uploads("10012").isEmpty())

        // The last pending leg reports, so exactly one event is uploaded.
        helper.raceQuicResult(call, false, IOException("quic refused"))
        val event = uploads("10012").single()
        assertEquals("true", event["call_success"])
        assertEquals("20", event["connect_time"])
        assertEquals("[20]", decoded(event["connect_time_list"]))
        assertEquals("true", event["is_race"])
        assertEquals(context.packageName, event["package_name"])
        // A call that succeeds without a retry carries no retry_extra.
        assertFalse(event.containsKey("retry_extra"))
        // The race details sit in the first connection entry of conn_extra, and include the
        // winning protocol and the QUIC leg's error message.
        val race = JSONArray(decoded(event["conn_extra"])).getJSONObject(0)
            .getJSONArray("connects").getJSONObject(0).getJSONObject("race")
        assertEquals("HTTP_2", race.getString("protocol"))
        assertEquals("quic refused", race.getJSONObject("quic").getString("quic_ex_message"))
    }

    @Test
    fun retryExtraGoesWithARetryOnSuccessAndWithEveryFailure() {
        val retried = helper()
        val call = newCall()
        retried.callStart(call)
        stream(retried, call, fail = true)
        stream(retried, call)
        retried.callEnd(call)
        val event = uploads("10012").single()
        assertEquals("1", event["retry_count"])
        assertEquals("[20, 20]", decoded(event["connect_time_list"]))
        val attempts = JSONArray(decoded(event["retry_extra"]))
        assertEquals(2, attempts.length())
        assertEquals("socket_connect", attempts.getJSONObject(0).getString("state"))
        assertFalse(attempts.getJSONObject(0).getBoolean("success"))

        val failed = helper()
        val failedCall = newCall()
        failed.callStart(failedCall)
        stream(failed, failedCall, fail = true)
        failed.callFailed(failedCall, IOException("reset"))
        // Index 1, because the retried call's event was uploaded first in this test.
        val failure = uploads("10012")[1]
        assertEquals("false", failure["call_success"])
        // The response code of a failed call is whatever errorCode gives for an IOException.
        assertEquals(errorCode(IOException()), failure["response_code"])
        // A failed call carries retry_extra even when no retry happened, here with its single
        // attempt.
        assertEquals(1, JSONArray(decoded(failure["retry_extra"])).length())
    }

    @Test
    fun aFollowUpStreamsConnectIsTimedFromItsOwnStart() {
        val helper = helper()
        val call = newCall()
        helper.callStart(call)
        stream(helper, call)
        stream(helper, call)
        helper.callEnd(call)
        // Both times are 20 rather than 20 and then 40, so the second stream's connect time is
        // measured from its own connectStart.
        assertEquals("[20, 20]", decoded(uploads("10012").single()["connect_time_list"]))
    }

    @Test
    fun rateHelperRefusesBeyondItsDailyLimit() {
        // Two helpers, each with a cap of 1, upload two calls.
        repeat(2) {
            val helper = helper(limit = 1)
            val call = newCall()
            helper.callStart(call)
            stream(helper, call)
            helper.callEnd(call)
        }
        // Only one upload gets through, and a new StatRateHelper also refuses, so the count is
        // kept outside any one instance.
        assertEquals(1, uploads("10012").size)
        assertFalse(StatRateHelper(context, 1).canUpload())
    }
}
