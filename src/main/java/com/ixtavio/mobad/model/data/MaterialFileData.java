/*
 * Holds a material file's URL and can travel in a Parcel. writeToParcel writes the URL as its only
 * value, and CREATOR reads it back into a new instance, so the two must stay in step.
 */
package com.ixtavio.mobad.model.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 素材文件
 */
public class MaterialFileData extends BaseData implements Parcelable {
    private final String url;

    public MaterialFileData(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    @Override
    public String toString() {
        return "MaterialFileData{url=" + url + '}';
    }

    public static final Creator<MaterialFileData> CREATOR = new Creator<MaterialFileData>() {
        @Override
        public MaterialFileData createFromParcel(Parcel source) {
            // Reads the single string that writeToParcel wrote; any added field must be written
            // and read in the same order in both.
            return new MaterialFileData(source.readString());
        }

        @Override
        public MaterialFileData[] newArray(int size) {
            return new MaterialFileData[size];
        }
    };
}
