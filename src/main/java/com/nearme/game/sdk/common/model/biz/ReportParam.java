package com.nearme.game.sdk.common.model.biz;

/** One statistics report: its category and event, a value and the content. */
public class ReportParam {
    private final String category;
    private final String event;
    private final int value;
    private final String content;

    public ReportParam(String category, String event, int value, String content) {
        this.category = category;
        this.event = event;
        this.value = value;
        this.content = content;
    }
}
