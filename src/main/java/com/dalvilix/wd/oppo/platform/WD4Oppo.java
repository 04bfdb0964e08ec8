/*
 * Static pass-throughs from the WD platform layer to the WdSDKWrapper singleton for the
 * many-to-one native interstitial ad, plus the ad type number that the activity classes use when
 * reporting its events. Unlike those activity methods, these calls run on the caller's thread and
 * keep no showing flag.
 */
package com.dalvilix.wd.oppo.platform;

import android.app.Activity;

import com.dalvilix.utils.LogUtils;
import com.dalvilix.wd.listener.WInterstitialListener;
import com.dalvilix.wd.oppo.WdSDKWrapper;
import com.dalvilix.wd.platform.WD;

import java.util.Arrays;

public class WD4Oppo extends WD {

    private static final String TAG = "WD4Oppo";

    //-----------------广告位编号-------------------------
    /** oppo原生插屏广告(多对1) */
    public static final int AD_MULTIPLE_NATIVE_INTERSTITIAL = 63;

    /**
     * 关闭原生插屏广告
     */
    public static void closeNativeInterstitialAd(final int param) {
        WdSDKWrapper.getInstance().closeNativeInterstitialAd(param);
    }

    /**
     * 初始化原生插屏广告(多对1)
     */
    public static void initMultipleNativeInterstitialAd(Activity activity, final String[] adIds, String openId, final int param, final int limit, WInterstitialListener wInterstitialListener) {
        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---adIds:" + Arrays.toString(adIds) + ", param:" + param);
        WdSDKWrapper.getInstance().initMultipleNativeInterstitialAd(activity, adIds, openId, param, limit, wInterstitialListener);
    }

    public static boolean isMultipleNativeInterstitialAdHide(int param) {
        LogUtils.e(TAG, "isMultipleNativeInterstitialAdHide---param:" + param);
        return WdSDKWrapper.getInstance().isMultipleNativeInterstitialAdHide(param);
    }

    public static void onMultipleNativeInterstitialAdDestroy(Activity activity) {
        LogUtils.e(TAG, "onMultipleNativeInterstitialAdDestroy");
        // This has no counterpart in the activity classes; it hands the given activity to the
        // wrapper's destroy call for this ad.
        WdSDKWrapper.getInstance().onMultipleNativeInterstitialAdDestroy(activity);
    }

    /**
     * 原生插屏广告(多对1)
     */
    public static void showMultipleNativeInterstitialAd(final int param) {
        LogUtils.e(TAG, "showMultipleNativeInterstitialAd---param:" + param);
        WdSDKWrapper.getInstance().showMultipleNativeInterstitialAd(param);
    }
}
