/*
 * Holds one captured picture with its size and the labels on it, and sends it through a Parcel in
 * the order pi, url, width, height, label list.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PicLabel implements Parcelable {

    public String pi;
    /*** 图片url地址**/
    public String pu;
    /**图片宽度**/
    public int pw;
    /**图片高度**/
    public int ph;
    /*** 当前采集的这张图片包含的标签**/
    public List<LabelInfo> pia;


    public static final Creator<PicLabel> CREATOR = new Creator<PicLabel>() {
        @Override
        public PicLabel createFromParcel(Parcel source) {
            PicLabel item = new PicLabel();
            item.pi = source.readString();
            item.pu = source.readString();
            item.pw = source.readInt();
            item.ph = source.readInt();
            item.pia = new ArrayList<>();
            // The label list is rebuilt with LabelInfo's class loader. A list written as null by
            // writeList reads back as null.
            item.pia = source.readArrayList(LabelInfo.class.getClassLoader());
            return item;
        }

        @Override
        public PicLabel[] newArray(int size) {
            return new PicLabel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pi);
        dest.writeString(pu);
        dest.writeInt(pw);
        dest.writeInt(ph);
        dest.writeList(pia);
    }
}
