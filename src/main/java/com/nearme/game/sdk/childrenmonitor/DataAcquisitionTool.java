/*
 * Records a play session in a game: per-pointer touch positions, accelerometer and gyroscope
 * readings, frame rate, and screen size and orientation are combined into JSON snapshots. Each
 * snapshot is prefixed with "#" and appended to a shared text buffer. The constructor starts the
 * sensors and frame counting at once, but collection waits 60 s and a successful checkMonitorFile
 * call. After that, three timers run: a 16 ms sampler for pending touch moves, a one-second
 * foreground clock, and a one-minute flush that gzips and Base64-encodes the buffer for
 * doWriteChildrenMonitor. Collection ends in endCacheTouchData. The buffer, bean, activity and
 * stop flag are static, so every instance shares them.
 */
package com.nearme.game.sdk.childrenmonitor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.nearme.game.sdk.GCInternalImpl;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.plugin.framework.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DataAcquisitionTool {
    /**
     * 60000 ms. It is the delay before collection starts, and also both the first delay and the
     * period of the flush timer.
     */
    public static final long START_COLLECTION_TIME = 1 * 60 * 1000;
    /**
     * 900000 ms of counted foreground time. The counter grows by 1000 per foreground tick, so it
     * exceeds this value only at 901000, and the next one-minute flush then makes the final write.
     */
    public static final long COLLECTION_DURATION_TIME = 15 * 60 * 1000;
    /**
     * 1800000 ms. A single background stretch longer than this ends collection when the game
     * returns to the foreground.
     */
    public static final long BACKGROUND_MAX_TIME = 30 * 60 * 1000;

    /**
     * Starts true, is cleared by the delayed start runnable, and is set again by
     * endCacheTouchData. While it is set, the sensor listener and cacheToTemp write nothing.
     */
    private static boolean mDataCollectStop = true;
    private static final String TAG = "DataAcquisitionTool";

    /**
     * Holds the "#"-separated JSON records. The flush methods replace it on the main thread with a
     * fresh builder, so new records never go into text that is being compressed.
     */
    private static StringBuilder mCacheTouchData = new StringBuilder();
    /**
     * Holds the swapped-out buffer while a worker thread compresses and writes it, and is set to
     * null afterwards.
     */
    private static StringBuilder mCacheTouchDataCopy = new StringBuilder();
    /**
     * Weak, so the tool does not keep the activity alive; get() returns null once the activity has
     * been collected.
     */
    private static WeakReference<Activity> mActivity;
    /**
     * A single bean holding the tracked pointers plus the latest sensor and fps values; every
     * record is a serialization of its current state.
     */
    private static DataBean mDataAcquisitionBean = new DataBean();
    /**
     * Foreground time counted in milliseconds, 1000 per check tick while the game is in front.
     */
    private long mGameCacheDataDuration;
    /**
     * Timestamp of the last appended record, used by setTouchInfo to drop pointer-less snapshots
     * from the same millisecond.
     */
    private long mLastTimeStamp;
    private Timer mCacheTimer;
    private Timer mCheckTimer;
    private Timer mWriteToFileTimer;
    /**
     * The last serialized JSON; an identical next snapshot is not appended.
     */
    private String mLastRecord;
    private Handler mHandler;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Start time sent with every write, set lazily by the first cache tick or the first write.
     */
    private Date mStartTime;
    /**
     * Copy of the newest touch event that has not been processed yet; cacheToTemp sets it back to
     * null once it has consumed the event.
     */
    private MotionEvent mCacheEvent;
    private SensorManager mSensorManager;
    private SensorEventListener mChildrenToolSensorEventListener;
    /**
     * Moment the game was first seen in the background, and null while it is in front; the check
     * timer uses it to time a background stretch.
     */
    private Date mGameForegroundLastTime;
    private FpsCallBack mFpsCallBack;
    private GCInternalImpl mGCInternal;

    /**
     * Counts frames through Choreographer callbacks and, once per second, turns the count into the
     * bean's gamefps.
     */
    private class FpsCallBack implements Choreographer.FrameCallback {
        private long mFpsCount;
        private long mFrameTimeNanos;
        private long mLastFrameTimeNanos;
        private boolean isCheckFpsFinish;

        @Override
        public void doFrame(long frameTimeNanos) {
            // Counts the frame, keeps its vsync time and re-posts itself, so it runs on every
            // frame until release sets the flag.
            mFpsCount++;
            mFrameTimeNanos = frameTimeNanos;
            if (isCheckFpsFinish) {
                return;
            }
            Choreographer.getInstance().postFrameCallback(this);
        }

        /**
         * fps is the number of frames since the last sample divided by the seconds between the two
         * stored frame times, rounded up. For example, 60 frames over 1.0 s gives 60, and 59
         * frames over 0.98 s gives 60.2, which becomes 61.
         */
        private void calculateFps() {
            // A zero baseline only stores the current frame time; the first value is then produced
            // on the next tick.
            if (mLastFrameTimeNanos == 0) {
                mLastFrameTimeNanos = mFrameTimeNanos;
                return;
            }
            float timeSpan = (mFrameTimeNanos - mLastFrameTimeNanos) / (float) 1e9;
            if (mFpsCount > 0 || timeSpan > 0) {
                mDataAcquisitionBean.gamefps = (int) Math.ceil(mFpsCount / timeSpan);
                mLastFrameTimeNanos = mFrameTimeNanos;
                // Resetting the count makes the next sample cover only frames after this one.
                mFpsCount = 0;
            }
        }

        /**
         * Seeds the baseline with System.nanoTime(), the clock that frameTimeNanos uses, then
         * samples once every 1000 ms through self-resending messages.
         */
        public void startCheckFps() {
            isCheckFpsFinish = false;
            mLastFrameTimeNanos = System.nanoTime();
            // A Handler built without a Looper binds to the current thread's looper, so this
            // method must run on a looper thread such as the main thread.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (isCheckFpsFinish) {
                        return;
                    }
                    calculateFps();
                    sendEmptyMessageDelayed(1, 1000);
                }
            };
            handler.sendEmptyMessageDelayed(1, 1000);
        }

        /**
         * Both loops stop at their next run: the frame callback no longer re-posts itself, and the
         * handler stops re-sending its message.
         */
        public void release() {
            isCheckFpsFinish = true;
        }
    }

    /**
     * Sets mActivity first, because the metrics, sensor and frame helpers all read it. The display
     * metrics are captured only once here, so every later record uses this screen size.
     */
    public DataAcquisitionTool(final Activity activity, final GCInternalImpl gcInternal) {
        mActivity = new WeakReference<>(activity);
        mDisplayMetrics = getRealDisplayMetrics();
        sensorRegister();
        registerFrameChoreographer();
        mHandler = new Handler();
        Runnable runnable = () -> {
            mDataCollectStop = false;
            GameCenterSDK.getInstance().checkMonitorFile(new ApiCallback() {
                @Override
                public void onSuccess(String resultMsg) {
                    startWriteFileTask();
                }

                @Override
                public void onFailure(String resultMsg, int resultCode) {
                    LogUtils.log(TAG, resultMsg);
                    endCacheTouchData();
                }
            });
        };
        // Collection begins 60000 ms after construction. Until then mDataCollectStop stays true,
        // so sensor readings and touches are ignored. The timers start only when checkMonitorFile
        // succeeds; when it fails, the sensors and the fps sampling are released.
        mHandler.postDelayed(runnable, START_COLLECTION_TIME);
        // endCacheTouchData calls unregisterMonitor on this reference once and then sets it to
        // null.
        mGCInternal = gcInternal;
    }

    /**
     * On API 17 and later, getRealMetrics gives the full physical display size, including system
     * bars. Older versions use the resources' metrics. The method returns null when the activity
     * is gone.
     */
    public static DisplayMetrics getRealDisplayMetrics() {
        if (mActivity.get() == null) {
            return null;
        }
        Context context = mActivity.get();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayMetrics = null;
            if (display != null) {
                displayMetrics = new DisplayMetrics();
                display.getRealMetrics(displayMetrics);
            }
            // Reached only when there was no display, so the resources' metrics serve as the
            // fallback.
            if (displayMetrics == null) {
                displayMetrics = context.getResources().getDisplayMetrics();
            }
        } else {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        return displayMetrics;
    }

    /**
     * Writes straight into the static bean. Locale.ROOT keeps "." as the decimal mark, so 0.5f
     * becomes "0.5000000" for the accelerometer and "0.50000000" for the gyroscope.
     */
    public static class ChildrenToolSensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Any type other than the accelerometer is stored as gyroscope data; sensorRegister
            // registers only these two sensors.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (!mDataCollectStop) {
                    mDataAcquisitionBean.acceX = String.format(Locale.ROOT, "%.7f", sensorEvent.values[0]);
                    mDataAcquisitionBean.acceY = String.format(Locale.ROOT, "%.7f", sensorEvent.values[1]);
                    mDataAcquisitionBean.acceZ = String.format(Locale.ROOT, "%.7f", sensorEvent.values[2]);
                }
            } else {
                if (!mDataCollectStop) {
                    mDataAcquisitionBean.gyroX = String.format(Locale.ROOT, "%.8f", sensorEvent.values[0]);
                    mDataAcquisitionBean.gyroY = String.format(Locale.ROOT, "%.8f", sensorEvent.values[1]);
                    mDataAcquisitionBean.gyroZ = String.format(Locale.ROOT, "%.8f", sensorEvent.values[2]);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * The five lists are parallel and indexed by pointer index: entry i of size, tapX, tapY,
     * action_type and finger_num together describe one pointer.
     */
    public static class DataBean {
        List<String> size = new ArrayList<>();
        List<String> tapX = new ArrayList<>();
        List<String> tapY = new ArrayList<>();
        /**
         * Codes written by cacheToTemp: the ACTION_DOWN constant when a pointer goes down, 1 while
         * it moves, and 2 in the record made when it is lifted.
         */
        List<Integer> action_type = new ArrayList<>();
        /**
         * Holds the pointer id from getPointerId, which stays stable across events, unlike the
         * index.
         */
        List<Integer> finger_num = new ArrayList<>();
        String screenResolution;
        String screenOrientation;
        int gamefps;
        long timeStamp;
        /**
         * Set once at construction from the display refresh rate, with the fraction truncated.
         */
        float screenRefreshRate;

        String acceX;
        String acceY;
        String acceZ;
        String gyroX;
        String gyroY;
        String gyroZ;

        /**
         * The list fields are emitted as bracketed strings, not JSON arrays. For example, two
         * pointers with tapX "10.0000000" and "20.0000000" give "[10.0000000,20.0000000]". With no
         * pointers, each list field is the string "[0]".
         */
        public String getTouchString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("timeStamp", this.timeStamp);
                String size = "[0]";
                String tapX = "[0]";
                String tapY = "[0]";
                String action_type = "[0]";
                String finger_num = "[0]";

                // The length of tapY drives the loop. The other lists are read at the same index,
                // and an exception from any of them is shown as a toast instead of ending the
                // loop.
                if (this.tapY != null && this.tapY.size() > 0) {
                    size = "[";
                    tapX = "[";
                    tapY = "[";
                    action_type = "[";
                    finger_num = "[";
                    String separator = ",";

                    for (int i = 0; i < this.tapY.size(); i++) {
                        // The last element is closed with "]" instead of ",".
                        if (i == this.tapY.size() - 1) {
                            separator = "]";
                        }
                        try {
                            size = size + this.size.get(i) + separator;
                            tapX = tapX + this.tapX.get(i) + separator;
                            tapY = tapY + this.tapY.get(i) + separator;
                            action_type = action_type + this.action_type.get(i) + separator;
                            finger_num = finger_num + this.finger_num.get(i) + separator;
                        } catch (Throwable e) {
                            if (mActivity.get() != null) {
                                Toast.makeText(mActivity.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                jsonObject.put("size", size);
                jsonObject.put("tapX", tapX);
                jsonObject.put("tapY", tapY);
                jsonObject.put("action_type", action_type);
                jsonObject.put("finger_num", finger_num);

                // String.valueOf turns a sensor field that was never set into the text "null".
                jsonObject.put("acceX", String.valueOf(this.acceX));
                jsonObject.put("acceY", String.valueOf(this.acceY));
                jsonObject.put("acceZ", String.valueOf(this.acceZ));
                jsonObject.put("gyroX", String.valueOf(this.gyroX));
                jsonObject.put("gyroY", String.valueOf(this.gyroY));
                jsonObject.put("gyroZ", String.valueOf(this.gyroZ));
                jsonObject.put("gamefps", gamefps);
                jsonObject.put("screenOrientation", screenOrientation);
                jsonObject.put("screenResolution", screenResolution);
                jsonObject.put("screenRefreshRate", screenRefreshRate);
            } catch (JSONException ignored) {

            }
            return jsonObject.toString();
        }
    }

    /**
     * 对字符串全文压缩
     *
     * @param primStr 要压缩的字符串
     * @return 返回压缩后并采用Base64编号的字符串
     */
    public static String compress(String primStr) {
        // Null or empty input is returned as is, without gzip or Base64.
        if (primStr == null || primStr.length() == 0) {
            return primStr;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            gzip.write(primStr.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (gzip != null) {
                try {
                    // close writes the gzip trailer, which must happen before toByteArray or the
                    // encoded stream would be incomplete.
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // NO_WRAP yields a single Base64 line with no inserted line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Starts three java.util.Timer threads: the flush, the 16 ms cache sampler and the one-second
     * foreground check. All three are cancelled in endCacheTouchData.
     */
    private void startWriteFileTask() {
        LogUtils.log(TAG, "数据采集 ---begin--->>>>");
        mWriteToFileTimer = new Timer();
        mWriteToFileTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skipped while the game is in the background. Once counted foreground time passes
                // 15 minutes, the final write also ends collection; before that, each run flushes
                // the buffer.
                if (AppUtil.isGameForeground(mActivity.get())) {
                    if (mGameCacheDataDuration > COLLECTION_DURATION_TIME) {
                        LogUtils.log(TAG, "超过15分钟，终止写入数据");
                        lastTimeWriteData();
                    } else {
                        LogUtils.log(TAG, "一分钟写入数据一次");
                        timeToWriteData();
                    }
                }
            }
        }, START_COLLECTION_TIME, START_COLLECTION_TIME);
        mCacheTimer = new Timer();
        // Every 16 ms, work is posted to the main thread so that the bean and the pending event
        // are touched on the same thread as touch handling.
        mCacheTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!AppUtil.isGameForeground(mActivity.get())) {
                        return;
                    }
                    try {
                        // Fixes the session start at the first foreground tick.
                        if (mStartTime == null) {
                            mStartTime = new Date();
                        }
                        // A pending move is turned into a record here, so a burst of moves gives
                        // at most one record per tick.
                        if (mCacheEvent != null && mCacheEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            cacheToTemp();
                        } else {
                            // touchMonitor processes non-move events at once, so only a missing
                            // event leads here. That produces a snapshot of sensors and fps with
                            // the current pointers.
                            if (mCacheEvent == null) {
                                setTouchInfo();
                            }
                        }
                    } catch (Throwable e) {
                        if (mActivity.get() != null) {
                            Toast.makeText(mActivity.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }, 0, 16);

        mCheckTimer = new Timer();
        // Runs each second. While the game is in the background it only stamps the start of that
        // stretch. In the foreground it adds 1000 ms, and if a stretch ended, it checks its
        // length: leaving for 31 minutes gives 1860000 > 1800000 and ends collection.
        mCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mActivity.get() == null) {
                    return;
                }
                if (!AppUtil.isGameForeground(mActivity.get())) {
                    if (mGameForegroundLastTime == null) {
                        mGameForegroundLastTime = new Date();
                        LogUtils.log(TAG, "应用转到后台，不采集数据");
                    }
                    return;
                }
                LogUtils.log(TAG, "GameCacheDataDuration：" + mGameCacheDataDuration);
                mGameCacheDataDuration = mGameCacheDataDuration + 1000;
                if (mGameForegroundLastTime != null) {
                    LogUtils.log(TAG, "应用转到前台");
                    if (System.currentTimeMillis() - mGameForegroundLastTime.getTime() > BACKGROUND_MAX_TIME) {
                        LogUtils.log(TAG, "应用置于后台超过30分钟，取消采集数任务");
                        endCacheTouchData();
                    }
                    // Cleared after either outcome, so the next background stretch is timed from
                    // scratch.
                    mGameForegroundLastTime = null;
                }
            }
        }, 0, 1000);
    }

    /**
     * Swaps the buffer on the main thread, where records are appended, and then compresses and
     * writes the old buffer on a new thread without an end time.
     */
    private void timeToWriteData() {
        LogUtils.log(TAG, "timeToWriteData");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCacheTouchData == null) {
                return;
            }
            mCacheTouchDataCopy = mCacheTouchData;
            mCacheTouchData = new StringBuilder();
            new Thread(() -> {
                writeToFile(compress(mCacheTouchDataCopy.toString()), false);
                mCacheTouchDataCopy = null;
            }).start();
        });
    }

    /**
     * Performs the same buffer swap as timeToWriteData, but with an end time, then stops
     * collection. The stop runs right away on the calling thread, before the posted swap.
     */
    public void lastTimeWriteData() {
        LogUtils.log(TAG, "lastTimeWriteData");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCacheTouchData == null) {
                return;
            }
            mCacheTouchDataCopy = mCacheTouchData;
            mCacheTouchData = new StringBuilder();
            new Thread(() -> {
                writeToFile(compress(mCacheTouchDataCopy.toString()), true);
                mCacheTouchDataCopy = null;
            }).start();
        });
        endCacheTouchData();
    }

    /**
     * An end time is sent only for the final write, and null for each periodic write. The start
     * time is set here if no cache tick has set it yet.
     */
    private void writeToFile(final String content, boolean hasStopData) {
        LogUtils.log(TAG, "writeToFile");
        if (mStartTime == null) {
            mStartTime = new Date();
        }
        Date endTime = hasStopData ? new Date() : null;
        ReportChildrenMonitorParam param =
                new ReportChildrenMonitorParam(content, mStartTime, endTime);
        GameCenterSDK.getInstance().doWriteChildrenMonitor(param);
    }

    /**
     * Sets the stop flag, removes the sensor listener, cancels the timers and the fps loop, and
     * unregisters the monitor. The check and flush timers and mGCInternal are set to null, so a
     * repeated call skips them.
     */
    private void endCacheTouchData() {
        LogUtils.log(TAG, "数据采集 ---end---<<<<<<<<");
        mDataCollectStop = true;
        mSensorManager.unregisterListener(mChildrenToolSensorEventListener);
        if (mCacheTimer != null) {
            mCacheTimer.cancel();
        }
        if (mFpsCallBack != null) {
            mFpsCallBack.release();
        }
        if (mGCInternal != null) {
            mGCInternal.unregisterMonitor();
            mGCInternal = null;
        }
        if (mWriteToFileTimer != null) {
            mWriteToFileTimer.cancel();
            mWriteToFileTimer = null;
        }
        if (mCheckTimer != null) {
            mCheckTimer.cancel();
            mCheckTimer = null;
        }
    }

    /**
     * Applies the pending event to the bean's pointer lists and records the result. Every branch
     * sets mCacheEvent back to null.
     */
    private void cacheToTemp() {
        if (mDataCollectStop) {
            return;
        }
        if (mCacheEvent == null) {
            return;
        }
        // getActionMasked removes the pointer-index bits from the action.
        int maskedAction = mCacheEvent.getActionMasked();
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            // pointer-down codes combined with a pointer index
            case 261:
            case 517:
            case 773:
            case 1029:
            case 1285:
            case 1541:
            case 1797:
            case 2053:
            case 2309:
            case 4101:
            case 4357: {
                int index = mCacheEvent.getActionIndex();
                int fingerId = mCacheEvent.getPointerId(index);
                // add(index, …) shifts later entries right, mirroring how a new pointer takes that
                // index. For example, with fingers at indexes 0 and 1, a new finger at index 1
                // moves the old one to index 2.
                mDataAcquisitionBean.size.add(index, String.format(Locale.ROOT, "%.7f", mCacheEvent.getSize(index)));
                mDataAcquisitionBean.finger_num.add(index, fingerId);
                mDataAcquisitionBean.action_type.add(index, MotionEvent.ACTION_DOWN);
                mDataAcquisitionBean.tapX.add(index, String.format(Locale.ROOT, "%.7f", mCacheEvent.getX(index)));
                mDataAcquisitionBean.tapY.add(index, String.format(Locale.ROOT, "%.7f", mCacheEvent.getY(index)));
                setTouchInfo();
                mCacheEvent = null;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int pointerCount = mCacheEvent.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    try {
                        // set throws when the list has no entry for pointer i; each pointer's
                        // exception is caught and shown as a toast, and the other pointers are
                        // still updated.
                        mDataAcquisitionBean.size.set(i, String.format(Locale.ROOT, "%.7f", mCacheEvent.getSize(i)));
                        mDataAcquisitionBean.action_type.set(i, 1);
                        mDataAcquisitionBean.tapX.set(i, String.format(Locale.ROOT, "%.7f", mCacheEvent.getX(i)));
                        mDataAcquisitionBean.tapY.set(i, String.format(Locale.ROOT, "%.7f", mCacheEvent.getY(i)));
                    } catch (Throwable e) {
                        if (mActivity.get() != null) {
                            Toast.makeText(mActivity.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                setTouchInfo();
                mCacheEvent = null;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // With no tracked pointers, nothing is recorded or removed.
                if (mDataAcquisitionBean.tapY.size() > 0) {
                    int index = mCacheEvent.getActionIndex();
                    // The lifted pointer is recorded with code 2 first and then removed; removal
                    // shifts later pointers down one index.
                    mDataAcquisitionBean.action_type.set(index, 2);
                    //end
                    setTouchInfo();
                    //clear
                    mDataAcquisitionBean.size.remove(index);
                    // Removes the same index from each list so that the parallel lists stay
                    // aligned.
                    mDataAcquisitionBean.finger_num.remove(index);
                    mDataAcquisitionBean.action_type.remove(index);
                    mDataAcquisitionBean.tapX.remove(index);
                    mDataAcquisitionBean.tapY.remove(index);
                }
                mCacheEvent = null;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            // pointer-up codes combined with a pointer index
            case 262:
            case 518:
            case 774:
            case 1030:
            case 1286:
            case 1542:
            case 1798:
            case 2054:
            case 2310:
            case 4102:
            case 4358: {
                if (mDataAcquisitionBean.tapY.size() > 0) {
                    int index = mCacheEvent.getActionIndex();
                    // Works like the ACTION_UP branch for a secondary pointer: it records the lift
                    // at the action index, then drops that entry.
                    mDataAcquisitionBean.action_type.set(index, 2);
                    //end
                    setTouchInfo();
                    //clear
                    mDataAcquisitionBean.size.remove(index);
                    mDataAcquisitionBean.finger_num.remove(index);
                    mDataAcquisitionBean.action_type.remove(index);
                    mDataAcquisitionBean.tapX.remove(index);
                    mDataAcquisitionBean.tapY.remove(index);
                }
                mCacheEvent = null;
                break;
            }
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL: {
                // Drops every tracked pointer without emitting a record; the next snapshot shows
                // no pointers.
                mDataAcquisitionBean.action_type.clear();
                mDataAcquisitionBean.size.clear();
                mDataAcquisitionBean.finger_num.clear();

                mDataAcquisitionBean.action_type.clear();
                mDataAcquisitionBean.tapX.clear();
                mDataAcquisitionBean.tapY.clear();
                mCacheEvent = null;
                break;
            }
            // Any other action is discarded without changing the bean.
            default:
                mCacheEvent = null;
        }
    }

    /**
     * Stamps the time, sets the screen fields from the metrics captured at construction and
     * serializes the bean. For example, 1080x2400 gives "[1080,2400]" and orientation "1", and
     * 2400x1080 gives orientation "0".
     */
    private void setTouchInfo() {
        mDataAcquisitionBean.timeStamp = System.currentTimeMillis();
        int width = mDisplayMetrics.widthPixels;
        int height = mDisplayMetrics.heightPixels;
        mDataAcquisitionBean.screenResolution = "[" + width + "," + height + "]";
        mDataAcquisitionBean.screenOrientation = width > height ? "0" : "1";
        String record = mDataAcquisitionBean.getTouchString();

        // A snapshot identical to the previous one is not appended.
        if (record.equals(mLastRecord)) {
            return;
        }
        mLastRecord = record;

        // A snapshot with no real tap and the same millisecond as the last appended record is also
        // dropped.
        if ((mDataAcquisitionBean.tapY == null || mDataAcquisitionBean.tapY.size() == 0
                || "0".equals(mDataAcquisitionBean.tapY.get(0))
                || TextUtils.isEmpty(mDataAcquisitionBean.tapY.get(0)))
                && mLastTimeStamp == mDataAcquisitionBean.timeStamp) {
            return;
        }

        mLastTimeStamp = mDataAcquisitionBean.timeStamp;

        // "#" separates the records in the buffer; the flush compresses the joined text as a
        // single string.
        record = "#" + mLastRecord;
        if (mCacheTouchData != null) {
            mCacheTouchData.append(record);
        }
    }

    /**
     * The refresh rate is truncated to an integer, so 90.5 Hz becomes 90. postFrameCallback and
     * startCheckFps need a looper thread, so the tool is expected to be built on the main thread.
     */
    private void registerFrameChoreographer() {
        if (mActivity.get() == null) {
            return;
        }
        Activity context = mActivity.get();
        if (context != null) {
            Display display = context.getWindowManager().getDefaultDisplay();
            mDataAcquisitionBean.screenRefreshRate = (int) display.getRefreshRate();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mFpsCallBack = new FpsCallBack();
            Choreographer.getInstance().postFrameCallback(mFpsCallBack);
            mFpsCallBack.startCheckFps();
        }
    }

    /**
     * 收集游戏内的触摸数据
     */
    public void touchMonitor(MotionEvent motionEvent) {
        // Events that arrive while the game is in the background are logged and dropped.
        if (!AppUtil.isGameForeground(mActivity.get())) {
            LogUtils.log(TAG, "touchMonitor GameBackground");
            return;
        }
        // Only non-move events are handled at once. A move event is just stored here, and the 16
        // ms cache timer samples the latest one, so a burst of moves gives at most one record per
        // tick.
        // A copy: the framework recycles the event once it has been dispatched.
        mCacheEvent = MotionEvent.obtain(motionEvent);
        if (mCacheEvent.getAction() != MotionEvent.ACTION_MOVE) {
            try {
                cacheToTemp();
            } catch (Throwable e) {
                if (mActivity.get() != null) {
                    Toast.makeText(mActivity.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Registers one listener at SENSOR_DELAY_NORMAL for each of the two sensors that exists. When
     * a sensor is missing, its fields stay null and appear as "null" in records.
     */
    private void sensorRegister() {
        if (mActivity.get() == null) {
            return;
        }
        mSensorManager = (SensorManager) mActivity.get().getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mChildrenToolSensorEventListener = new ChildrenToolSensorEventListener();
            Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor gyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (accelerometerSensor != null) {
                LogUtils.log(TAG, "注册加速度传感器监听");
                mSensorManager.registerListener(mChildrenToolSensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

            if (gyroscopeSensor != null) {
                LogUtils.log(TAG, "注册陀螺仪传感器监听");
                mSensorManager.registerListener(mChildrenToolSensorEventListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }
}
