/*
 * Parcelable cost line made of an int type and a name string, written and read back in that order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 费用说明
 */
public class ActiveCost implements Parcelable {
    /*
    不含，其它
    */
    public int type;
    /*
    费用说明字符串
    */
    public String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type goes first and name second; createFromParcel reads them in the same order, so
        // swapping either side mismatches the data.
        dest.writeInt(this.type);
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<ActiveCost> CREATOR = new Parcelable.Creator<ActiveCost>() {
        public ActiveCost createFromParcel(Parcel source) {
            ActiveCost ac = new ActiveCost();
            ac.type = source.readInt();
            ac.name = source.readString();
            return ac;
        }

        public ActiveCost[] newArray(int size) {
            return new ActiveCost[size];
        }
    };
}
