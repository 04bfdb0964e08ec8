/*
 * Connects an Egret runtime activity to the many-to-one native interstitial ad.
 * setChannelExternalInterfaces registers three script-callable names on mNativeAndroid, and their
 * callbacks parse the string argument and call the instance methods below. Init, show and close
 * run the WdSDKWrapper call on the UI thread. The init listener reports each ad event through
 * sendCallBack under WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL and keeps a per-instance showing
 * flag. The hide query replies to the script by calling its hideMultipleNativeInterstitialAdBtn
 * interface with "true" or "false".
 */
package com.dalvilix.wd.oppo.platform;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalvilix.utils.LogUtils;
import com.dalvilix.wd.listener.WInitListener;
import com.dalvilix.wd.listener.WInterstitialListener;
import com.dalvilix.wd.oppo.WdSDKWrapper;
import com.dalvilix.wd.platform.EWD;
import com.dalvilix.wd.platform.WD;

import java.util.Arrays;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EWD4Oppo extends EWD {

    private static final String TAG = "EWD4Oppo";

    /**
     * 原生多对1广告
     */
    private volatile boolean mMultipleNativeInterstitialShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the Cocos2d-x and UWD activities, this init is not gated by the stored needLogin
        // preference, and it passes true instead of false.
        WD.initUnion(this, true, new WInitListener() {
            @Override
            public void onInit(int code, String msg) {
            }
        });
    }

    @Override
    protected void setChannelExternalInterfaces() {
        // This channel hook registers the script entry points for the many-to-one interstitial.
        setMultipleNativeInterstitialInterface();
    }

    /**
     * 关闭原生插屏广告
     */
    @Override
    public void closeNativeInterstitialAd(final int param) {
        // Posted to the UI thread. The showing flag is not reset here; only the listener's
        // onAdClose or onAdFailed clears it.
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
        // adIds arrives already split by the script callback. The runnable captures it, and the
        // listener below, bound to this instance, drives the flag and the callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WdSDKWrapper.getInstance().initMultipleNativeInterstitialAd(EWD4Oppo.this, adIds, openId, param, limit, new WInterstitialListener() {
                    @Override
                    public void onAdShow(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdShow:" + position);
                        mMultipleNativeInterstitialShowing = true;
                        // Events carry ad type 63, the event name and the SDK position; onAdFailed
                        // alone forwards the SDK message.
                        sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdShow", position, "");
                    }

                    @Override
                    public void onAdClose(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdClose:" + position);
                        // Clearing the flag on both close and failure re-enables show; click and
                        // ready leave it as it is.
                        mMultipleNativeInterstitialShowing = false;
                        sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdClose", position, "");
                    }

                    @Override
                    public void onAdClick(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdClick:" + position);
                        sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdClick", position, "");
                    }

                    @Override
                    public void onAdReady(int position) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdReady:" + position);
                        sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdReady", position, "");
                    }

                    @Override
                    public void onAdFailed(int position, String msg) {
                        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---onAdFailed:" + position + ", msg:" + msg);
                        mMultipleNativeInterstitialShowing = false;
                        sendCallBack(WD4Oppo.AD_MULTIPLE_NATIVE_INTERSTITIAL, "onAdFailed", position, msg);
                    }
                });
            }
        });
    }

    public boolean isMultipleNativeInterstitialAdHide(int param) {
        LogUtils.e(TAG, "isMultipleNativeInterstitialAdHide---param:" + param);
        // Runs synchronously on the caller's thread because its result is returned, not posted.
        return WdSDKWrapper.getInstance().isMultipleNativeInterstitialAdHide(param);
    }

    /**
     * 展示原生插屏广告(多对1), 已在展示时不重复展示
     */
    public void showMultipleNativeInterstitialAd(final int param) {
        LogUtils.e(TAG, "showMultipleNativeInterstitialAd---param:" + param);
        // The flag is instance state and only becomes true after onAdShow, so requests made before
        // that callback are still posted.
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

    private void setMultipleNativeInterstitialInterface() {
        // For example, "a_b-open-2" gives ids ["a","b"], openId "open" and param 2. An id or
        // openId containing '-' changes the field count, and the call is dropped.
        mNativeAndroid.setExternalInterface("initMultipleNativeInterstitialAd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String param) {
                //param = ids + "-" + openId + "-" + param; 多个广告id以'_'分隔
                String[] fields = param.split("-");
                if (fields.length != 3) {
                    LogUtils.e(TAG, "initMultipleNativeInterstitialAd 参数错误，请检查");
                    return;
                }
                String adIds = fields[0];
                if (!adIds.contains("_")) {
                    LogUtils.e(TAG, "initMultipleNativeInterstitialAd 广告id 数组格式不正确: 没有'_'分隔");
                    return;
                }
                String[] adIdArray = adIds.split("_");
                // This catches "_" alone, which split turns into an empty array because trailing
                // empty strings are removed. "a_" still passes with the single id "a".
                if (adIdArray.length <= 0) {
                    LogUtils.e(TAG, "initMultipleNativeInterstitialAd 广告id 数组错误");
                    return;
                }
                // fields[2] must be a decimal int, or parseInt throws. This script path always passes
                // -1 as the limit.
                initMultipleNativeInterstitialAd(adIdArray, fields[1], Integer.parseInt(fields[2]), -1);
            }
        });
        mNativeAndroid.setExternalInterface("showMultipleNativeInterstitialAd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String param) {
                if (TextUtils.isEmpty(param)) {
                    LogUtils.e(TAG, "showMultipleNativeInterstitialAd 参数错误，请检查");
                    return;
                }
                // An empty argument is logged and ignored; anything non-numeric makes parseInt
                // throw NumberFormatException.
                showMultipleNativeInterstitialAd(Integer.parseInt(param));
            }
        });
        mNativeAndroid.setExternalInterface("isMultipleNativeInterstitialAdHide", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String param) {
                if (TextUtils.isEmpty(param)) {
                    LogUtils.e(TAG, "isMultipleNativeInterstitialAdHide 参数错误，请检查");
                    return;
                }
                boolean isHide = isMultipleNativeInterstitialAdHide(Integer.parseInt(param));
                // The result goes back to the script as the string "true" or "false". An empty
                // argument above returns without sending any reply.
                mNativeAndroid.callExternalInterface("hideMultipleNativeInterstitialAdBtn", String.valueOf(isHide));
            }
        });
    }
}
