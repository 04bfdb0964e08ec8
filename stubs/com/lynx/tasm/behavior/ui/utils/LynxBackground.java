// Stand-in for the Lynx renderer's element background: holds the drawable for its border radius.
package com.lynx.tasm.behavior.ui.utils;

import android.graphics.drawable.Drawable;

public class LynxBackground {

    private BackgroundDrawable drawable;

    public Drawable getDrawable() {
        return drawable;
    }

    public void setBorderRadius(float radius) {
        drawable = new BackgroundDrawable(radius);
    }
}
