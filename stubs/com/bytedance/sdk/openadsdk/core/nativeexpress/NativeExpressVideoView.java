// Stand-in for the ad SDK's express video ad view: holds its video model and the app's video listener.
package com.bytedance.sdk.openadsdk.core.nativeexpress;

import android.content.Context;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSlot;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.multipro.model.VideoModel;

/**
 * A FrameLayout that wraps the given material and code id in a VideoModel when built and keeps a
 * video ad listener the caller can set.
 */
public class NativeExpressVideoView extends FrameLayout {

    private final VideoModel videoModel;
    private TTNativeExpressAd.ExpressVideoAdListener videoAdListener;

    public NativeExpressVideoView(Context context, MaterialMeta meta, TTAdSlot adSlot, String codeId) {
        super(context);
        videoModel = new VideoModel(meta, codeId);
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }

    public TTNativeExpressAd.ExpressVideoAdListener getVideoAdListener() {
        return videoAdListener;
    }

    public void setVideoAdListener(TTNativeExpressAd.ExpressVideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }
}
