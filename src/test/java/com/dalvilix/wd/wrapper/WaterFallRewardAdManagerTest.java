/*
 * Tests the waterfall reward-video manager, which tries a comma-separated list of ad ids in order
 * and gates each showAd on switch data. Each test builds a manager with its Builder and records
 * the listener's calls as strings in events. withSwitch writes the switch data and the ready flag
 * straight into the manager's fields, so that each gating rule can be checked without waiting on
 * the server started in setUp. Time-based steps move the main looper's clock forward by exact
 * milliseconds.
 */
package com.dalvilix.wd.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalvilix.utils.SharedPrefsUtils;
import com.dalvilix.wd.bean.AdSwitchBean;
import com.dalvilix.wd.listener.WWaterFallListener;
import com.dalvilix.wd.oppo.WaterFallRewardAdManager;
import com.dalvilix.wd.platform.HostsTest;
import com.dalvilix.wd.server.WdStubServer;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WaterFallRewardAdManagerTest {

    private WdStubServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    private final WWaterFallListener listener = new WWaterFallListener() {
        public void onAdReady(int position) { events.add("ready"); }
        public void onAdShow(int position) { events.add("show"); }
        public void onAdClick(int position) { events.add("click"); }
        public void onAdComplete(int position) { events.add("complete"); }
        public void onAdClose(int position) { events.add("close"); }
        public void onAdFailed(int position, String msg) { events.add("failed:" + position + ":" + msg); }
    };

    @Before
    public void setUp() throws Exception {
        server = HostsTest.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WaterFallRewardAdManager build(String ids, int param) {
        WaterFallRewardAdManager manager = new WaterFallRewardAdManager.Builder()
                .setActivity(activity).setOpenId("open1").setAdId(ids).setParam(param).build();
        manager.setListener(listener);
        manager.initAd();
        return manager;
    }

    /** A manager whose param the server lacks, given the switch data json directly. */
    private WaterFallRewardAdManager withSwitch(String ids, int param, String json) throws Exception {
        WaterFallRewardAdManager manager = build(ids, param);
        // Writing mAdBean and canShow makes showAd behave as if this JSON had arrived, without
        // waiting on the server.
        manager.mAdBean = new AdSwitchBean(new JSONObject(json));
        manager.canShow = true;
        return manager;
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstIdNoFillThenSecondLoadsAndPlaysAfterDelay() throws Exception {
        RewardVideoAd.setNoFill("wf-a", true);
        WaterFallRewardAdManager manager = build("wf-a,wf-b", 1);
        // canShow is the flag withSwitch sets by hand; here the test waits for init to set it, for
        // at most 3000 polls of 10 ms.
        for (int i = 0; i < 3000 && !manager.canShow; i++) {
            Thread.sleep(10);
        }
        // The default true would come back only if nothing had been stored, so false shows that
        // init stored needLogin as false.
        assertEquals(false, SharedPrefsUtils.get(activity, "needLogin", true));

        assertTrue(manager.showAd());
        // Nothing happens in the first 1999 ms after showAd; one more millisecond, 2000 in all,
        // releases the loads, and every callback completes within that step.
        idle(1999);
        assertEquals(List.of(), events);
        idle(1);
        List<String> loads = ShadowLog.getLogsForTag("RewardVideoAd").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("loadAd")).collect(Collectors.toList());
        // wf-a is tried first and, with no fill, is followed by wf-b.
        assertEquals(Arrays.asList("loadAd posId=wf-a", "loadAd posId=wf-b"), loads);
        assertEquals(Arrays.asList("ready", "show", "complete", "close"), events);
        manager.destroyAd();
    }

    @Test
    public void showAdRefusals() throws Exception {
        // showAd is called right after init, with no switch data in place, and refuses with code
        // 9999992.
        assertFalse(build("r", 90).showAd());
        assertEquals("failed:90:9999992,广告开关数据还未请求到，'瀑布流激励视频'展示失败", lastEvent());

        // blankTime 30 refuses the first show outright.
        assertFalse(withSwitch("r", 91, "{\"blankTime\":30}").showAd());
        assertEquals("failed:91:9999992,空白时间内不允许展示广告", lastEvent());

        WaterFallRewardAdManager interval = withSwitch("r", 92, "{\"interval\":60}");
        assertTrue(interval.showAd());
        // A second call inside the 60-second interval is refused, and the message names the 60.
        assertFalse(interval.showAd());
        assertEquals("failed:92:间隔时间不够60秒，调用过于频繁，此次不调用", lastEvent());

        // free set to true refuses with the same code 9999992 as missing data, but a different
        // message.
        assertFalse(withSwitch("r", 93, "{\"free\":true}").showAd());
        assertEquals("failed:93:9999992,广告开关未打开或使用了错误的广告开关", lastEvent());

        WaterFallRewardAdManager limited = withSwitch("r", 94, "{\"showLimit\":1}");
        assertTrue(limited.showAd());
        // With showLimit 1 the second show is refused with 9999993, while -1 below lets shows
        // repeat.
        assertFalse(limited.showAd());
        assertEquals("failed:94:9999993,展示次数已达上限，'瀑布流激励视频'展示失败", lastEvent());
        WaterFallRewardAdManager unlimited = withSwitch("r", 95, "{\"showLimit\":-1}");
        assertTrue(unlimited.showAd());
        assertTrue(unlimited.showAd());

        // showRate 0 refuses with 9999994.
        assertFalse(withSwitch("r", 96, "{\"showRate\":0}").showAd());
        assertEquals("failed:96:9999994,本次不展示'瀑布流激励视频'", lastEvent());
    }

    @Test
    public void oneFailureAfterTheLastId() throws Exception {
        for (String id : new String[]{"f1", "f2", "f3"}) {
            RewardVideoAd.setNoFill(id, true);
        }
        assertTrue(withSwitch("f1,f2,f3", 97, "{}").showAd());
        // An empty switch sets no delay, so running the tasks due now carries the waterfall
        // through all three ids.
        idle(0);
        // Only one failure is reported, after the last id, with f3's message.
        assertEquals(List.of("failed:97:1,no fill for f3"), events);
    }

    @Test
    public void destroyBeforeTheDelayedLoadCancelsIt() throws Exception {
        WaterFallRewardAdManager manager = withSwitch("d1", 98, "{\"delayTime\":1000}");
        assertTrue(manager.showAd());
        // delayTime 1000 holds the load for 1000 ms; destroying first means that moving that far
        // forward produces no callbacks.
        manager.destroyAd();
        idle(1000);
        assertEquals(List.of(), events);
    }
}
