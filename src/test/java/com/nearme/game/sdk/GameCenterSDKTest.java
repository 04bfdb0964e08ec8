/*
 * Robolectric tests that drive the GameCenterSDK instance against GameCenterService and check two
 * things: the sequence of answers the shared SinglePayCallback receives, and the requests the
 * service logged. Each logged request is a JSON string whose bizCode names the call and whose
 * param holds its argument. GameCenterService.reset() runs before each test, and six of the seven
 * tests call init first. The idle helper runs posted main-looper work so that callbacks land
 * before the assertions. The fields are per test instance, so answers, lastAnswer and pay start
 * fresh in each test.
 */
package com.nearme.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GRParams;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.component.PayResultReceiver;
import com.nearme.gamecenter.GameCenterService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameCenterSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final GameCenterSDK sdk = GameCenterSDK.getInstance();
    /**
     * Order id with amount 600. The carrier-pay report in singleGamePay is expected to show
     * amount:600, and onlinePayAndRenew later adds a renew price of 300 to this same object.
     */
    private final PayInfo pay = new PayInfo("order-1", 600);
    /**
     * Each callback call appends one entry: "ok", "fail <resultCode>" or "carrier
     * <bySelectSMSPay>". The list's order is therefore the order in which the SDK answered, and
     * the assertions compare against that order.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Holds the message of the most recent onSuccess only; loginThenSignInInfoAndFollowUps parses
     * it as JSON to read appKey.
     */
    private String lastAnswer;
    private final SinglePayCallback callback = new SinglePayCallback() {
        @Override
        public void onSuccess(String resultMsg) {
            answers.add("ok");
            lastAnswer = resultMsg;
        }

        @Override
        public void onFailure(String resultMsg, int resultCode) {
            answers.add("fail " + resultCode);
        }

        @Override
        public void onCallCarrierPay(PayInfo payInfo, boolean bySelectSMSPay) {
            answers.add("carrier " + bySelectSMSPay);
        }
    };

    @Before
    public void setUp() {
        GameCenterService.reset();
    }

    /**
     * Returns the live metadata Bundle of the app's package in the shadow package manager, not a
     * copy. A test can therefore remove app_key or set is_offline_game before calling init.
     */
    private Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /**
     * Runs only the main-looper work that is already due, without moving the clock. Tasks posted
     * with a delay, such as the 7009/7010 requests, stay pending until a test advances time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Filters the service log by bizCode and keeps each match's param in arrival order, with
     * optString giving "" when param is absent. For example, after doGetUserInfo, requests(7011)
     * holds the token/ssoid JSON.
     */
    private static List<String> requests(int bizCode) throws Exception {
        List<String> params = new ArrayList<>();
        for (String request : GameCenterService.received()) {
            JSONObject json = new JSONObject(request);
            if (json.getInt("bizCode") == bizCode) {
                params.add(json.optString("param"));
            }
        }
        return params;
    }

    /**
     * Builds a minimal activity entry that the shadow package manager can return when an intent is
     * resolved. The class name is simply packageName + ".Main".
     */
    private static ResolveInfo activity(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void initNeedsAppKey() {
        // Without app_key in the metadata, init is expected to throw instead of starting.
        metaData().remove("app_key");
        assertThrows(RuntimeException.class, () -> GameCenterSDK.init("secret", app));
    }

    @Test
    public void loginThenSignInInfoAndFollowUps() throws Exception {
        GameCenterSDK.init("secret", app);
        // This first login runs before sign-in, so it must fail with NOT_SIGNED_IN. That failure
        // is the first entry of answers.
        sdk.doLogin(app, callback);
        idle();
        GameCenterService.signIn("player");
        sdk.doLogin(app, callback);
        sdk.doGetUserInfo(new ReqUserInfoParam("token", "ssoid"), callback);
        sdk.doGetTokenAndSsoid(callback);
        sdk.doGetVerifiedInfo(callback);
        // One idle delivers all four answers. Their expected order matches the order of the calls.
        idle();
        assertEquals(Arrays.asList("fail " + GameCenterService.NOT_SIGNED_IN, "ok", "ok", "ok", "ok"), answers);
        assertEquals("your-app-key", new JSONObject(lastAnswer).getString("appKey"));
        // doGetUserInfo serialises its ReqUserInfoParam as {"token","ssoid"} under bizCode 7011.
        assertEquals("{\"token\":\"token\",\"ssoid\":\"ssoid\"}", requests(7011).get(0));
        // 7009 and 7010 are sent after a delay, not at once. Nothing is logged at idle time, and
        // exactly one of each appears once the clock moves 3 s.
        assertTrue(requests(7009).isEmpty());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, requests(7009).size());
        assertEquals(1, requests(7010).size());
    }

    @Test
    public void singleGamePay() throws Exception {
        GameCenterSDK.init("secret", app);
        // The service's default pay answer is expected to fail as UNPAID.
        sdk.doSinglePay(app, pay, callback);
        idle();
        // This answer code is expected to turn the pay into carrier pay with bySelectSMSPay true.
        GameCenterService.setPayAnswer(10501050);
        sdk.doSinglePay(app, pay, callback);
        idle();
        GameCenterService.setPayAnswer(GameCenterService.PAID);
        sdk.doSinglePay(app, pay, callback);
        idle();
        // With no active network, the fourth pay is expected to become carrier pay with false. No
        // idle follows, so that answer must arrive during the call itself.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sdk.doSinglePay(app, pay, callback);
        assertEquals(Arrays.asList("fail " + GameCenterService.UNPAID, "carrier true", "ok", "carrier false"), answers);
        // Only the three attempts made with a network reach the service as 7008. All four attempts
        // write a 7013 report, and the last one describes the carrier pay of amount 600.
        assertEquals(3, requests(7008).size());
        List<String> reports = requests(7013);
        assertEquals(4, reports.size());
        assertTrue(reports.get(3), reports.get(3).contains("amount:600 type:offlineGame carrier pay."));
        // Under the default metadata the game is treated as offline, so doPay is refused.
        // onlinePayAndRenew shows the reverse.
        assertThrows(RuntimeException.class, () -> sdk.doPay(app, pay, callback));
    }

    @Test
    public void onlinePayAndRenew() throws Exception {
        // Marks the game as online before init, which swaps the allowed pay entry point:
        // doSinglePay now throws.
        metaData().putBoolean("is_offline_game", false);
        GameCenterSDK.init("secret", app);
        assertThrows(RuntimeException.class, () -> sdk.doSinglePay(app, pay, callback));
        sdk.doPay(app, pay, callback);
        idle();
        GameCenterService.setPayAnswer(GameCenterService.PAID);
        sdk.doPay(app, pay, callback);
        idle();
        assertEquals(Arrays.asList("fail " + GameCenterService.UNPAID, "ok"), answers);
        // The second 7013 report is expected to describe an online-game pay.
        assertTrue(requests(7013).get(1).contains("type:onlineGame pay."));

        // The renew price goes on the same PayInfo, and the third 7013 report must carry
        // renewPrice:300.
        pay.setmRenewPrice(300);
        sdk.doRenewPay(app, pay, callback);
        sdk.doCancelRenew("agreement-1", callback);
        sdk.checkPayResult("order-1", callback);
        idle();
        assertEquals(Arrays.asList("fail " + GameCenterService.UNPAID, "ok", "ok", "ok", "ok"), answers);
        assertTrue(requests(7013).get(2).contains("renewPrice:300"));
        // doCancelRenew sends its agreement id unchanged as the 7028 param.
        assertEquals("agreement-1", requests(7028).get(0));
    }

    @Test
    public void payBroadcastWithoutCodeIsNoPayment() {
        // Registers the receiver directly, without init, and broadcasts the pay-response action
        // with no extras. The missing result code must reach onFailure as -1.
        app.registerReceiver(new PayResultReceiver("paid", callback, callback), new IntentFilter("nearme.pay.response"));
        app.sendBroadcast(new Intent("nearme.pay.response"));
        idle();
        assertEquals(Collections.singletonList("fail -1"), answers);
    }

    @Test
    public void reportsPagesAndInfo() throws Exception {
        GameCenterSDK.init("secret", app);
        sdk.doReportData(new ReportParam("level", "6", 0, "done"));
        sdk.doReportUserGameInfoData(new ReportUserGameInfoParam("r1", "hero", 3, "s1", "east"), callback);
        sdk.doReportChildrenMonitor(new ReportChildrenMonitorParam("data", new Date(5), null));
        sdk.doWriteChildrenMonitor(new ReportChildrenMonitorParam("data", new Date(5), new Date(9)));
        sdk.modifyAge(12);
        sdk.doGetForumUrl(callback);
        sdk.doJumpPostsDetail("post", callback);
        sdk.doJumpGameRecommend("origin", "secret", callback);
        sdk.doCheckGameRecommendSetup("master", "slave", callback);
        sdk.doUploadGameRecommendAward("award", callback);
        sdk.doGetVIPGrade(callback);
        sdk.doGetGameVIPState(callback);
        sdk.doJumpGCPrivilegePage(callback);
        sdk.jumpHome();
        sdk.jumpLeisureSubject();
        sdk.doRouter("route", callback);
        sdk.jumpHttp("http", callback);
        sdk.getNewestVersionCode(callback);
        sdk.doChangeCombineMode(true, callback);
        sdk.checkMonitorFile(callback);
        idle();
        // Of the 20 calls above, the 14 that take the callback must each answer ok. The loop then
        // requires exactly one request under each of the 20 biz codes.
        assertEquals(Collections.nCopies(14, "ok"), answers);
        for (int code : new int[]{7013, 7022, 7035, 10000, 100088, 7021, 7025, 7026, 7029, 7030, 7020, 7036, 7023,
                100087, 7031, 7033, 7034, 7037, 10002, 10001}) {
            assertEquals("biz " + code, 1, requests(code).size());
        }
        // doWriteChildrenMonitor's param: Date(5) and Date(9) are sent as epoch milliseconds 5 and
        // 9, next to the content.
        assertEquals("{\"content\":\"data\",\"startTime\":5,\"endTime\":9}", requests(10000).get(0));
        // modifyAge(12) is sent as the plain string "12" under 100088.
        assertEquals("12", requests(100088).get(0));

        // While no launcher activity is registered for the game-centre package, launchGameCenter
        // adds no 7013 report. Once one resolves, it starts that activity and reports with the
        // app's package name.
        sdk.launchGameCenter(app);
        assertEquals(1, requests(7013).size());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.nearme.gamecenter"), activity("com.nearme.gamecenter"));
        sdk.launchGameCenter(app);
        assertEquals("com.nearme.gamecenter", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(requests(7013).get(1).contains(app.getPackageName()));
    }

    @Test
    public void exitWithAndWithoutPage() throws Exception {
        GameCenterSDK.init("secret", app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> exits = new ArrayList<>();
        // The listener registered here is reached by the service's exitApp once the looper idles.
        sdk.onAppExit(() -> exits.add("asked"));
        GameCenterService.exitApp();
        idle();
        // With the page flag true, the exit callback is not run during the call. It runs only
        // after the next idle.
        sdk.onExit(activity, () -> exits.add("page"), true);
        assertEquals(Collections.singletonList("asked"), exits);
        idle();
        // With the flag false, the callback runs during the call.
        sdk.onExit(activity, () -> exits.add("direct"), false);
        assertEquals(Arrays.asList("asked", "page", "direct"), exits);
        // A second exitApp is expected not to reach the onAppExit listener again, so the count
        // stays at 3.
        GameCenterService.exitApp();
        idle();
        assertEquals(3, exits.size());
    }

    @Test
    public void launchOriginAndPluginPages() {
        GameCenterSDK.init("secret", app);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With no running-process list set, the launch does not count as coming from the game
        // centre.
        assertFalse(GameCenterSDK.startFromGameCenter(app, new Intent()));
        // A running process named after the game-centre package is enough for startFromGameCenter
        // to return true.
        shadowOf(am).setProcesses(Arrays.asList(process(app.getPackageName()), process("com.nearme.gamecenter")));
        assertTrue(GameCenterSDK.startFromGameCenter(app, new Intent()));
        shadowOf(am).setProcesses(Collections.singletonList(process(app.getPackageName())));
        // With that process gone, the check still returns true after an activity is started with
        // the key_launch_from_ogc extra. It is passed a blank Intent, so the flag must persist
        // beyond that activity's own intent.
        Robolectric.buildActivity(Activity.class, new Intent().putExtra("key_launch_from_ogc", true)).setup();
        assertTrue(GameCenterSDK.startFromGameCenter(app, new Intent()));

        // Builds GCInternalImpl directly with its settings; getTargetComponent maps a biz code to
        // an activity name.
        GCInternalImpl impl = new GCInternalImpl(app, new GameCenterSettings(true, "key", "secret", false, true, 0));
        assertEquals("GameExitGuiderActivity", impl.getTargetComponent(7015));
        // The 7003 login page depends on both the brand set here and whether the brand's account
        // login action resolves. The brand alone still gives LoginActivity, and any other brand
        // falls back to LoginActivity even though the action resolves.
        ShadowBuild.setBrand("OnePlus");
        assertEquals("LoginActivity", impl.getTargetComponent(7003));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.oneplus.account.action.login"),
                activity("com.oneplus.account"));
        assertEquals("OnePlusLoginActivity", impl.getTargetComponent(7003));
        ShadowBuild.setBrand("other");
        assertEquals("LoginActivity", impl.getTargetComponent(7003));
    }

    /**
     * Only the process name is set, which is all startFromGameCenter is checked against in these
     * tests.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        return info;
    }
}
