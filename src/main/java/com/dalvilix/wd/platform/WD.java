package com.dalvilix.wd.platform;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.dalvilix.utils.LogUtils;
import com.dalvilix.wd.listener.WInitListener;
import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The channel's entry points for the game: the union init (the channel SDK's init and login).
 * The SDK's app secret is the manifest meta-data "app_secret".
 */
public class WD {

    private static final String TAG = "WD";

    /**
     * Inits the game-centre SDK and logs in; the listener gets 0 and the login's answer, or the
     * failure's code and message. postToUiThread: post the work to the activity's UI thread, for a
     * caller that may be on another thread.
     */
    public static void initUnion(final Activity activity, boolean postToUiThread, final WInitListener listener) {
        Runnable initAndLogin = new Runnable() {
            @Override
            public void run() {
                LogUtils.e(TAG, "initUnion---init and login");
                GameCenterSDK.init(appSecret(activity), activity);
                GameCenterSDK.getInstance().doLogin(activity, new ApiCallback() {
                    @Override
                    public void onSuccess(String resultMsg) {
                        LogUtils.e(TAG, "initUnion---login success:" + resultMsg);
                        listener.onInit(0, resultMsg);
                    }

                    @Override
                    public void onFailure(String resultMsg, int resultCode) {
                        LogUtils.e(TAG, "initUnion---login failed, code:" + resultCode + ", msg:" + resultMsg);
                        listener.onInit(resultCode, resultMsg);
                    }
                });
            }
        };
        if (postToUiThread) {
            activity.runOnUiThread(initAndLogin);
        } else {
            initAndLogin.run();
        }
    }

    private static String appSecret(Activity activity) {
        try {
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("app_secret");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The message the hosts send to the script: {"type", "event", "position", "msg"}. */
    static String callBackMessage(int type, String event, int position, String msg) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("event", event);
        message.put("position", position);
        message.put("msg", msg);
        return new JSONObject(message).toString();
    }
}
