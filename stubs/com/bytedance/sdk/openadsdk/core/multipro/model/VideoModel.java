// Stand-in for the ad SDK's video model: the material and ad slot code id an express video shows.
package com.bytedance.sdk.openadsdk.core.multipro.model;

import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;

public class VideoModel {

    private final MaterialMeta materialMeta;
    private final String codeId;

    public VideoModel(MaterialMeta materialMeta, String codeId) {
        this.materialMeta = materialMeta;
        this.codeId = codeId;
    }

    public MaterialMeta getMaterialMeta() {
        return materialMeta;
    }

    public String getCodeId() {
        return codeId;
    }
}
