// Stand-in for the ad SDK's native interstitial (the SDK can't be had): loads fill unless the id is marked no-fill, a shown ad stays until closed.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";
    public static final int CODE_NO_FILL = 1;
    public static final int CODE_NOT_LOADED = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String posId;
    private IInterstitialAdListener listener;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Activity activity, String posId) {
        Log.i(TAG, "new InterstitialAd posId=" + posId);
        this.posId = posId;
    }

    public void setAdListener(IInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd posId=" + posId);
        handler.post(() -> {
            // a position id marked no-fill (RewardVideoAd.setNoFill) fills no ad of any kind
            loaded = !RewardVideoAd.isNoFill(posId);
            if (listener != null && loaded) {
                listener.onAdReady();
            } else if (listener != null) {
                listener.onAdFailed(CODE_NO_FILL, "no fill for " + posId);
            }
        });
    }

    public void showAd() {
        Log.i(TAG, "showAd posId=" + posId + " loaded=" + loaded);
        handler.post(() -> {
            showing = loaded;
            loaded = false;
            if (listener != null && showing) {
                listener.onAdShow();
            } else if (listener != null) {
                listener.onAdFailed(CODE_NOT_LOADED, "ad not loaded");
            }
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
