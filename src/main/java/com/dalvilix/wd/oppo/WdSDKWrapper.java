package com.dalvilix.wd.oppo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalvilix.utils.LogUtils;
import com.dalvilix.utils.SharedPrefsUtils;
import com.dalvilix.wd.bean.AdSwitchBean;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The wrapper's single instance: its calls to the wrapper's server, whose base URL is the
 * manifest meta-data "wd_server_url". Server calls block, so callers run them on a worker thread.
 */
public class WdSDKWrapper {

    private static final String TAG = "WdSDKWrapper";
    private static final String SERVER_URL_KEY = "wd_server_url";
    private static volatile WdSDKWrapper sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    /** The application context of the last server call, for the settings. */
    private Context mContext;

    public static WdSDKWrapper getInstance() {
        if (sInstance == null) {
            synchronized (WdSDKWrapper.class) {
                if (sInstance == null) {
                    sInstance = new WdSDKWrapper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Asks the server for the ad switch data of param; stores the "needLogin" value it carries.
     * Returns null when there is none.
     */
    public AdSwitchBean requestAdSwitch(Context context, String openId, int param) {
        mContext = context.getApplicationContext();
        try (Response response = get(serverUrl().newBuilder().addPathSegment("adSwitch")
                .addQueryParameter("param", String.valueOf(param))
                .addQueryParameter("openId", openId).build())) {
            if (!response.isSuccessful()) {
                LogUtils.e(TAG, "requestAdSwitch---param:" + param + ", code:" + response.code());
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            if (json.has("needLogin")) {
                SharedPrefsUtils.put(mContext, "needLogin", json.getBoolean("needLogin"));
            }
            return new AdSwitchBean(json);
        } catch (Exception e) {
            LogUtils.e(TAG, "requestAdSwitch---param:" + param + ", error:" + e);
            return null;
        }
    }

    private Response get(HttpUrl url) throws IOException {
        return mClient.newCall(new Request.Builder().url(url).build()).execute();
    }

    private HttpUrl serverUrl() throws PackageManager.NameNotFoundException {
        ApplicationInfo info = mContext.getPackageManager()
                .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        return HttpUrl.get(info.metaData.getString(SERVER_URL_KEY));
    }
}
