// Stand-in for the Lynx video element's view base: the properties and calls the renderer sets on it.
package com.bytedance.sdk.component.lynx.element.video;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class LynxVideoView extends FrameLayout {

    public LynxVideoView(Context context) {
        super(context);
    }

    public abstract void onPropsUpdateOnce();

    public abstract void pause();

    public abstract void performZoom();

    public abstract void performZoomOut();

    public abstract void playReal();

    public abstract void seek(int position, boolean seek);

    public abstract void setAutoLifecycle(boolean autoLifecycle);

    public abstract void setAutoPlay(boolean autoPlay);

    public abstract void setDeviceChangeAware(boolean deviceChangeAware);

    public abstract void setInitTime(int initTime);

    public abstract void setLoop(boolean loop);

    public abstract void setMuted(boolean muted);

    public abstract void setObjectFit(String objectFit);

    public abstract void setPoster(String poster);

    public abstract void setPreload(boolean preload);

    public abstract void setRate(int rate);

    public abstract void setSinglePlayer(boolean singlePlayer);

    public abstract void setSrc(String src);

    public abstract void setVolume(float volume);
}
