/*
 * Draws a GIF clipped to the rounded-border shape of the Lynx image element that owns it. onDraw
 * finds the element's background drawable; when it is a BackgroundDrawable with an inner clip
 * path, the normal GifView drawing runs inside that clip.
 */
package com.bytedance.sdk.openadsdk.core.lynx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.bytedance.sdk.openadsdk.core.widget.GifView;
import com.lynx.tasm.behavior.ui.utils.BackgroundDrawable;
import com.lynx.tasm.behavior.ui.utils.LynxBackground;

public class LynxGifView extends GifView {

    /**
     * Owning element, passed in by LynxUiImage.createGifView; when null, or when it has no
     * BackgroundDrawable, drawing is unclipped.
     */
    LynxUiImage uiImage;

    public LynxGifView(Context context, LynxUiImage uiImage) {
        super(context);
        this.uiImage = uiImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BackgroundDrawable bgDrawable = null;
        if(uiImage != null) {
            final LynxBackground uiBg = uiImage.getLynxBackground();
            if (uiBg != null) {
                Drawable drawable = uiBg.getDrawable();
                if (drawable instanceof BackgroundDrawable) {
                    bgDrawable = (BackgroundDrawable) drawable;

                }
            }
        }
        Path clipPath = bgDrawable == null ? null : bgDrawable.getInnerClipPathForBorderRadius();
        int saveCount = 0;
        if (clipPath != null) {
            // Saving before clipping and restoring to that exact count afterward keeps the clip
            // from affecting later drawing on the shared canvas; with no clip path, neither step
            // runs and saveCount stays unused.
            saveCount = canvas.save();
            canvas.clipPath(clipPath);
        }
       super.onDraw(canvas);
        if (clipPath != null) {
            canvas.restoreToCount(saveCount);
        }
    }
}
