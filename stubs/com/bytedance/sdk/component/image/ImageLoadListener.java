// Stand-in for the ad SDK's image loader callback.
package com.bytedance.sdk.component.image;

public interface ImageLoadListener {

    void onSuccess(ImageResponse response);

    void onFailed(int statusCode, String message, Throwable throwable);
}
