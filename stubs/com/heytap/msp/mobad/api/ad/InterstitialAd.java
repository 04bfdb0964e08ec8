// Stand-in for the ad SDK's native interstitial (the SDK can't be had): loads fill unless marked no-fill, a shown ad stays until closed.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    public static final int CODE_NO_FILL = 1;
    public static final int CODE_NOT_LOADED = 2;
    private static final Set<String> NO_FILL = ConcurrentHashMap.newKeySet();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String posId;
    private IInterstitialAdListener listener;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Activity activity, String posId) {
        Log.i(TAG, "new InterstitialAd posId=" + posId);
        this.posId = posId;
    }

    /** Marks (or clears) a position id as having no ad to fill. */
    public static void setNoFill(String posId, boolean noFill) {
        if (noFill) {
            NO_FILL.add(posId);
        } else {
            NO_FILL.remove(posId);
        }
    }

    public void setAdListener(IInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd posId=" + posId);
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (NO_FILL.contains(posId)) {
                listener.onAdFailed(CODE_NO_FILL, "no fill for " + posId);
            } else {
                loaded = true;
                listener.onAdReady();
            }
        });
    }

    public void showAd() {
        Log.i(TAG, "showAd posId=" + posId + " loaded=" + loaded);
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (!loaded) {
                listener.onAdFailed(CODE_NOT_LOADED, "ad not loaded");
                return;
            }
            loaded = false;
            showing = true;
            listener.onAdShow();
        });
    }

    /** Takes a shown ad off the screen. */
    public void closeAd() {
        Log.i(TAG, "closeAd posId=" + posId + " showing=" + showing);
        handler.post(() -> {
            if (listener != null && showing) {
                showing = false;
                listener.onAdClose();
            }
        });
    }

    public void destroyAd() {
        Log.i(TAG, "destroyAd posId=" + posId);
        listener = null;
    }
}
