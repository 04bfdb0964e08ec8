package com.dalvilix.wd.platform;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalvilix.utils.LogUtils;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * The Egret host activity. The script calls the external interfaces the subclass registers on the
 * native player; events go back to the script's "onCallBack" interface.
 */
public abstract class EWD extends Activity {

    private static final String TAG = "EWD";

    protected EgretNativeAndroid mNativeAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNativeAndroid = new EgretNativeAndroid(this);
        mNativeAndroid.setExternalInterface("closeNativeInterstitialAd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String param) {
                if (TextUtils.isEmpty(param)) {
                    LogUtils.e(TAG, "closeNativeInterstitialAd 参数错误，请检查");
                    return;
                }
                closeNativeInterstitialAd(Integer.parseInt(param));
            }
        });
        setChannelExternalInterfaces();
    }

    /** Registers the channel's external interfaces on mNativeAndroid; called once, from onCreate. */
    protected abstract void setChannelExternalInterfaces();

    public abstract void closeNativeInterstitialAd(int param);

    /** Calls the script's "onCallBack" interface with {type, event, position, msg}. */
    public void sendCallBack(int type, String event, int position, String msg) {
        mNativeAndroid.callExternalInterface("onCallBack", WD.callBackMessage(type, event, position, msg));
    }
}
