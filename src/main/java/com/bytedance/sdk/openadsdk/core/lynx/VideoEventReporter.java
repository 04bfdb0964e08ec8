/*
 * Turns an event name and a map of details into one LynxDetailEvent. It sends the event through
 * the Lynx context's event emitter, tagged with the element's sign.
 */
package com.bytedance.sdk.openadsdk.core.lynx;

import com.lynx.tasm.behavior.LynxContext;
import com.lynx.tasm.event.LynxDetailEvent;

import java.util.Map;

/**
 * Reports a video element's events to its Lynx page, as custom events of the element.
 */
public class VideoEventReporter {

    private final LynxContext lynxContext;
    /**
     * The element's sign, which names the event's target on the page.
     */
    private final int sign;

    public VideoEventReporter(LynxContext lynxContext, int sign) {
        this.lynxContext = lynxContext;
        this.sign = sign;
    }

    public void report(String eventName, Map<String, Object> params) {
        LynxDetailEvent event = new LynxDetailEvent(sign, eventName);
        // Each map entry becomes one detail. An empty map sends an event with no details, and a
        // null map throws.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            event.addDetail(entry.getKey(), entry.getValue());
        }
        lynxContext.getEventEmitter().sendCustomEvent(event);
    }
}
