package com.dalvilix.wd.listener;

/**
 * Told the result of WD.initUnion: the channel SDK's login code and message.
 */
public interface WInitListener {

    void onInit(int code, String msg);
}
