// Stand-in for the ad SDK's ad material: only its video info's cover URL.
package com.bytedance.sdk.openadsdk.core.model;

public class MaterialMeta {

    public static class VideoInfo {
        private String coverUrl;

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }
    }

    private final VideoInfo videoInfo = new VideoInfo();

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
}
