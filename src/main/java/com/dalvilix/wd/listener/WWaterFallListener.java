package com.dalvilix.wd.listener;

/**
 * The game's listener for a waterfall ad; position is the ad's param.
 */
public interface WWaterFallListener {

    void onAdReady(int position);

    void onAdShow(int position);

    void onAdClick(int position);

    void onAdComplete(int position);

    void onAdClose(int position);

    void onAdFailed(int position, String msg);
}
