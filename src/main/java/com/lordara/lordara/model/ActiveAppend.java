/*
 * Parcelable holder of one text, a url, and an integer width and height, flattened and restored in
 * that order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 精彩回顾
 */
public class ActiveAppend implements Parcelable {
    /*标题*/
    public String text;
    /*url*/
    public String url;

    public int width;
    public int height;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order text, url, width, height must match the read order in createFromParcel
        // below.
        dest.writeString(this.text);
        dest.writeString(this.url);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    /**
     * Rebuilds an ActiveAppend by reading the four values back in sequence.
     */
    public static final Parcelable.Creator<ActiveAppend> CREATOR = new Parcelable.Creator<ActiveAppend>() {
        public ActiveAppend createFromParcel(Parcel source) {
            ActiveAppend fd = new ActiveAppend();
            fd.text = source.readString();
            fd.url = source.readString();
            fd.width = source.readInt();
            fd.height = source.readInt();
            return fd;
        }

        public ActiveAppend[] newArray(int size) {
            return new ActiveAppend[size];
        }
    };
}
