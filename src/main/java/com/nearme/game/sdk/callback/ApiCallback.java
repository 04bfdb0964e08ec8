package com.nearme.game.sdk.callback;

/** The answer to one game-centre request: its data, or a message and result code. */
public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
