/*
 * Holds one ad's materials as a list of some BaseData subtype, so readers see each element as
 * BaseData and cast where they need more.
 */
package com.ixtavio.mobad.model.data;

import java.util.List;

/**
 * 单条广告及其素材
 */
public class AdItemData extends BaseData {
    private final List<? extends BaseData> materialDataList;

    public AdItemData(List<? extends BaseData> materialDataList) {
        this.materialDataList = materialDataList;
    }

    public List<? extends BaseData> getMaterialDataList() {
        return materialDataList;
    }
}
