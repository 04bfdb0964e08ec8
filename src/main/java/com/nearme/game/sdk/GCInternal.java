package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.gamecenter.GameCenterService;
import com.nearme.plugin.framework.LogUtils;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * The SDK's base: holds the game's settings, hands each request and plugin page to the game-centre
 * service and delivers the answers on the main thread.
 */
public abstract class GCInternal {
    private static final String TAG = "GCInternal";

    protected final Context mContext;
    protected final GameCenterSettings mGameCenterSettings;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected GameExitCallback mAppExitCallback;

    GCInternal(Context context, GameCenterSettings settings) {
        mContext = context.getApplicationContext();
        mGameCenterSettings = settings;
        LogUtils.sDebug = settings.isDebug;
        ProxyInstrumentationImp.install(mContext);
        // The service is given the game's settings; the game-centre app may ask the game to exit, and
        // the game's app-exit callback is told.
        GameCenterService.bind(toJson(settings), () -> mHandler.post(() -> {
            if (mAppExitCallback != null) {
                mAppExitCallback.exitGame();
            }
        }));
    }

    /** The plugin page (activity name) that opens for the biz code, or null for none. */
    protected abstract String getTargetComponent(int bizCode);

    protected void doApiRequest(int bizCode) {
        doApiRequest(bizCode, null, null);
    }

    protected void doApiRequest(int bizCode, ApiCallback callback) {
        doApiRequest(bizCode, null, callback);
    }

    protected void doApiRequest(int bizCode, Object param) {
        doApiRequest(bizCode, param, null);
    }

    protected void doApiRequest(int bizCode, Object param, ApiCallback callback) {
        LogUtils.log(TAG, "doApiRequest " + bizCode);
        GameCenterService.request(mContext, bizCode, toJson(param), onMainThread(callback));
    }

    protected void doStartPluginActivity(Activity activity, int bizCode, ApiCallback callback) {
        GameCenterService.openPage(activity, getTargetComponent(bizCode), onMainThread(callback));
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        ProxyInstrumentationImp.uninstall(mContext);
        GameCenterService.unbind();
    }

    private ApiCallback onMainThread(final ApiCallback callback) {
        if (callback == null) {
            return null;
        }
        return new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                mHandler.post(() -> callback.onSuccess(resultMsg));
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                mHandler.post(() -> callback.onFailure(resultMsg, resultCode));
            }
        };
    }

    /** A request's parameter as the service takes it: plain values as text, models as JSON of their fields. */
    private static String toJson(Object param) {
        if (param == null || param instanceof String || param instanceof Number || param instanceof Boolean) {
            return param == null ? null : String.valueOf(param);
        }
        JSONObject json = new JSONObject();
        for (Field field : param.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(param);
                json.put(field.getName(), value instanceof Date ? ((Date) value).getTime() : value);
            } catch (Exception e) {
                LogUtils.log(TAG, "toJson " + field.getName() + ": " + e);
            }
        }
        return json.toString();
    }
}
