// Stand-in for the ad SDK's GIF view: an ImageView showing the first frame of the GIF it is given.
package com.bytedance.sdk.openadsdk.core.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class GifView extends ImageView {

    public GifView(Context context) {
        super(context);
    }

    /** Shows the GIF's first frame; this plain view does not animate, whatever playOnce says. */
    public void setGifData(byte[] data, boolean playOnce) {
        setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    }
}
