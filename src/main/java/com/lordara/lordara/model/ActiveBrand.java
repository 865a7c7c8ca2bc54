/*
 * Parcelable brand activity record made of an int id, one boolean and several strings, serialized
 * in field order and restored by CREATOR in that same order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 品牌活动
 */
public class ActiveBrand implements Parcelable {
    public int abi;
    public String abn;
    public boolean abib;
    public String abft;
    public String abfu;
    public String abts;
    public String vtu;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.abi);
        dest.writeString(this.abn);
        // abib is stored as one byte, 1 for true and 0 for false.
        dest.writeByte(this.abib ? (byte) 1 : (byte) 0);
        dest.writeString(this.abft);
        dest.writeString(this.abfu);
        dest.writeString(this.abts);
        dest.writeString(this.vtu);
    }

    /**
     * Fields are read back in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ActiveBrand> CREATOR = new Parcelable.Creator<ActiveBrand>() {
        public ActiveBrand createFromParcel(Parcel source) {
            ActiveBrand active = new ActiveBrand();
            active.abi = source.readInt();
            active.abn = source.readString();
            // Any nonzero byte reads back as true, so the 1/0 encoding above round-trips exactly.
            active.abib = source.readByte() != 0;
            active.abft = source.readString();
            active.abfu = source.readString();
            active.abts = source.readString();
            active.vtu = source.readString();
            return active;
        }

        public ActiveBrand[] newArray(int size) {
            return new ActiveBrand[size];
        }
    };
}
