/*
 * Builds and fronts an express video ad view for a slot. The createNativeVideoView override builds
 * a NativeExpressVideoView from the context, material, slot and code id. getVideoModel and
 * setVideoAdListener then pass through to that view. Both check expressView for null, so calls
 * made before the view exists return null or do nothing instead of throwing.
 */
package com.bytedance.sdk.openadsdk.core.expressvideo;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSlot;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.core.nativeexpress.NativeExpressVideoView;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.multipro.model.VideoModel;

public class NativeExpressVideoAdapter extends BaseExpressVideoAdapter {

    public NativeExpressVideoAdapter(Context context, MaterialMeta materialMeta,
                             TTAdSlot adSlot) {
        super(context, materialMeta, adSlot);
    }
    @Override
    public VideoModel getVideoModel() {
        if (this.expressView != null) {
            // This returns null until createNativeVideoView has made the view.
            return expressView.getVideoModel();
        }
        return null;
    }

    @Override
    protected void createNativeVideoView(Context context, MaterialMeta meta, TTAdSlot adSlot, String codeId) {
        // Builds the express view that getVideoModel and setVideoAdListener later act on.
        this.expressView = new NativeExpressVideoView(context, meta, adSlot, codeId);
    }

    @Override
    public void setVideoAdListener(TTNativeExpressAd.ExpressVideoAdListener videoAdListener) {
        // A listener passed while expressView is still null is not stored, so it never reaches a
        // view built later.
        if (this.expressView != null) {
            this.expressView.setVideoAdListener(videoAdListener);
        }
    }

}
