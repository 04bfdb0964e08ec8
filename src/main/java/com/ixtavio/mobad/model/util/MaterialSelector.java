/*
 * Walks an ad's items in list order and returns the first item whose first material is usable. The
 * ad, item and material, plus the material's first file for certain creative types, are wrapped
 * into a Selection stamped with elapsed realtime. Only the first material of each item and the
 * first file of each material are ever examined.
 */
package com.ixtavio.mobad.model.util;

import android.os.SystemClock;

import com.ixtavio.mobad.model.data.AdData;
import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.model.data.MaterialData;
import com.ixtavio.mobad.model.data.MaterialFileData;

import java.util.List;

//选择合适的素材数据
public class MaterialSelector {
    public static final Selection selectMaterial(AdData adData) {
        if (adData == null) {
            return null;
        }
        List<AdItemData> adItemList = adData.getAdItemList();
        if (adItemList != null && adItemList.size() > 0) {
            // Items that are null, have no materials, or whose file-requiring material lacks a
            // non-null first file are skipped, and the loop moves on. Example: item 0 of type 4
            // with an empty file list is skipped, and item 1 of type 2 is returned with a null
            // materialFile.
            for (int i = 0; i < adItemList.size(); i++) {
                AdItemData adItem = adItemList.get(i);
                if (adItem != null && adItem.getMaterialDataList() != null && adItem.getMaterialDataList().size() > 0) {
                    // The cast assumes every element of the material list is a MaterialData.
                    MaterialData material = (MaterialData) adItem.getMaterialDataList().get(0);
                    if (material != null) {
                        int creativeType = material.getCreativeType();
                        //这些类型之外的素材不需要素材文件
                        boolean isNormalMat = creativeType != 4 && creativeType != 9 && creativeType != 10
                                && creativeType != 11 && creativeType != 12 && creativeType != 13;
                        if (isNormalMat) {
                            return new Selection(adData, adItem, material);
                        } else {
                            if (material.getMaterialFileList() != null && material.getMaterialFileList().size() > 0) {
                                MaterialFileData materialFile = (MaterialFileData) material.getMaterialFileList().get(0);
                                if (materialFile != null) {
                                    return new Selection(adData, adItem, material, materialFile);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when the item list is null or empty, or when no item qualified.
        return null;
    }

    public static class Selection {
        /**
         * Uses SystemClock.elapsedRealtime, which is unaffected by wall-clock changes, so ages
         * must be measured against later elapsedRealtime readings.
         */
        public final long createTime;
        public final AdData adData;
        public final AdItemData adItem;
        public final MaterialData material;
        /**
         * Null for creative types outside the file-requiring set.
         */
        public final MaterialFileData materialFile;

        private Selection(AdData adData, AdItemData adItem, MaterialData material) {
            this(adData, adItem, material, null);
        }

        private Selection(AdData adData, AdItemData adItem, MaterialData material, MaterialFileData materialFile) {
            this.adData = adData;
            this.adItem = adItem;
            this.material = material;
            this.materialFile = materialFile;
            this.createTime = SystemClock.elapsedRealtime();
        }
    }
}
