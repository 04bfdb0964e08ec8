/*
 * Holds a pendant's image file, action type and position code, built either from raw values or
 * from a protocol PendantInfo, and carried between components as an Android Parcelable. Parcel
 * order is image file, then action type, then position. CREATOR reads in the same order
 * writeToParcel writes, then goes through the raw-value constructor, so protocol conversion is not
 * repeated on the receiving side.
 */
package com.ixtavio.mobad.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtavio.mobad.protocol.entity.AdProtocol;

public class PendantData extends BaseData implements Parcelable {
    private MaterialFileData imgFile;
    //行为类型
    private int actionType;
    //角标位置(0: 右下角, 其他位置为1)
    private int pendantPosition;

    private PendantData() {
    }

    public PendantData(MaterialFileData imgFile, int actionType, int pendantPosition) {
        this.imgFile = imgFile;
        this.actionType = actionType;
        this.pendantPosition = pendantPosition;
    }

    public PendantData(MaterialFileData imgFile, AdProtocol.PendantInfo pendantEntity) {
        this.imgFile = imgFile;
        // Action type conversion is delegated to MaterialData.toActionType, so pendants and
        // materials share one mapping.
        this.actionType = MaterialData.toActionType(pendantEntity.actionType);
        this.pendantPosition = toPendantPosition(pendantEntity.position);
    }

    /**
     * Maps the protocol position to the stored code. BOTTOM_RIGHT_CORNER gives 0, and null or any
     * other value gives 1; for example, a missing position yields 1.
     */
    private int toPendantPosition(AdProtocol.PendantInfo.Position localPosition) {
        int position = 1;
        if (localPosition != null) {
            switch (localPosition) {
                case BOTTOM_RIGHT_CORNER:
                    position = 0;
                    break;
                default:
                    break;
            }
        }
        return position;
    }

    public MaterialFileData getImgFile() {
        return imgFile;
    }

    public int getActionType() {
        return actionType;
    }

    public int getPendantPosition() {
        return pendantPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "PendantData{" +
                "imgFile=" + imgFile +
                ", actionType=" + actionType +
                ", pendantPosition=" + pendantPosition +
                '}';
    }

    public static final Creator<PendantData> CREATOR = new Creator<PendantData>() {
        @Override
        public PendantData createFromParcel(Parcel source) {
            if (source != null) {
                // The image file is read first because writeToParcel writes it first. Reordering
                // either side would misread every later field.
                MaterialFileData imgFile = source.readParcelable(PendantData.class.getClassLoader());
                int actionType = source.readInt();
                int pendantPosition = source.readInt();

                return new PendantData(imgFile, actionType, pendantPosition);
            }
            // A null source yields a null object rather than throwing.
            return null;
        }

        @Override
        public PendantData[] newArray(int size) {
            return new PendantData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(imgFile, flags);
        dest.writeInt(actionType);
        dest.writeInt(pendantPosition);
    }
}
