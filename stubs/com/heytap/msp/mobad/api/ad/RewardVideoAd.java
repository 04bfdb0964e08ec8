// Stand-in for the ad SDK's reward video (the SDK can't be had): loads fill unless marked no-fill, a show plays at once.
package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reward videos whose callbacks run on the main looper: loading fails with CODE_NO_FILL for
 * position ids in the static no-fill set and otherwise marks the ad loaded; showing uses up that
 * load and fires start, reward, complete and close, or a play error.
 */
public class RewardVideoAd {

    private static final String TAG = "RewardVideoAd";
    public static final int CODE_NO_FILL = 1;
    private static final Set<String> NO_FILL = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> REWARD_SCENES = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String posId;
    private IRewardVideoAdListener listener;
    private boolean loaded;

    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        Log.i(TAG, "new RewardVideoAd posId=" + posId);
        this.posId = posId;
        this.listener = listener;
    }

    /** Marks (or clears) a position id as having no ad to fill. */
    public static void setNoFill(String posId, boolean noFill) {
        if (noFill) {
            NO_FILL.add(posId);
        } else {
            NO_FILL.remove(posId);
        }
    }

    static boolean isNoFill(String posId) {
        return NO_FILL.contains(posId);
    }

    /** The reward scene that ads of a position id carry (0 when not set). */
    public static void setRewardScene(String posId, int scene) {
        REWARD_SCENES.put(posId, scene);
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
                listener.onAdSuccess();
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
                listener.onVideoPlayError("ad not loaded");
                return;
            }
            loaded = false;
            listener.onVideoPlayStart();
            listener.onReward();
            listener.onVideoPlayComplete();
            listener.onVideoPlayClose(0);
        });
    }

    public int getRewardScene() {
        return REWARD_SCENES.getOrDefault(posId, 0);
    }

    public void destroyAd() {
        Log.i(TAG, "destroyAd posId=" + posId);
        listener = null;
    }
}
