/*
 * Drives the multiple native interstitial ad through each game-engine host activity and checks the
 * callbacks each engine's bridge receives, read back from Robolectric's ShadowLog. Cocos hosts
 * take static calls with ids joined by underscores; Egret hosts take dash-separated strings
 * through mNativeAndroid.scriptCall; Unity hosts take instance calls with an id array.
 * RewardVideoAd.setNoFill makes chosen ids fail, so that the next id or the failure path runs. The
 * last test starts all three hosts against the WdStubServer and checks how needLogin and the
 * sign-in decide the union init.
 */
package com.dalvilix.wd.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.dalvilix.utils.SharedPrefsUtils;
import com.dalvilix.wd.listener.WInterstitialListener;
import com.dalvilix.wd.oppo.platform.CWD4Oppo;
import com.dalvilix.wd.oppo.platform.EWD4Oppo;
import com.dalvilix.wd.oppo.platform.UWD4Oppo;
import com.dalvilix.wd.oppo.platform.WD4Oppo;
import com.dalvilix.wd.server.WdStubServer;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.nearme.gamecenter.GameCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HostsTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logs(String tag) {
        // Runs queued main-looper work first, so callbacks posted by earlier calls are logged
        // before the messages are read.
        idle();
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The wrapper's server stand-in on a free port, with the setting pointed at it. */
    public static WdStubServer startServer() throws Exception {
        WdStubServer server = WdStubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's package-manager shadow lets the test write the app's manifest meta-data,
        // setting wd_server_url to this server's base URL.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("wd_server_url", server.getBaseUrl());
        return server;
    }

    static long shows() {
        // Counts the show requests that reached the InterstitialAd log, each a message starting
        // with showAd.
        return logs("InterstitialAd").stream().filter(msg -> msg.startsWith("showAd")).count();
    }

    private static String event(int position, String event) {
        // The expected payload for one callback of this ad type at a position, with an empty
        // message.
        return WD.callBackMessage(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, event, position, "");
    }

    private static String cocos(int position, String name) {
        // The same payload wrapped in WD.onCallBack(...), as the Cocos bridge logs it.
        return "WD.onCallBack(" + event(position, name) + ")";
    }

    @Test
    public void cocosHostStaticCalls() {
        Robolectric.buildActivity(CWD4Oppo.class).setup();
        // c1 gets no fill, so the ad becomes ready from c2.
        RewardVideoAd.setNoFill("c1", true);
        CWD4Oppo.initMultipleNativeInterstitialAd("c1_c2", "open", 61, -1);
        idle();
        assertFalse(CWD4Oppo.isMultipleNativeInterstitialAdHide(61));
        CWD4Oppo.showMultipleNativeInterstitialAd(61);
        idle();
        CWD4Oppo.closeNativeInterstitialAd(61);
        // A second onAdReady follows the close, because the ad loads again for the next show.
        assertEquals(List.of(cocos(61, "onAdReady"), cocos(61, "onAdShow"), cocos(61, "onAdClose"), cocos(61, "onAdReady")),
                logs("Cocos2dxJavascriptJavaBridge"));
    }

    @Test
    public void secondShowSkippedUntilCloseOrFailure() {
        Robolectric.buildActivity(CWD4Oppo.class).setup();
        CWD4Oppo.initMultipleNativeInterstitialAd("s1_s2", "open", 62, -1);
        idle();
        CWD4Oppo.showMultipleNativeInterstitialAd(62);
        idle();
        // Sent while the first show is still open, so the show count below stays at 1.
        CWD4Oppo.showMultipleNativeInterstitialAd(62);
        assertEquals(1, shows());
        CWD4Oppo.closeNativeInterstitialAd(62);
        idle();
        CWD4Oppo.showMultipleNativeInterstitialAd(62);
        assertEquals(2, shows());
        // a failure while one shows clears the flag too: the next show reaches the wrapper
        RewardVideoAd.setNoFill("n1", true);
        RewardVideoAd.setNoFill("n2", true);
        CWD4Oppo.initMultipleNativeInterstitialAd("n1_n2", "open", 62, -1);
        idle();
        CWD4Oppo.showMultipleNativeInterstitialAd(62);
        List<String> script = logs("Cocos2dxJavascriptJavaBridge");
        // With both ids unfilled, the show after the re-init ends in an onAdFailed callback
        // carrying "ad not loaded".
        assertEquals("WD.onCallBack(" + WD.callBackMessage(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdFailed", 62, "ad not loaded") + ")",
                script.get(script.size() - 1));
    }

    @Test
    public void cocosIdsWithoutUnderscoreRefused() {
        Robolectric.buildActivity(CWD4Oppo.class).setup();
        // A single id without an underscore is refused before any load: nothing is logged and the
        // position reports hidden.
        CWD4Oppo.initMultipleNativeInterstitialAd("c3", "open", 63, -1);
        assertEquals(List.of(), logs("InterstitialAd"));
        assertTrue(CWD4Oppo.isMultipleNativeInterstitialAdHide(63));
    }

    @Test
    public void egretHostExternalInterfaces() {
        EWD4Oppo host = Robolectric.buildActivity(EWD4Oppo.class).setup().get();
        // Egret's parameter joins the ids, the open id and the position with dashes: e1_e2, open
        // and 71.
        host.mNativeAndroid.scriptCall("initMultipleNativeInterstitialAd", "e1_e2-open-71");
        idle();
        host.mNativeAndroid.scriptCall("isMultipleNativeInterstitialAdHide", "71");
        host.mNativeAndroid.scriptCall("showMultipleNativeInterstitialAd", "71");
        idle();
        host.mNativeAndroid.scriptCall("closeNativeInterstitialAd", "71");
        // The hide query answers through the hideMultipleNativeInterstitialAdBtn line, which falls
        // between onAdReady and onAdShow.
        assertEquals(List.of("onCallBack " + event(71, "onAdReady"), "hideMultipleNativeInterstitialAdBtn false",
                "onCallBack " + event(71, "onAdShow"), "onCallBack " + event(71, "onAdClose"),
                "onCallBack " + event(71, "onAdReady")), logs("EgretNativeAndroid"));
    }

    @Test
    public void egretMalformedInputRefused() {
        EWD4Oppo host = Robolectric.buildActivity(EWD4Oppo.class).setup().get();
        // In turn: no position, an open id that contains dashes, an empty position, one id without
        // an underscore, and underscores with empty ids.
        for (String param : new String[]{"e1_e2-open", "e1_e2-op-en-72", "e1_e2-open-", "e3-open-72", "__-open-72"}) {
            host.mNativeAndroid.scriptCall("initMultipleNativeInterstitialAd", param);
        }
        host.mNativeAndroid.scriptCall("showMultipleNativeInterstitialAd", "");
        host.mNativeAndroid.scriptCall("isMultipleNativeInterstitialAdHide", "");
        host.mNativeAndroid.scriptCall("closeNativeInterstitialAd", "");
        assertEquals(List.of(), logs("InterstitialAd"));
        assertEquals(List.of(), logs("EgretNativeAndroid"));
    }

    @Test
    public void unityHostInstanceMethodsWithDailyLimit() {
        UWD4Oppo host = Robolectric.buildActivity(UWD4Oppo.class).setup().get();
        // The last argument, 1, allows a single show: after the close the ad reloads (onAdReady)
        // yet still reports hidden.
        host.initMultipleNativeInterstitialAd(new String[]{"u1"}, "open", 81, 1);
        idle();
        assertFalse(host.isMultipleNativeInterstitialAdHide(81));
        host.showMultipleNativeInterstitialAd(81);
        idle();
        host.closeNativeInterstitialAd(81);
        idle();
        assertTrue(host.isMultipleNativeInterstitialAdHide(81));
        // Unity callbacks are logged under UnityPlayer as "WD.onCallBack " followed by the
        // payload.
        assertEquals(List.of(event(81, "onAdReady"), event(81, "onAdShow"), event(81, "onAdClose"), event(81, "onAdReady")).stream()
                .map(msg -> "WD.onCallBack " + msg).collect(Collectors.toList()), logs("UnityPlayer"));
    }

    @Test
    public void staticPassThroughsAndDestroy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        WInterstitialListener listener = new WInterstitialListener() {
            public void onAdReady(int position) { events.add("ready"); }
            public void onAdShow(int position) { events.add("show"); }
            public void onAdClick(int position) { events.add("click"); }
            public void onAdClose(int position) { events.add("close"); }
            public void onAdFailed(int position, String msg) { events.add("failed:" + position + ":" + msg); }
        };
        // Calls WD4Oppo directly with a plain activity and a listener, with no engine host
        // involved.
        WD4Oppo.initMultipleNativeInterstitialAd(activity, new String[]{"w1", "w2"}, "open", 91, -1, listener);
        idle();
        WD4Oppo.showMultipleNativeInterstitialAd(91);
        idle();
        WD4Oppo.closeNativeInterstitialAd(91);
        idle();
        WD4Oppo.onMultipleNativeInterstitialAdDestroy(activity);
        assertTrue(WD4Oppo.isMultipleNativeInterstitialAdHide(91));
        RewardVideoAd.setNoFill("x1", true);
        RewardVideoAd.setNoFill("x2", true);
        WD4Oppo.initMultipleNativeInterstitialAd(activity, new String[]{"x1", "x2"}, "open", 92, -1, listener);
        idle();
        // The init after destroy still reaches the listener: both ids fail, and a single failure
        // carries position 92 and the message for the last id, x2.
        assertEquals(List.of("ready", "show", "close", "ready", "failed:92:1,no fill for x2"), events);
    }

    @Test
    public void hostStartsGateTheUnionInitAndReportPlay5() throws Exception {
        WdStubServer server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        // needLogin is false for the Cocos and Egret starts and true for the Unity start, which
        // comes after the account signs in.
        SharedPrefsUtils.put(app, "needLogin", false);
        Robolectric.buildActivity(CWD4Oppo.class).setup();
        Robolectric.buildActivity(EWD4Oppo.class).setup();
        SharedPrefsUtils.put(app, "needLogin", true);
        GameCenterService.signIn("player");
        Robolectric.buildActivity(UWD4Oppo.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Waits up to 1200 times 25 ms, which is 30 seconds, for both the Cocos and the Unity
        // report to log isSuc:true.
        for (int i = 0; i < 1200 && !(logs("CWD4Oppo").contains("isSuc:true") && logs("UWD4Oppo").contains("isSuc:true")); i++) {
            Thread.sleep(25);
        }
        server.stop();
        GameCenterService.reset();
        // Each host logs the needLogin value it saw, followed by the report's result.
        assertEquals(List.of("needLoginByIp:false", "isSuc:true"), logs("CWD4Oppo"));
        assertEquals(List.of("needLoginByIp:true", "isSuc:true"), logs("UWD4Oppo"));
        // Egret's start inits regardless, before the sign-in; Unity's after it
        assertEquals(List.of("initUnion---init and login", "initUnion---login failed, code:1010, msg:not signed in",
                "initUnion---init and login", "initUnion---login success:{\"bizCode\":10004,\"appKey\":\"your-app-key\",\"account\":\"player\"}"), logs("WD"));
    }
}
