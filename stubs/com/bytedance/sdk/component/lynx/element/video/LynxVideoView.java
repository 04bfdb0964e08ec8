// Stand-in for the Lynx video element's view base.
package com.bytedance.sdk.component.lynx.element.video;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class LynxVideoView extends FrameLayout {

    public LynxVideoView(Context context) {
        super(context);
    }
}
