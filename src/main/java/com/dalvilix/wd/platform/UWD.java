package com.dalvilix.wd.platform;

import android.os.Bundle;

import com.dalvilix.wd.oppo.WdSDKWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity host activity. The script calls the subclass's instance methods; events go back to the
 * script's game object "WD", method "onCallBack".
 */
public abstract class UWD extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WdSDKWrapper.getInstance().init(this);
    }

    public abstract void closeNativeInterstitialAd(int param);

    /** Sends {type, event, position, msg} to the script's WD.onCallBack. */
    public void sendCallBack(int type, String event, int position, String msg) {
        UnityPlayer.UnitySendMessage("WD", "onCallBack", WD.callBackMessage(type, event, position, msg));
    }
}
