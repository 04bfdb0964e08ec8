/*
 * Runs a reward-video waterfall: the configured id string is split on commas, and each load tries
 * the ids in order, moving on only when the current one fails, so the listener hears of failure
 * only from the last id. initAd must run first, since it splits the ids, starts the blank-time
 * clock and creates the handler; without it loadAd returns at once. showAd does not display
 * anything itself: it applies the gating rules, counts the show for the day and schedules a
 * delayed loadAd. When a load succeeds the SDK callback shows the video right away, and destroyAd
 * cancels any reload still pending.
 */
package com.dalvilix.wd.oppo;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.dalvilix.utils.LogUtils;
import com.dalvilix.utils.SharedPrefsUtils;
import com.dalvilix.utils.ToastUtils;
import com.dalvilix.wd.util.WdUtils;
import com.dalvilix.wd.wrapper.WaterFallAdWrapper;

import java.util.Arrays;

public class WaterFallRewardAdManager extends WaterFallAdWrapper {

    /**
     * Collects the constructor arguments; setters left uncalled leave null or zero, and build
     * passes every field on as it is.
     */
    public static class Builder {
        private Activity activity;
        private String openId;
        private String adId;
        private int type;
        private int param;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setOpenId(String openId) {
            this.openId = openId;
            return this;
        }

        public Builder setAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setParam(int param) {
            this.param = param;
            return this;
        }

        public WaterFallRewardAdManager build() {
            return new WaterFallRewardAdManager(this);
        }
    }

    private static final String LOG_TAG = "WaterFallRewardAdManager";
    private RewardVideoAd rewardVideoAd;
    /**
     * Position in adIds of the id being loaded; showAd resets it and loadNextAd advances it.
     */
    private int adIndex;
    private long startTime; // 记录开始时间
    /**
     * Stays 0 until the first showAd call that passes the interval check.
     */
    private long lastShowTime; // 上次展示的时间
    private Handler handler;
    private String currentAdId;
    private String[] adIds;

    public WaterFallRewardAdManager(Builder builder) {
        // Passes param before type, matching the order of the protected constructor.
        this(builder.activity, builder.openId, builder.adId, builder.param, builder.type);
    }

    @Override
    public void closeWaterFallAd() {

    }

