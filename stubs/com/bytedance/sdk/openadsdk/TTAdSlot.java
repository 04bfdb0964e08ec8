// Stand-in for the ad SDK's ad slot: the code id of the ad position.
package com.bytedance.sdk.openadsdk;

public class TTAdSlot {

    private final String codeId;

    public TTAdSlot(String codeId) {
        this.codeId = codeId;
    }

    public String getCodeId() {
        return codeId;
    }
}
