package com.dalvilix.wd.platform;

import android.app.Activity;
import android.os.Bundle;

import org.egret.egretnativeandroid.EgretNativeAndroid;

/**
 * The Egret host activity. The script calls the external interfaces the subclass registers on the
 * native player; events go back to the script's "onCallBack" interface.
 */
public abstract class EWD extends Activity {

    protected EgretNativeAndroid mNativeAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNativeAndroid = new EgretNativeAndroid(this);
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
