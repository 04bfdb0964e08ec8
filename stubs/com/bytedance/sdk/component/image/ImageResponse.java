// Stand-in for the ad SDK's image loader result: the URL loaded and a Bitmap, or a GIF's bytes.
package com.bytedance.sdk.component.image;

public class ImageResponse {

    private final String url;
    private final Object data;
    private final boolean gif;

    public ImageResponse(String url, Object data, boolean gif) {
        this.url = url;
        this.data = data;
        this.gif = gif;
    }

    public String getUrl() {
        return url;
    }

    public Object getData() {
        return data;
    }

    public boolean isGif() {
        return gif;
    }
}
