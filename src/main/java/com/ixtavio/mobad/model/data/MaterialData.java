/*
 * Pairs a creative type number with a list of material files, and turns the protocol's action enum
 * into a plain int.
 */
package com.ixtavio.mobad.model.data;

import com.ixtavio.mobad.protocol.entity.AdProtocol;

import java.util.List;

/**
 * 素材数据
 */
public class MaterialData extends BaseData {
    private final int creativeType;
    private final List<? extends BaseData> materialFileList;

    public MaterialData(int creativeType, List<? extends BaseData> materialFileList) {
        this.creativeType = creativeType;
        this.materialFileList = materialFileList;
    }

    public int getCreativeType() {
        return creativeType;
    }

    public List<? extends BaseData> getMaterialFileList() {
        return materialFileList;
    }

    /**
     * The protocol's action type as its wire number; a missing one is 0.
     */
    public static int toActionType(AdProtocol.ActionType actionType) {
        // ActionType has one constant, DOWNLOAD, numbered 2, so this returns 2 or, for null, 0.
        return actionType != null ? actionType.getNumber() : 0;
    }
}
