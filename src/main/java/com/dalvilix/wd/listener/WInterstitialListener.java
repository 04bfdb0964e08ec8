package com.dalvilix.wd.listener;

/**
 * The game's listener for a native interstitial; position is the ad's param.
 */
public interface WInterstitialListener {

    void onAdReady(int position);

    void onAdShow(int position);

    void onAdClick(int position);

    void onAdClose(int position);

    void onAdFailed(int position, String msg);
}
