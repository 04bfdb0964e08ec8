// Stand-in for the ad SDK's express ad holder: hands out the ad's video player.
package com.bytedance.sdk.openadsdk.core.nativeexpress;

import com.bykv.vk.openvk.component.video.api.controller.VideoController;

public class NativeExpressHolder {

    private final VideoController videoController;

    public NativeExpressHolder(VideoController videoController) {
        this.videoController = videoController;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
