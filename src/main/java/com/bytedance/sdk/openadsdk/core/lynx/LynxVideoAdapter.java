/*
 * Bridges a Lynx video element to the ad's native video player. When built inside a LynxContext,
 * it reads shared data: the ad material, a SoftReference to the NativeExpressHolder that supplies
 * the VideoController, and a TTLynxView that takes this adapter as its render result listener.
 * Control props such as pause, seek and mute go to whichever controller the holder returns at call
 * time. While the view is attached, a VideoEventForwarder listens on the controller's lifecycle
 * and reports playback events through the VideoEventReporter.
 */
package com.bytedance.sdk.openadsdk.core.lynx;

import android.content.Context;

import com.bykv.vk.openvk.component.video.api.VideoLifecycle;
import com.bykv.vk.openvk.component.video.api.controller.VideoController;
import com.bykv.vk.openvk.component.video.api.error.VideoError;
import com.bytedance.sdk.component.lynx.element.video.LynxVideoView;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.core.nativeexpress.NativeExpressHolder;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.lynx.tasm.behavior.LynxContext;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONObject;

public class LynxVideoAdapter extends LynxVideoView implements TTLynxView.RenderResultListener {

    /**
     * Filled with an empty MaterialMeta when the context provides none, so the field is never null
     * after construction.
     */
    private MaterialMeta materialMeta;
    /**
     * Copied into the forwarder when it is first created; a later change does not reach an
     * existing forwarder.
     */
    private VideoEventReporter eventReporter;

    /**
     * Held softly; once cleared, every controller lookup returns null and the control methods do
     * nothing.
     */
    private SoftReference<NativeExpressHolder> videoControllerRef;

    /**
     * Created on first registration and then reused, so detach removes the same instance attach
     * added.
     */
    private VideoEventForwarder forwarder;

    public LynxVideoAdapter(Context context) {
        super(context);
        initFromContext();
    }

    /**
     * Shared data is read only when the view's Context is itself a LynxContext; otherwise only the
     * fallback material is set.
     */
    private void initFromContext() {
        LynxContext lynxContext = getLynxContext();
        if (lynxContext != null) {
            Object o = lynxContext.getSharedData("_material_meta");
            if (o instanceof MaterialMeta) {
                materialMeta = (MaterialMeta) o;
            }
            readVideoControllerRef(lynxContext);
            bindRenderResultProvider(lynxContext);
        }
        if (materialMeta == null) {
            materialMeta = new MaterialMeta();
        }
    }

    private void bindRenderResultProvider(LynxContext lynxContext) {
        Object o = lynxContext.getSharedData("_render_result_provider");
        if (o != null && o instanceof TTLynxView) {
            ((TTLynxView)o).setRenderResultListener(this);
        }
    }

    /**
     * Stops quietly when the holder, controller or lifecycle is unavailable, leaving events
     * unreported.
     */
    private void registerVideoListener() {
        VideoController videoController = getVideoController();
        Logger.debug("LynxVideoAdapter", "init videoController ---" + videoController);
        if (videoController == null) return;
        VideoLifecycle lifecycle = videoController.getVideoLifecycle();
        if (lifecycle == null) return;

        if (forwarder == null) {
            forwarder = new VideoEventForwarder(eventReporter);
        }
        // Paired with removeListener in unregisterVideoListener when the view detaches.
        lifecycle.addListener(forwarder);
    }

    private void readVideoControllerRef(LynxContext lynxContext) {
        Object o = lynxContext.getSharedData("_video_controller_provider_ref");
        if (o != null && o instanceof SoftReference) {
            this.videoControllerRef = (SoftReference<NativeExpressHolder>) o;
        }
    }

    /**
     * Looks the controller up afresh, so if the holder has been cleared since registration, this
     * does not remove the listener.
     */
    private void unregisterVideoListener() {
        VideoController videoController = getVideoController();
        Logger.debug("LynxVideoAdapter", "init videoController ---" + videoController);
        if (videoController == null) return;
        VideoLifecycle lifecycle = videoController.getVideoLifecycle();
        if (lifecycle == null) return;
        lifecycle.removeListener(forwarder);
    }


    private LynxContext getLynxContext() {
        Context context = getContext();
        if (context != null && context instanceof LynxContext) {
            return (LynxContext) context;
        }
        return null;
    }

