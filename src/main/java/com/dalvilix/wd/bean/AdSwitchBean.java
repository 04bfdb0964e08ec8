package com.dalvilix.wd.bean;

import org.json.JSONObject;

/**
 * The ad switch data the wrapper's server holds for one param. A field the server leaves out
 * restricts nothing.
 */
public class AdSwitchBean {

    private final boolean free;
    private final int interval;
    private final long blankTime;
    private final int showLimit;
    private final float showRate;
    private final int delayTime;

    public AdSwitchBean(JSONObject json) {
        free = json.optBoolean("free", false);
        interval = json.optInt("interval", 0);
        blankTime = json.optLong("blankTime", 0);
        showLimit = json.optInt("showLimit", -1);
        showRate = (float) json.optDouble("showRate", 1);
        delayTime = json.optInt("delayTime", 0);
    }

    /** True when ads are switched off for this param. */
    public boolean isFree() {
        return free;
    }

    /** Seconds between two show requests. */
    public int getInterval() {
        return interval;
    }

    /** Seconds after initAd during which nothing shows. */
    public long getBlankTime() {
        return blankTime;
    }

    /** Shows per day, -1 for no limit. */
    public int getShowLimit() {
        return showLimit;
    }

    /** Chance that a request shows, 0 to 1. */
    public float getShowRate() {
        return showRate;
    }

    /** Milliseconds from an accepted show request to the load. */
    public int getDelayTime() {
        return delayTime;
    }
}
