package com.nearme.game.sdk.common.model.biz;

import java.util.Date;

/** The children monitor's collected records (gzip, Base64) and the time span they cover. */
public class ReportChildrenMonitorParam {
    private final String content;
    private final Date startTime;
    private final Date endTime;

    public ReportChildrenMonitorParam(String content, Date startTime, Date endTime) {
        this.content = content;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