    /**
     * Resolved on every call rather than cached, so control methods always reach the holder's
     * current controller.
     */
    private VideoController getVideoController() {
        if (videoControllerRef == null) return null;
        NativeExpressHolder controllerHolder = videoControllerRef.get();
        if (controllerHolder == null) return null;
        return controllerHolder.getVideoController();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is deferred to a later turn of the main loop instead of running during
        // attach, and skipped when the view has detached by then.
        post(new Runnable() {
            @Override
            public void run() {
                // Skipping registration when detach already happened keeps add and remove calls
                // paired.
                if (isAttachedToWindow()) {
                    registerVideoListener();
                }
            }
        });

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterVideoListener();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void onPropsUpdateOnce() {
    }


    public void pause() {
        VideoController videoController = getVideoController();
        if (videoController != null) {
            videoController.pause();
        }
    }

    public void performZoom() {

    }

    public void performZoomOut() {

    }

    public void playReal() {

    }

    /**
     * Seeks only when the flag is true; with false the call does nothing.
     */
    public void seek(int position, boolean b) {
        VideoController videoController = getVideoController();
        if (videoController != null && b) {
            videoController.seekTo(position);
        }
    }

    public void setAutoLifecycle(boolean autoLifecycle) {

    }

    public void setAutoPlay(boolean autoPlay) {

    }

    public void setDeviceChangeAware(boolean deviceChangeAware) {

    }

    public void setInitTime(int initTime) {

    }

    public void setLoop(boolean loop) {

    }

    public void setMuted(boolean muted) {
        VideoController videoController = getVideoController();
        if (videoController != null) {
            videoController.setMute(muted);
        }
    }

    public void setObjectFit(String objectFit) {

    }

    public void setPoster(String poster) {
        // Writes into the material's video info, which may belong to the empty fallback material
        // when the context gave none.
        this.materialMeta.getVideoInfo().setCoverUrl(poster);
    }

    public void setPreload(boolean preload) {

    }

    public void setRate(int rate) {

    }

    public void setSinglePlayer(boolean singlePlayer) {

    }

    public void setSrc(String src) {
    }

    public void setVideoEventReporter(VideoEventReporter videoEventReporter) {
        // Must be set before the first registration after attach, because the forwarder copies the
        // reporter when it is created.
        this.eventReporter = videoEventReporter;
    }

    public void setVolume(float volume) {

    }

    /**
     * Turns lifecycle callbacks into named reporter events. Callbacks with empty bodies report
     * nothing, and every event except progress carries an empty map.
     */
    private static final class VideoEventForwarder implements VideoLifecycle.Listener {
        private VideoEventReporter reporter;

        public VideoEventForwarder(VideoEventReporter reporter) {
            this.reporter = reporter;
        }

        @Override
        public void onPlay(VideoLifecycle lifecycle, long duration) {
            Logger.debug("LynxVideoAdapter", "onPlay");
            HashMap<String, Object> map = new HashMap<>();
            reporter.report("onPlay", map);
        }

        @Override
        public void onProgress(VideoLifecycle lifecycle, long progress, long playDuration) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("progress", progress);
            // Reported under the name onProgressChange, with progress boxed as a Long.
            reporter.report("onProgressChange", map);
        }

        @Override
        public void onStateChanged(VideoLifecycle lifecycle, int state) {

        }

        @Override
        public void onPlayDurationChanged(VideoLifecycle lifecycle, int playDuration) {

        }

        @Override
        public void onErrorRetry(VideoLifecycle lifecycle, int errorType, int errorTimes, int lastPlayProgress) {

        }

        @Override
        public void onErrorInfo(VideoLifecycle lifecycle, JSONObject errorInfo, String source) {

        }

        @Override
        public void onPlayTimesChanged(VideoLifecycle lifecycle, int times, int playTime) {
        }

        @Override
        public void onError(VideoLifecycle lifecycle, VideoError videoError) {
            // Error code and message go only to the log; the reported map stays empty.
            if (videoError != null) {
                Logger.debug("LynxVideoAdapter", "onError:" + videoError.getErrorCode()+","+ videoError.getErrorMessage());
            }
            HashMap<String, Object> map = new HashMap<>();
            reporter.report("onError", map);
        }

        @Override
        public void onStarted(VideoLifecycle lifecycle) {

        }

        @Override
        public void onStopped(VideoLifecycle lifecycle) {

        }

        @Override
        public void onPlayErrorChanged(VideoLifecycle lifecycle, boolean playError) {
        }

        @Override
        public void onPause(VideoLifecycle lifecycle) {
            Logger.debug("LynxVideoAdapter", "onPause");
            HashMap<String, Object> map = new HashMap<>();
            reporter.report("onPause", map);
        }

        @Override
        public void onResume(VideoLifecycle lifecycle) {
            Logger.debug("LynxVideoAdapter", "onResume");
            HashMap<String, Object> map = new HashMap<>();
            // Resume reuses the onPlay name, so a reporter cannot tell a resume from a first play.
            reporter.report("onPlay", map);
        }

        @Override
        public void onCompleted(VideoLifecycle lifecycle) {
            HashMap<String, Object> map = new HashMap<>();
            reporter.report("onCompleted", map);
        }
    }
}
