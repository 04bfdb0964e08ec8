package com.bytedance.sdk.openadsdk.core.lynx;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view a Lynx page renders into. Elements on the page find it in the page's shared data
 * ("_render_result_provider") and register for its render results.
 */
public class TTLynxView extends FrameLayout {

    public interface RenderResultListener {
    }

    private RenderResultListener renderResultListener;

    public TTLynxView(Context context) {
        super(context);
    }

    public RenderResultListener getRenderResultListener() {
        return renderResultListener;
    }

    public void setRenderResultListener(RenderResultListener renderResultListener) {
        this.renderResultListener = renderResultListener;
    }
}
