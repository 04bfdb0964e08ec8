// Stand-in for the ad SDK's video player lifecycle: the listeners its player tells of what happens.
package com.bykv.vk.openvk.component.video.api;

import com.bykv.vk.openvk.component.video.api.error.VideoError;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class VideoLifecycle {

    public interface Listener {
        void onPlay(VideoLifecycle lifecycle, long duration);

        void onProgress(VideoLifecycle lifecycle, long progress, long playDuration);

        void onStateChanged(VideoLifecycle lifecycle, int state);

        void onPlayDurationChanged(VideoLifecycle lifecycle, int playDuration);

        void onErrorRetry(VideoLifecycle lifecycle, int errorType, int errorTimes, int lastPlayProgress);

        void onErrorInfo(VideoLifecycle lifecycle, JSONObject errorInfo, String source);

        void onPlayTimesChanged(VideoLifecycle lifecycle, int times, int playTime);

        void onError(VideoLifecycle lifecycle, VideoError videoError);

        void onStarted(VideoLifecycle lifecycle);

        void onStopped(VideoLifecycle lifecycle);

        void onPlayErrorChanged(VideoLifecycle lifecycle, boolean playError);

        void onPause(VideoLifecycle lifecycle);

        void onResume(VideoLifecycle lifecycle);

        void onCompleted(VideoLifecycle lifecycle);
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** A copy, so that a listener may remove itself while being told. */
    public List<Listener> getListeners() {
        return new ArrayList<>(listeners);
    }
}
