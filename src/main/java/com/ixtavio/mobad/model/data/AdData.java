/*
 * Wraps the list of ad items one request returned, keeping the list reference it is given.
 */
package com.ixtavio.mobad.model.data;

import java.util.List;

/**
 * 一次请求返回的广告数据
 */
public class AdData extends BaseData {
    private final List<AdItemData> adItemList;

    public AdData(List<AdItemData> adItemList) {
        this.adItemList = adItemList;
    }

    public List<AdItemData> getAdItemList() {
        return adItemList;
    }
}