    @Override
    public void destroyAd() {
        if (rewardVideoAd != null) {
            rewardVideoAd.destroyAd();
            // Nulled so loadRewardAd does not destroy the same instance again.
            rewardVideoAd = null;
        }
        if (handler != null) {
            // Removing all callbacks drops a reload posted by scheduleReload that has not run yet,
            // so no load starts after destroy.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void initAd() {
        if (mActivity.get() == null) {
            LogUtils.e(LOG_TAG, "activity对象为空，'瀑布流激励视频'初始化失败");
            return;
        }
        if (TextUtils.isEmpty(mAdId)) {
            LogUtils.e(LOG_TAG, "mAdId为空，请填写有效的广告id");
            if (mListener != null) {
                mListener.onAdFailed(mParam, "mAdId为空，请填写有效的广告id");
            }
            return;
        }
        // Handler is bound to the calling thread's looper, and scheduleReload posts onto it.
        this.handler = new Handler();
        // Start of the blank period that showAd measures against.
        this.startTime = System.currentTimeMillis();
        // For example "a,b,c" gives three ids tried in that order, and a string without commas
        // gives a single id.
        this.adIds = mAdId.split(",");
        LogUtils.e(LOG_TAG, "initAd 传递的mAdId:" + mAdId);
        LogUtils.e(LOG_TAG, "initAd 实际的AdId:" + Arrays.toString(adIds));
    }

    @Override
    public void loadAd() {
        // Reached with null ids when initAd was skipped or returned early.
        if (null == adIds || adIds.length == 0) {
            LogUtils.e(LOG_TAG, "null==adIds || adIds.length==0,无法加载广告");
            return;
        }
        currentAdId = adIds[adIndex];
        loadRewardAd();
    }

    @Override
    public boolean showAd() {
        if (mActivity.get() == null) {
            LogUtils.e(LOG_TAG, "activity对象为空，'瀑布流激励视频'展示失败");
            if (mListener != null) {
                mListener.onAdFailed(mParam, "9999992,activity对象为空，'瀑布流激励视频'展示失败");
            }
            return false;
        }

        // This is the inherited field; the rate result further down is a separate local of the
        // same name.
        if (!canShow) {
            LogUtils.e(LOG_TAG, "广告开关数据还未请求到，'瀑布流激励视频'展示失败");
            if (mListener != null) {
                mListener.onAdFailed(mParam, "9999992,广告开关数据还未请求到，'瀑布流激励视频'展示失败");
            }
            return false;
        }

        // Every call that gets past the two checks above restarts the waterfall at the first id,
        // even if a later check refuses it.
        adIndex = 0;

        int interval = mAdBean.getInterval();
        long blankTime = mAdBean.getBlankTime();
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - startTime;
        // blankTime and interval are seconds, compared in milliseconds: with blankTime 30, a call
        // 10 s after initAd gives 10000 < 30000 and is refused.
        if (elapsedTime < blankTime * 1000) { // 仍在空白时间内，不允许广告展示
            LogUtils.e(LOG_TAG, "空白时间内不允许展示广告");
            if (mListener != null) {
                mListener.onAdFailed(mParam, "9999992,空白时间内不允许展示广告");
            }
            return false;
        }
        // 判断间隔时间是否足够
        if (currentTime - lastShowTime < interval * 1000) {
            LogUtils.e(LOG_TAG, "间隔时间不够" + interval + "秒，调用过于频繁，此次不调用");
            if (mListener != null) {
                mListener.onAdFailed(mParam, "间隔时间不够" + interval + "秒，调用过于频繁，此次不调用");
            }
            return false;
        }
        // With interval 5, a call 3 s after the last accepted one gives 3000 < 5000 and is
        // refused; lastShowTime starting at 0 keeps the first call from being held back here.
        lastShowTime = currentTime;

        // 动态拼接保存广告展示次数的sp的key
        String key = WdUtils.getCurrentDay() + "_waterfall_reward_video_" + mParam;
        // The counter is per day and per mParam, e.g. param 2 uses today's key ending in
        // "_waterfall_reward_video_2", so a new day starts again from 0.
        int count = (int) SharedPrefsUtils.get(mActivity.get(), "wd_share", key, 0);
        int limit = mAdBean.getShowLimit();
        LogUtils.e(LOG_TAG, "showAd---openId:" + mOpenId + ", limit:" + limit);
        // An isFree config refuses the show before the limit and rate checks run.
        if (mAdBean.isFree()) {
            LogUtils.e(LOG_TAG, "广告开关未打开或使用了错误的广告开关");
            if (mListener != null) {
                mListener.onAdFailed(mParam, "9999992,广告开关未打开或使用了错误的广告开关");
            }
            return false;
        }
        if (count >= limit && limit != -1) { // 当展示次数已达上限并且限制展示次数不为-1才不展示
            LogUtils.e(LOG_TAG, "展示次数已达上限，'瀑布流激励视频'展示失败---已展示次数:" + count);
            if (mListener != null) {
                mListener.onAdFailed(mParam, "9999993,展示次数已达上限，'瀑布流激励视频'展示失败");
            }
            return false;
        }
        // The configured rate goes to WdUtils.rate, which decides whether this call goes ahead.
        float rate = mAdBean.getShowRate();
        boolean canShow = WdUtils.rate(rate);
        if (!canShow) {
            LogUtils.e(LOG_TAG, "本次不展示'瀑布流激励视频'---展示概率:" + rate);
            if (mListener != null) {
                mListener.onAdFailed(mParam, "9999994,本次不展示'瀑布流激励视频'");
            }
            return false;
        }
        // The count is saved only once every check has passed, before any ad has been loaded.
        SharedPrefsUtils.put(mActivity.get(), "wd_share", key, ++count);
        LogUtils.e(LOG_TAG, "showAd方法调用成功");
        // The load runs after the configured delay; returning true means the request was accepted,
        // not that a video played.
        scheduleReload();
        return true;
    }

    protected WaterFallRewardAdManager(Activity activity, String openId, String adId, int param, int type) {
        init(activity, openId, adId, param, type);
    }

    private void loadNextAd(){
        // Once the index passes the last id nothing more is loaded, which ends the waterfall.
        adIndex ++;
        if (adIndex < adIds.length) {
            loadAd();
        }
    }
    private void loadRewardAd() {
        LogUtils.e(LOG_TAG, "AdId:" + currentAdId);
        String rewardAdId = currentAdId;
        LogUtils.e(LOG_TAG, "rewardAdId:" + rewardAdId);
        // The previous SDK instance is released before a new one replaces it.
        if (rewardVideoAd != null) {
            rewardVideoAd.destroyAd();
        }
        rewardVideoAd = new RewardVideoAd(mActivity.get(), rewardAdId, new IRewardVideoAdListener() {
            @Override
            public void onAdClick(long playedTime) {
                LogUtils.e(LOG_TAG, "onAdClick---当前播放进度 = " + playedTime + " 秒");
                if (mListener != null) {
                    mListener.onAdClick(mParam);
                }
            }

            @Override
            public void onAdFailed(int failCode, String reason) {
                LogUtils.e(LOG_TAG, "onAdFailed, code:" + failCode + ", msg:" + reason);
                isAdReady = false;

                // With ids "a,b,c", failures of a and b stay silent and move on; only c, at index
                // 2, reports to the listener, and loadNextAd then stops at index 3.
                if (adIndex == adIds.length - 1 && mListener != null) {
                    mListener.onAdFailed(mParam, failCode + "," + reason);
                }

                loadNextAd();
            }

            @Override
            public void onAdSuccess() {
                LogUtils.e(LOG_TAG, "onAdSuccess");
                isAdReady = true;
                if (mListener != null) {
                    mListener.onAdReady(mParam);
                }
                // Success goes straight to display, so the video plays as soon as the delayed load
                // completes.
                rewardVideoAd.showAd();
            }

            // Closing the landing page and closing the video both report onAdClose.
            @Override
            public void onLandingPageClose() {
                LogUtils.e(LOG_TAG, "onLandingPageClose");
                if (mListener != null) {
                    mListener.onAdClose(mParam);
                }
            }

            @Override
            public void onLandingPageOpen() {
                LogUtils.e(LOG_TAG, "onLandingPageOpen");
            }

            // The reward reaches the listener as onAdComplete.
            @Override
            public void onReward(Object... objects) {
                LogUtils.e(LOG_TAG, "onReward");
                if (mListener != null) {
                    mListener.onAdComplete(mParam);
                }
            }

            @Override
            public void onVideoPlayClose(long playedTime) {
                LogUtils.e(LOG_TAG, "onVideoPlayClose---当前播放进度 = " + playedTime + " 秒");
                if (mListener != null) {
                    mListener.onAdClose(mParam);
                }
            }

            @Override
            public void onVideoPlayComplete() {
                LogUtils.e(LOG_TAG, "onVideoPlayComplete");
            }

            @Override
            public void onVideoPlayError(String msg) {
                LogUtils.e(LOG_TAG, "onVideoPlayError, msg:" + msg);
            }

            @Override
            public void onVideoPlayStart() {
                LogUtils.e(LOG_TAG, "onVideoPlayStart");
                // 当广告已经展示时
                isAdReady = false;

                if (mListener != null) {
                    mListener.onAdShow(mParam);
                }
                // 根据奖励场景提示用户
                String rewardTips;
                // Scenes 1, 2 and 3 get tips for finishing the video, finishing an install, and
                // installing then opening; any other value gets a general tip.
                switch (rewardVideoAd.getRewardScene()) {
                    case 1:
                        rewardTips = "视频播放完成可以获得激励";
                        break;
                    case 2:
                        rewardTips = "应用安装完成可以获得激励";
                        break;
                    case 3:
                        rewardTips = "应用安装完成点击打开可以获得激励";
                        break;
                    default:
                        rewardTips = "观看广告以获得激励";
                        break;
                }
                ToastUtils.showShort(mActivity.get().getApplicationContext(), rewardTips);
            }

            // Same waterfall handling as the coded overload above, but only the reason is
            // forwarded.
            @Override
            public void onAdFailed(String reason) {
                LogUtils.e(LOG_TAG, "onAdFailed, msg:" + reason);
                isAdReady = false;

                if (adIndex == adIds.length - 1 && mListener != null) {
                    mListener.onAdFailed(mParam, reason);
                }

                loadNextAd();
            }
        });
        rewardVideoAd.loadAd();
    }

    private void scheduleReload() {
        // Used as milliseconds by postDelayed.
        int delayTime = mAdBean.getDelayTime();
        // Recreates the handler when destroyAd or a skipped initAd has left it null.
        if (handler == null) {
            handler = new Handler();
        }
        LogUtils.e(LOG_TAG, "延迟时间：" + delayTime + "毫秒");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        }, delayTime);
    }
}
