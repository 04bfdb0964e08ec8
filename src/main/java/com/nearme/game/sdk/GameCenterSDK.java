/*
 * One instance, made when the class loads, holds the GCInternalImpl that init creates. Every
 * instance method forwards its arguments unchanged to the matching method on it, so nothing is
 * decided here. init has to run before any instance method: until then mGCInternal is null and
 * each call throws NullPointerException. Calling init again swaps in a new implementation, which
 * later calls then reach. startFromGameCenter goes to a static method and so works before init.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

/** The game-centre SDK's entry: init once from the game's manifest, then each call goes to GCInternalImpl. */
public final class GameCenterSDK {
    /**
     * A static final field set during class initialisation, so getInstance never returns null and
     * needs no locking.
     */
    private static final GameCenterSDK sInstance = new GameCenterSDK();
    private GCInternalImpl mGCInternal;

    private GameCenterSDK() {
    }

    public static GameCenterSDK getInstance() {
        return sInstance;
    }

    /** Reads the game's settings from its manifest meta-data; throws when app_key is missing. */
    public static void init(String appSecret, Context context) {
        // If the constructor throws, the assignment is skipped and the field keeps its earlier
        // value, which is null on a first init.
        sInstance.mGCInternal = new GCInternalImpl(context, appSecret);
    }

    public static boolean startFromGameCenter(Context context, Intent intent) {
        return GCInternalImpl.startFromGameCenter(context, intent);
    }

    public void onExit(Activity activity, GameExitCallback callback, boolean showDialog) {
        mGCInternal.onExit(activity, callback, showDialog);
    }

    public void onAppExit(GameExitCallback callback) {
        mGCInternal.onAppExit(callback);
    }

    public void doLogin(Context context, ApiCallback callback) {
        mGCInternal.doLogin(context, callback);
    }

    public void doSinglePay(Context context, PayInfo payInfo, SinglePayCallback callback) {
        // The pay calls map to the ...Request methods; this one takes a SinglePayCallback, whose
        // interface also has a carrier-pay method.
        mGCInternal.doSinglePayRequest(context, payInfo, callback);
    }

    public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
        mGCInternal.doPayRequest(context, payInfo, callback);
    }

    public void doRenewPay(Context context, PayInfo payInfo, ApiCallback callback) {
        mGCInternal.doRenewPayRequest(context, payInfo, callback);
    }

    /**
     * Takes only the agreement number, with no PayInfo.
     */
    public void doCancelRenew(String agreementNo, ApiCallback callback) {
        mGCInternal.doCancelRenewRequest(agreementNo, callback);
    }

    public void checkPayResult(String data, ApiCallback callback) {
        mGCInternal.checkPayResult(data, callback);
    }

    public void doGetUserInfo(ReqUserInfoParam param, ApiCallback callback) {
        mGCInternal.doGetUserInfo(param, callback);
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        mGCInternal.doGetTokenAndSsoid(callback);
    }

    public void doGetVerifiedInfo(ApiCallback callback) {
        mGCInternal.doGetVerifiedInfo(callback);
    }

    /**
     * The Boolean is boxed, so null is accepted here and passed on as is.
     */
    public void doChangeCombineMode(Boolean isCombineMode, ApiCallback callback) {
        mGCInternal.doChangeCombineMode(isCombineMode, callback);
    }

    public void doGetForumUrl(ApiCallback callback) {
        mGCInternal.doGetForumUrl(callback);
    }

    /**
     * This call and the two children-monitor reports take no callback, so the caller learns no
     * outcome.
     */
    public void doReportData(ReportParam param) {
        mGCInternal.doReportData(param);
    }

    public void doReportChildrenMonitor(ReportChildrenMonitorParam param) {
        mGCInternal.doReportChildrenMonitor(param);
    }

    public void doWriteChildrenMonitor(ReportChildrenMonitorParam param) {
        mGCInternal.doWriteChildrenMonitor(param);
    }

    public void doReportUserGameInfoData(ReportUserGameInfoParam param, ApiCallback callback) {
        mGCInternal.doReportUserGameInfoData(param, callback);
    }

    /**
     * Also takes no callback; the age is forwarded as given, with no range check here.
     */
    public void modifyAge(int age) {
        mGCInternal.modifyAge(age);
    }

    public void doJumpPostsDetail(String data, ApiCallback callback) {
        mGCInternal.doJumpPostsDetail(data, callback);
    }

    public void doJumpGameRecommend(String origin, String secret, ApiCallback callback) {
        mGCInternal.doJumpGameRecommend(origin, secret, callback);
    }

    public void doCheckGameRecommendSetup(String masterPkgName, String slavePkgName, ApiCallback callback) {
        mGCInternal.doCheckGameRecommendSetup(masterPkgName, slavePkgName, callback);
    }

    public void doUploadGameRecommendAward(String orderId, ApiCallback callback) {
        mGCInternal.doUploadGameRecommendAward(orderId, callback);
    }

    public void getNewestVersionCode(ApiCallback callback) {
        mGCInternal.getNewestVersionCode(callback);
    }

    public void checkMonitorFile(ApiCallback callback) {
        mGCInternal.checkMonitorFile(callback);
    }

    public void doGetVIPGrade(ApiCallback callback) {
        mGCInternal.doGetVIPGrade(callback);
    }

    public void doGetGameVIPState(ApiCallback callback) {
        mGCInternal.doGetGameVIPState(callback);
    }

    public void doJumpGCPrivilegePage(ApiCallback callback) {
        mGCInternal.doJumpGCPrivilegePage(callback);
    }

    public void doJumpHome(Context context, ApiCallback callback) {
        mGCInternal.doJumpHome(context, callback);
    }

    /**
     * Unlike doJumpHome, this takes neither a context nor a callback.
     */
    public void jumpHome() {
        mGCInternal.jumpHome();
    }

    public void jumpLeisureSubject() {
        mGCInternal.jumpLeisureSubject();
    }

    public void doRouter(String data, ApiCallback callback) {
        mGCInternal.doRouter(data, callback);
    }

    public void jumpHttp(String data, ApiCallback callback) {
        mGCInternal.jumpHttp(data, callback);
    }

    public void launchGameCenter(Context context) {
        mGCInternal.launchGameCenter(context);
    }

    public void startChildrenMonitor(Activity activity) {
        mGCInternal.startChildrenMonitor(activity);
    }

    /**
     * The MotionEvent is forwarded as received, on the caller's thread.
     */
    public void touchMonitor(MotionEvent ev) {
        mGCInternal.touchMonitor(ev);
    }
}
