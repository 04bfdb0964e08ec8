/*
 * Base of an express video ad. Its constructor passes the context, material, slot and the slot's
 * code id to the subclass's createNativeVideoView. Getting the video model and setting the
 * listener are left to the subclass.
 */
package com.bytedance.sdk.openadsdk.core.expressvideo;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSlot;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.multipro.model.VideoModel;
import com.bytedance.sdk.openadsdk.core.nativeexpress.NativeExpressVideoView;

/**
 * An express video ad: builds its view for the slot's code id when created.
 */
public abstract class BaseExpressVideoAdapter {

    protected NativeExpressVideoView expressView;

    public BaseExpressVideoAdapter(Context context, MaterialMeta materialMeta, TTAdSlot adSlot) {
        // This call runs during construction, before the subclass's own field initializers.
        // createNativeVideoView therefore cannot rely on fields the subclass assigns itself.
        // adSlot must not be null.
        createNativeVideoView(context, materialMeta, adSlot, adSlot.getCodeId());
    }

    protected abstract void createNativeVideoView(Context context, MaterialMeta meta, TTAdSlot adSlot, String codeId);

    public abstract VideoModel getVideoModel();

    public abstract void setVideoAdListener(TTNativeExpressAd.ExpressVideoAdListener videoAdListener);
}
