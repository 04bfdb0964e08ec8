// Stand-in for the Lynx renderer's element background drawable: only its rounded-border path.
package com.lynx.tasm.behavior.ui.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BackgroundDrawable extends Drawable {

    private final float borderRadius;

    public BackgroundDrawable(float borderRadius) {
        this.borderRadius = borderRadius;
    }

    /** The element's bounds with rounded corners, or null when the corners are square. */
    public Path getInnerClipPathForBorderRadius() {
        if (borderRadius <= 0) {
            return null;
        }
        Path path = new Path();
        path.addRoundRect(new RectF(getBounds()), borderRadius, borderRadius, Path.Direction.CW);
        return path;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
