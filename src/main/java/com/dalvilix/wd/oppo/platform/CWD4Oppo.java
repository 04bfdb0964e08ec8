/*
 * Bridges a Cocos2d-x activity to the many-to-one native interstitial ad in WdSDKWrapper. Static
 * entry points post init, show and close onto the UI thread of Cocos2dxHelper's activity. The
 * listener given at init forwards each ad event to the game through CWD.sendCallBack under
 * WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL. A static flag, set by onAdShow and cleared by onAdClose
 * or onAdFailed, turns show into a no-op while an ad is up. onCreate may start union init, based
 * on a stored preference, and schedules a one-time "play5" report that onDestroy cancels if it is
 * still pending.
 */
package com.dalvilix.wd.oppo.platform;

import android.os.Bundle;
import android.os.Handler;

import com.dalvilix.utils.LogUtils;
import com.dalvilix.utils.SharedPrefsUtils;
import com.dalvilix.wd.listener.WInitListener;
import com.dalvilix.wd.listener.WInterstitialListener;
import com.dalvilix.wd.oppo.WdSDKWrapper;
import com.dalvilix.wd.platform.CWD;
import com.dalvilix.wd.platform.WD;

import org.cocos2dx.lib.Cocos2dxHelper;

public class CWD4Oppo extends CWD {

    private static final String TAG = "CWD4Oppo";

    /**
     * Static, so one flag serves every instance and all static calls. It is volatile because
     * listener callbacks write it and whatever thread calls showMultipleNativeInterstitialAd reads
     * it.
     */
    private static volatile boolean mMultipleNativeInterstitialShowing = false;

    /** Holds the delayed "play5" report; what it still holds is dropped when the activity is destroyed. */
    private final Handler mReportHandler = new Handler();

    /**
     * 关闭原生插屏广告
     */
    public static void closeNativeInterstitialAd(final int param) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WdSDKWrapper.getInstance().closeNativeInterstitialAd(param);
            }
        });
    }

    /**
     * 初始化原生插屏广告(多对1), adIds 以'_'分隔
     */
    public static void initMultipleNativeInterstitialAd(final String adIds, String openId, final int param, final int limit) {
        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---adIds:" + adIds + ", openId:" + openId + ", param:" + param + ", limit:" + limit);
        // Only a missing '_' is rejected here. "a_" passes and splits to the single id "a". "_"
        // alone splits to an empty array, because split drops trailing empty strings.
        if (!adIds.contains("_")) {
            LogUtils.e(TAG, "initMultipleNativeInterstitialAd 广告id 数组格式不正确: 没有'_'分隔");
            return;
        }
        final String[] ids = adIds.split("_");
        // The array is split before posting, so the runnable captures the finished ids along with
        // param and limit.
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WdSDKWrapper.getInstance().initMultipleNativeInterstitialAd(Cocos2dxHelper.getActivity(), ids, openId, param, limit, new WInterstitialListener() {
                    @Override
                    public void onAdShow(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdShow:" + position);
                        mMultipleNativeInterstitialShowing = true;
                        // Each event goes back with ad type 63, the event name and the SDK
                        // position; only onAdFailed passes a non-empty message.
                        CWD.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdShow", position, "");
                    }

                    @Override
                    public void onAdClose(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdClose:" + position);
                        // Close and failure both clear the flag so the next show request is
                        // allowed; click and ready leave it unchanged.
                        mMultipleNativeInterstitialShowing = false;
                        CWD.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdClose", position, "");
                    }

                    @Override
                    public void onAdClick(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdClick:" + position);
                        CWD.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdClick", position, "");
                    }

                    @Override
                    public void onAdReady(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdReady:" + position);
                        CWD.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdReady", position, "");
                    }

                    @Override
                    public void onAdFailed(int position, String msg) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdFailed:" + position + ", msg:" + msg);
                        mMultipleNativeInterstitialShowing = false;
                        CWD.sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdFailed", position, msg);
                    }
                });
            }
        });
    }

    public static boolean isMultipleNativeInterstitialAdHide(int param) {
        LogUtils.e(TAG, "isMultipleNativeInterstitialAdHide---param:" + param);
        // Answered synchronously on the caller's thread rather than posted, because the result has
        // to be returned.
        return WdSDKWrapper.getInstance().isMultipleNativeInterstitialAdHide(param);
    }

    /**
     * 展示原生插屏广告(多对1), 已在展示时不重复展示
     */
    public static void showMultipleNativeInterstitialAd(final int param) {
        LogUtils.e(TAG, "showMultipleNativeInterstitialAd---param:" + param);
        // The flag is read on the caller's thread and only turns true once onAdShow arrives, so
        // requests made before that callback still reach the SDK.
        if (mMultipleNativeInterstitialShowing) {
            LogUtils.e(TAG, "showMultipleNativeInterstitialAd---当前已有正在展示的'原生插屏广告(多对1)',不再重复展示");
            return;
        }
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WdSDKWrapper.getInstance().showMultipleNativeInterstitialAd(param);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true, so union init runs when no value was ever stored. The cast unboxes the
        // stored object and throws if it is not a Boolean.
        boolean needLoginByIp = (boolean) SharedPrefsUtils.get(this, "needLogin", true);
        LogUtils.e(TAG, "needLoginByIp:" + needLoginByIp);
        if (needLoginByIp) {
            // onCreate already runs on the UI thread, so runOnUiThread executes this action at
            // once instead of queueing it.
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WD.initUnion(CWD4Oppo.this, false, new WInitListener() {
                        @Override
                        public void onInit(int code, String msg) {
                        }
                    });
                }
            });
        }

        // The Handler was created on the main thread, so this fires there after 5 * 60 * 1000 =
        // 300000 ms (five minutes). It then starts a new thread so the synchronous
        // sendInfoToServerResult call does not block the UI thread. Each onCreate schedules its
        // own report, so a recreated activity starts a fresh countdown.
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
}
