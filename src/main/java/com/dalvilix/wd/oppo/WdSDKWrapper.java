package com.dalvilix.wd.oppo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalvilix.utils.LogUtils;
import com.dalvilix.utils.SharedPrefsUtils;
import com.dalvilix.wd.bean.AdSwitchBean;
import com.dalvilix.wd.listener.WInterstitialListener;
import com.dalvilix.wd.util.WdUtils;
import com.heytap.msp.mobad.api.ad.InterstitialAd;
import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The wrapper's single instance: its calls to the wrapper's server, whose base URL is the
 * manifest meta-data "wd_server_url", and the native interstitials (many ids to one ad, one per
 * param). Server calls block, so callers run them on a worker thread; the ad calls run on the
 * main thread.
 */
public class WdSDKWrapper {

    private static final String TAG = "WdSDKWrapper";
    private static final String SERVER_URL_KEY = "wd_server_url";
    private static volatile WdSDKWrapper sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    /** The application context of the last server call, for the settings. */
    private Context mContext;
    private final Map<Integer, NativeInterstitial> mInterstitials = new HashMap<>();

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

    /** Keeps the application context for the server calls that take none (sendInfoToServerResult). */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Reports an event to the server; true when the server took it. Blocks. */
    public boolean sendInfoToServerResult(String event) {
        try (Response response = get(serverUrl().newBuilder().addPathSegment("report")
                .addQueryParameter("event", event)
                .addQueryParameter("pkg", mContext.getPackageName()).build())) {
            return response.isSuccessful() && new JSONObject(response.body().string()).optInt("code", -1) == 0;
        } catch (Exception e) {
            LogUtils.e(TAG, "sendInfoToServerResult---event:" + event + ", error:" + e);
            return false;
        }
    }

    /**
     * Loads the native interstitial of param: the ids are tried in order until one loads (onAdReady),
     * or the listener gets one failure after the last. limit is the shows per day, -1 for none.
     */
    public void initMultipleNativeInterstitialAd(Activity activity, String[] adIds, String openId, int param, int limit, WInterstitialListener listener) {
        LogUtils.e(TAG, "initMultipleNativeInterstitialAd---openId:" + openId + ", param:" + param);
        NativeInterstitial interstitial = new NativeInterstitial(activity, adIds, param, limit, listener);
        NativeInterstitial old = mInterstitials.put(param, interstitial);
        if (old != null) {
            old.destroy();
        }
        interstitial.load(0);
    }

    public void showMultipleNativeInterstitialAd(int param) {
        NativeInterstitial interstitial = mInterstitials.get(param);
        if (interstitial == null) {
            LogUtils.e(TAG, "showMultipleNativeInterstitialAd---not initialized, param:" + param);
            return;
        }
        interstitial.show();
    }

    public void closeNativeInterstitialAd(int param) {
        NativeInterstitial interstitial = mInterstitials.get(param);
        if (interstitial != null && interstitial.ad != null) {
            interstitial.ad.closeAd();
        }
    }

    /** True when the game should hide its button: nothing loaded, or the day's limit reached. */
    public boolean isMultipleNativeInterstitialAdHide(int param) {
        NativeInterstitial interstitial = mInterstitials.get(param);
        return interstitial == null || !interstitial.loaded || interstitial.limitReached();
    }

    /** Destroys the native interstitials loaded for activity. */
    public void onMultipleNativeInterstitialAdDestroy(Activity activity) {
        Iterator<NativeInterstitial> it = mInterstitials.values().iterator();
        while (it.hasNext()) {
            NativeInterstitial interstitial = it.next();
            if (interstitial.activity == activity) {
                interstitial.destroy();
                it.remove();
            }
        }
    }

    private static class NativeInterstitial {
        final Activity activity;
        final String[] ids;
        final int param;
        final int limit;
        final WInterstitialListener listener;
        InterstitialAd ad;
        boolean loaded;

        NativeInterstitial(Activity activity, String[] ids, int param, int limit, WInterstitialListener listener) {
            this.activity = activity;
            this.ids = ids;
            this.param = param;
            this.limit = limit;
            this.listener = listener;
        }

        String countKey() {
            return WdUtils.getCurrentDay() + "_multiple_native_interstitial_" + param;
        }

        boolean limitReached() {
            return limit != -1 && (int) SharedPrefsUtils.get(activity, countKey(), 0) >= limit;
        }

        void load(final int index) {
            if (index >= ids.length) {
                listener.onAdFailed(param, "no ad id");
                return;
            }
            ad = new InterstitialAd(activity, ids[index]);
            ad.setAdListener(new IInterstitialAdListener() {
                @Override
                public void onAdReady() {
                    loaded = true;
                    listener.onAdReady(param);
                }

                @Override
                public void onAdShow() {
                    SharedPrefsUtils.put(activity, countKey(), (int) SharedPrefsUtils.get(activity, countKey(), 0) + 1);
                    listener.onAdShow(param);
                }

                @Override
                public void onAdClick() {
                    listener.onAdClick(param);
                }

                @Override
                public void onAdClose() {
                    listener.onAdClose(param);
                    // A shown ad is spent: load the next one from the first id.
                    destroy();
                    load(0);
                }

                @Override
                public void onAdFailed(int code, String msg) {
                    LogUtils.e(TAG, "native interstitial " + ids[index] + " failed, code:" + code + ", msg:" + msg);
                    destroy();
                    if (index + 1 < ids.length) {
                        load(index + 1);
                    } else {
                        listener.onAdFailed(param, code + "," + msg);
                    }
                }
            });
            ad.loadAd();
        }

        void show() {
            if (!loaded || limitReached()) {
                listener.onAdFailed(param, loaded ? "show limit reached" : "ad not loaded");
                return;
            }
            loaded = false;
            ad.showAd();
        }

        void destroy() {
            loaded = false;
            if (ad != null) {
                ad.destroyAd();
                ad = null;
            }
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
