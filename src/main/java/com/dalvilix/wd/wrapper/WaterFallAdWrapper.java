/*
 * Holds the game's inputs for one waterfall ad. On init it fetches that param's ad switch data on
 * a new worker thread, because the server call blocks. A successful fetch sets mAdBean and then
 * canShow, and a failed one leaves both untouched.
 */
package com.dalvilix.wd.wrapper;

import android.app.Activity;

import com.dalvilix.utils.LogUtils;
import com.dalvilix.wd.bean.AdSwitchBean;
import com.dalvilix.wd.listener.WWaterFallListener;
import com.dalvilix.wd.oppo.WdSDKWrapper;

import java.lang.ref.WeakReference;

/**
 * Base of the waterfall ads: holds what the game passed in, and the ad switch data of the param,
 * which init asks the wrapper's server for. Until it arrives canShow stays false.
 */
public abstract class WaterFallAdWrapper {

    private static final String TAG = "WaterFallAdWrapper";

    /**
     * Starts out empty, so get() returns null before init. The weak reference does not keep the
     * activity alive.
     */
    protected WeakReference<Activity> mActivity = new WeakReference<>(null);
    protected String mOpenId;
    protected String mAdId;
    protected int mParam;
    protected WWaterFallListener mListener;
    protected volatile AdSwitchBean mAdBean;
    protected volatile boolean canShow;
    protected boolean isAdReady;

    protected void init(Activity activity, String openId, String adId, int param, int type) {
        mActivity = new WeakReference<>(activity);
        mOpenId = openId;
        mAdId = adId;
        mParam = param;
        if (activity == null) {
            LogUtils.e(TAG, "activity为空，无法请求广告开关数据");
            return;
        }
        // The final copy lets the thread capture the activity. The thread reads mOpenId and mParam
        // only when it runs, so a second init before then changes what is requested.
        final Activity context = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdSwitchBean bean = WdSDKWrapper.getInstance().requestAdSwitch(context, mOpenId, mParam);
                if (bean != null) {
                    // Both fields are volatile and mAdBean is written first. A thread that sees
                    // canShow true therefore also sees the new bean.
                    mAdBean = bean;
                    canShow = true;
                }
            }
        }).start();
    }

    public void setListener(WWaterFallListener listener) {
        mListener = listener;
    }

    public abstract void initAd();

    public abstract void loadAd();

    public abstract boolean showAd();

    public abstract void closeWaterFallAd();

    public abstract void destroyAd();
}
