/*
 * Hooks the many-to-one native interstitial ad into a UWD activity through instance methods. Init,
 * show and close post their WdSDKWrapper calls to the UI thread. The init listener reports ad
 * events through this instance's sendCallBack under WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL and
 * sets or clears a per-instance flag that makes show a no-op while an ad is up. onCreate gates
 * union init on the stored needLogin preference and schedules a one-time "play5" report, which
 * onDestroy cancels if it is still pending.
 */
package com.dalvilix.wd.oppo.platform;

import android.os.Bundle;
import android.os.Handler;

import com.dalvilix.utils.LogUtils;
import com.dalvilix.utils.SharedPrefsUtils;
import com.dalvilix.wd.listener.WInitListener;
import com.dalvilix.wd.listener.WInterstitialListener;
import com.dalvilix.wd.oppo.WdSDKWrapper;
import com.dalvilix.wd.platform.UWD;
import com.dalvilix.wd.platform.WD;

import java.util.Arrays;

public class UWD4Oppo extends UWD {
    private static final String TAG = "UWD4Oppo";

    /**
     * 原生多对1广告
     */
    private volatile boolean mMultipleNativeInterstitialShowing;

    /** Holds the delayed "play5" report; what it still holds is dropped when the activity is destroyed. */
    private final Handler mReportHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true, so union init runs when nothing was stored. The cast unboxes the
        // stored object and throws if it is not a Boolean.
        boolean needLoginByIp = (boolean) SharedPrefsUtils.get(this, "needLogin", true);
        LogUtils.e(TAG, "needLoginByIp:" + needLoginByIp);
        if (needLoginByIp) {
            // onCreate is already on the UI thread, so runOnUiThread executes this immediately
            // instead of queueing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WD.initUnion(UWD4Oppo.this, false, new WInitListener() {
                        @Override
                        public void onInit(int code, String msg) {
                        }
                    });
                }
            });
        }

        // The Handler was built on the main thread, so this fires there after 5 * 60 * 1000 =
        // 300000 ms (five minutes). It then hands the synchronous sendInfoToServerResult call to a
        // new thread to keep it off the UI thread. A recreated activity schedules its own fresh
        // countdown.
        mReportHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSuc = WdSDKWrapper.getInstance().sendInfoToServerResult("play5");
                        LogUtils.e(TAG, "isSuc:" + isSuc);
                    }
                }).start();
            }
        }, 5 * 60 * 1000);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message on this handler before the base
        // class tears down.
        mReportHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void closeNativeInterstitialAd(final int param) {
        // Posted to the UI thread. The showing flag is not touched here; only onAdClose or
        // onAdFailed clears it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WdSDKWrapper.getInstance().closeNativeInterstitialAd(param);
            }
        });
    }

    /**
     * 初始化原生插屏广告(多对1)
     */
    public void initMultipleNativeInterstitialAd(final String[] adIds, String openId, final int param, final int limit) {
        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---adIds:" + Arrays.toString(adIds) + ", openId:" + openId + ", param:" + param + ", limit:" + limit);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WdSDKWrapper.getInstance().initMultipleNativeInterstitialAd(UWD4Oppo.this, adIds, openId, param, limit, new WInterstitialListener() {
                    @Override
                    public void onAdShow(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdShow:" + position);
                        mMultipleNativeInterstitialShowing = true;
                        // Explicitly targets the activity's sendCallBack. Each event carries ad
                        // type 63, the event name and the SDK position; only onAdFailed passes the
                        // SDK message.
                        UWD4Oppo.this.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdShow", position, "");
                    }

                    @Override
                    public void onAdClose(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdClose:" + position);
                        // Clearing the flag on close and on failure lets the next show go through;
                        // click and ready leave it unchanged.
                        mMultipleNativeInterstitialShowing = false;
                        UWD4Oppo.this.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdClose", position, "");
                    }

                    @Override
                    public void onAdClick(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdClick:" + position);
                        UWD4Oppo.this.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdClick", position, "");
                    }

                    @Override
                    public void onAdReady(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdReady:" + position);
                        UWD4Oppo.this.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdReady", position, "");
                    }

                    @Override
                    public void onAdFailed(int position, String msg) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdFailed:" + position + ", msg:" + msg);
                        mMultipleNativeInterstitialShowing = false;
                        UWD4Oppo.this.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdFailed", position, msg);
                    }
                });
            }
        });
    }

    public boolean isMultipleNativeInterstitialAdHide(int param) {
        LogUtils.e(TAG, "isMultipleNativeInterstitialAdHide---param:" + param);
        // Synchronous on the caller's thread, since the answer is returned rather than posted.
        return WdSDKWrapper.getInstance().isMultipleNativeInterstitialAdHide(param);
    }

    /**
     * 展示原生插屏广告(多对1), 已在展示时不重复展示
     */
    public void showMultipleNativeInterstitialAd(final int param) {
        LogUtils.e(TAG, "showMultipleNativeInterstitialAd---param:" + param);
        // The flag only turns true once onAdShow arrives, so a request made before that callback
        // is still posted.
        if (mMultipleNativeInterstitialShowing) {
            LogUtils.e(TAG, "showMultipleNativeInterstitialAd---当前已有正在展示的'原生插屏广告(多对1)',不再重复展示");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WdSDKWrapper.getInstance().showMultipleNativeInterstitialAd(param);
            }
        });
    }
}
