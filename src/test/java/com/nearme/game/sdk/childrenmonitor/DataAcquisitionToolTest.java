/*
 * Robolectric tests for the children-monitor touch recorder, reached through GameCenterSDK. Each
 * test starts the monitor on an activity, feeds MotionEvents through touchMonitor, forces a final
 * write and reads back what the service received. A write (bizCode 10000) carries Base64 gzip text
 * of '#'-separated JSON records; records() undoes that, and touches() reduces a record to its x
 * list, action codes and pointer ids. The sampling timer runs in real time, so the helpers poll
 * with Thread.sleep, while the 60 s monitor-file check and frames follow Robolectric's clock.
 * HoldingService replaces GameCenterService in two tests, either to hold writes behind a semaphore
 * or to refuse the file check.
 */
package com.nearme.game.sdk.childrenmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.gamecenter.GameCenterService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

// Instrumented so that the monitor's timestamps follow Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nearme.game.sdk.childrenmonitor")
public class DataAcquisitionToolTest {
    /** The game-centre service holding each monitor write until the test lets it through, or refusing the file check. */
    @Implements(GameCenterService.class)
    public static class HoldingService {
        /**
         * Statics outlive a single test, so each test that installs this shadow sets the flag
         * itself.
         */
        static volatile boolean refuseCheck;
        /**
         * Starts with no permits, so each monitor write blocks in request until the test releases
         * one permit for it.
         */
        static final Semaphore writesLetThrough = new Semaphore(0);
        /**
         * Synchronized because writes are added by the request that was blocked while the test
         * thread polls the list's size.
         */
        static final List<String> writes = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void request(Context context, int bizCode, String param, ApiCallback answer) throws InterruptedException {
            // Only the monitor write waits. Every other request is answered at once: failure -1
            // when refuseCheck is set, otherwise success with "{}".
            if (bizCode == 10000) {
                writesLetThrough.acquire();
                writes.add(param);
            } else if (refuseCheck) {
                answer.onFailure("no monitor file", -1);
            } else {
                answer.onSuccess("{}");
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final GameCenterSDK sdk = GameCenterSDK.getInstance();

    /** Starts the monitor on the activity as the game does; its monitor-file check is 60 s away. */
    private DataAcquisitionTool monitor(Activity activity) {
        // Frames follow the fake clock, as on a device, rather than each one at once.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        GameCenterSDK.init("secret", app);
        sdk.startChildrenMonitor(activity);
        // The tool is not exposed, so it is read reflectively: first the SDK's mGCInternal field,
        // then that object's mDataAcquisitionTool. Renaming either field breaks every test here.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(sdk, "mGCInternal"), "mDataAcquisitionTool");
    }

    /** Starts the monitor and lets its 60 s delayed monitor-file check run. */
    private DataAcquisitionTool start() throws InterruptedException {
        // Resets the log first, so the single request counted below can only be the monitor-file
        // check.
        GameCenterService.reset();
        DataAcquisitionTool tool = monitor(Robolectric.buildActivity(Activity.class).setup().get());
        // At 59 s after start nothing has been sent. One more second brings the file check, which
        // is then the only request.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(GameCenterService.received().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, GameCenterService.received().size());
        // Waits for the real-time sampler, so the touches fed next are captured.
        sample(tool);
        return tool;
    }

    /** A touch whose pointers have ids firstId, firstId + 1, … at the given x, all at y 20. */
    private static MotionEvent touch(int action, int firstId, float... xs) {
        int[] ids = new int[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 20;
        }
        // Down time and event time are both the current uptime, which follows Robolectric's clock.
        long now = SystemClock.uptimeMillis();
        // After the coordinates come metaState 0, x and y precision 1, then deviceId, edgeFlags,
        // source and flags, all 0.
        return MotionEvent.obtain(now, now, action, xs.length, ids, coords, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Runs the main looper until the 16 ms sampling timer (a real-time timer) has taken its first
     * snapshot and picked up a pending move; polls for 30 s at least.
     */
    private static void sample(DataAcquisitionTool tool) throws InterruptedException {
        // 3000 tries with a 10 ms sleep each give the 30 s floor. Each try first runs the work the
        // timer has posted to the main looper.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Done once mStartTime is set (first snapshot taken) and mCacheEvent is null (no move
            // left waiting).
            if (ReflectionHelpers.getField(tool, "mStartTime") != null && ReflectionHelpers.getField(tool, "mCacheEvent") == null) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the sampling timer did not run");
    }

    /** Makes the last write and reads back the records the service received, decompressed. */
    private static List<JSONObject> lastWrite(DataAcquisitionTool tool) throws Exception {
        // The write can land after idle returns, so the log is polled for up to 30 s. If one pass
        // finds several 10000 requests, the last of them is used.
        tool.lastTimeWriteData();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject write = null;
        for (int i = 0; i < 3000 && write == null; i++) {
            for (String request : GameCenterService.received()) {
                if (new JSONObject(request).getInt("bizCode") == 10000) {
                    write = new JSONObject(new JSONObject(request).getString("param"));
                }
            }
            Thread.sleep(10);
        }
        // A write's window may not end before it starts.
        assertTrue(write.getLong("endTime") >= write.getLong("startTime"));
        return records(write);
    }

    /** The records of a write, decompressed. */
    private static List<JSONObject> records(JSONObject write) throws Exception {
        // content is gzip-compressed text in Base64; flag 0 is Base64.DEFAULT.
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(write.getString("content"), 0)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        List<JSONObject> records = new ArrayList<>();
        // Pieces left empty by a leading or doubled '#' are skipped, so only real records are
        // parsed.
        for (String record : out.toString("UTF-8").split("#")) {
            if (!record.isEmpty()) {
                records.add(new JSONObject(record));
            }
        }
        return records;
    }

    private static String touches(JSONObject record) throws Exception {
        // Each value is compared as its JSON text, for example "[30.0000000,50.0000000] [1,0]
        // [0,1]".
        return record.getString("tapX") + " " + record.getString("action_type") + " " + record.getString("finger_num");
    }

    @Test
    public void recordsTouchesFromStartToLastWrite() throws Exception {
        DataAcquisitionTool tool = start();
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 0, 10));
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 0, 30);
        sdk.touchMonitor(move);
        // As after dispatch: the framework recycles the move, and the pool hands it out again.
        move.recycle();
        touch(MotionEvent.ACTION_DOWN, 0, 99);
        // Lets the sampler pick up the move before the multi-pointer events arrive.
        sample(tool);
        // A second pointer goes down at index 1, and its record is expected as codes [1,0] with
        // ids [0,1]. The following POINTER_UP at index 0 is expected as [2,0].
        sdk.touchMonitor(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 30, 50));
        sdk.touchMonitor(touch(MotionEvent.ACTION_POINTER_UP, 0, 30, 50));
        sdk.touchMonitor(touch(MotionEvent.ACTION_UP, 1, 50));
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 0, 70));
        sdk.touchMonitor(touch(MotionEvent.ACTION_CANCEL, 0, 70));
        sample(tool);
        List<String> seen = new ArrayList<>();
        List<JSONObject> records = lastWrite(tool);
        for (JSONObject record : records) {
            seen.add(touches(record));
        }
        // The first record is all zeros and exists before any touch. CANCEL adds no record, so the
        // down at 70 is the last one.
        assertEquals(List.of("[0] [0] [0]",
                "[10.0000000] [0] [0]",
                "[30.0000000] [1] [0]",
                "[30.0000000,50.0000000] [1,0] [0,1]",
                "[30.0000000,50.0000000] [2,0] [0,1]",
                "[50.0000000] [2] [1]",
                "[70.0000000] [0] [0]"), seen);
        // Default qualifiers give a 320×470 screen and orientation "1"; the landscape test expects
        // "0".
        assertEquals("[320,470]", records.get(1).getString("screenResolution"));
        assertEquals("1", records.get(1).getString("screenOrientation"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeAndBackgroundTouches() throws Exception {
        DataAcquisitionTool tool = start();
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 0, 10));
        // Once the app's process is reported as IMPORTANCE_CACHED, the down at 90 must leave no
        // record. Only the baseline and the down at 10 remain.
        sdk.touchMonitor(touch(MotionEvent.ACTION_CANCEL, 0, 10));
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = app.getPackageName();
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 0, 90));
        List<JSONObject> records = lastWrite(tool);
        assertEquals(2, records.size());
        assertEquals("[10.0000000] [0] [0]", touches(records.get(1)));
        assertEquals("0", records.get(1).getString("screenOrientation"));
    }

    @Test
    @Config(instrumentedPackages = {"com.nearme.game.sdk.childrenmonitor", "com.nearme.gamecenter"}, shadows = HoldingService.class)
    public void touchesRecordedWhileAWriteIsUnderwayGoInTheNext() throws Exception {
        HoldingService.refuseCheck = false;
        DataAcquisitionTool tool = monitor(Robolectric.buildActivity(Activity.class).setup().get());
        // Runs the clock 60 s so the file check has been answered with success.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        sdk.touchMonitor(touch(MotionEvent.ACTION_DOWN, 0, 10));
        // The minute's write is held in the service while the touch ends.
        ReflectionHelpers.callInstanceMethod(tool, "timeToWriteData");
        shadowOf(Looper.getMainLooper()).idle();
        // The minute's write is now held in request. This UP must therefore end up in the next
        // write, not in the held one.
        sdk.touchMonitor(touch(MotionEvent.ACTION_UP, 0, 10));
        // Two permits: one for the held minute's write and one for the last write made below.
        HoldingService.writesLetThrough.release(2);
        // Waits up to 30 s for mCacheTouchDataCopy to be null before asking for the last write.
        for (int i = 0; i < 3000 && ReflectionHelpers.getField(tool, "mCacheTouchDataCopy") != null; i++) {
            Thread.sleep(10);
        }
        tool.lastTimeWriteData();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3000 && HoldingService.writes.size() < 2; i++) {
            Thread.sleep(10);
        }
        List<String> seen = new ArrayList<>();
        // writes.get(1) is the last write. The UP at x 10, code 2, must appear in it.
        for (JSONObject record : records(new JSONObject(HoldingService.writes.get(1)))) {
            seen.add(touches(record));
        }
        assertTrue(seen.toString(), seen.contains("[10.0000000] [2] [0]"));
    }

    @Test
    @Config(instrumentedPackages = {"com.nearme.game.sdk.childrenmonitor", "com.nearme.gamecenter"}, shadows = HoldingService.class)
    public void aRefusedMonitorFileCheckReleasesTheSensors() {
        HoldingService.refuseCheck = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A single accelerometer is added so the monitor has exactly one sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        monitor(activity);
        // Starting the monitor registers one listener, and once the 60 s file check is refused
        // that listener must be gone.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
