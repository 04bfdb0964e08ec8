// Stand-in for the ad SDK's video player error: a code and a message.
package com.bykv.vk.openvk.component.video.api.error;

public class VideoError {

    private final int errorCode;
    private final String errorMessage;

    public VideoError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
