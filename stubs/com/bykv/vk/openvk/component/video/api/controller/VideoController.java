// Stand-in for the ad SDK's video player: a plain clock over the video's duration (nothing decoded)
// whose play, pause, seek, progress, completion and error reach its lifecycle's listeners.
package com.bykv.vk.openvk.component.video.api.controller;

import android.os.Handler;
import android.os.Looper;

import com.bykv.vk.openvk.component.video.api.VideoLifecycle;
import com.bykv.vk.openvk.component.video.api.error.VideoError;

public class VideoController {

    private static final long TICK_MS = 1000;

    private interface Event {
        void send(VideoLifecycle.Listener listener);
    }

    private final VideoLifecycle lifecycle = new VideoLifecycle();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long duration;
    private long position;
    private boolean started;
    private boolean playing;
    private boolean mute;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            position = Math.min(position + TICK_MS, duration);
            tell(l -> l.onProgress(lifecycle, position, duration));
            if (position < duration) {
                handler.postDelayed(this, TICK_MS);
            } else {
                playing = false;
                started = false;
                tell(l -> l.onCompleted(lifecycle));
            }
        }
    };

    public VideoController(long durationMillis) {
        this.duration = durationMillis;
    }

    public VideoLifecycle getVideoLifecycle() {
        return lifecycle;
    }

    /** Starts, or resumes after a pause; a video without duration fails. */
    public void play() {
        if (playing) {
            return;
        }
        if (duration <= 0) {
            tell(l -> l.onError(lifecycle, new VideoError(-1, "nothing to play")));
            return;
        }
        playing = true;
        if (started) {
            tell(l -> l.onResume(lifecycle));
        } else {
            started = true;
            position = 0;
            tell(l -> l.onPlay(lifecycle, duration));
        }
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(tick);
        tell(l -> l.onPause(lifecycle));
    }

    public void seekTo(long positionMillis) {
        position = Math.max(0, Math.min(positionMillis, duration));
        tell(l -> l.onProgress(lifecycle, position, duration));
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    private void tell(Event event) {
        for (VideoLifecycle.Listener listener : lifecycle.getListeners()) {
            event.send(listener);
        }
    }
}
