package com.dalvilix.wd.platform;

import android.os.Bundle;

import com.dalvilix.wd.oppo.WdSDKWrapper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The Cocos2d-x host activity. The script calls the subclass's static methods; events go back to
 * the script's WD.onCallBack through the engine's script bridge.
 */
public class CWD extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WdSDKWrapper.getInstance().init(this);
    }

    /** Calls WD.onCallBack({type, event, position, msg}) in the script, on the engine's thread. */
    public static void sendCallBack(int type, String event, int position, String msg) {
        final String script = "WD.onCallBack(" + WD.callBackMessage(type, event, position, msg) + ")";
        ((Cocos2dxActivity) Cocos2dxHelper.getActivity()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
