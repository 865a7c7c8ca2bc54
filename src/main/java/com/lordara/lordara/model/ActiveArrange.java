/*
 * Parcelable holder of three long values and a list of ActiveSet entries, written and read back in
 * the same order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 活动创建编辑每场次单独设置
 */
public class ActiveArrange implements Parcelable {
    public long acst;
    public long acet;
    public long acert;
    /**
     * Per-arrangement ActiveSet list; it is parceled via writeList and rebuilt with ActiveSet's
     * class loader, so it arrives as null if null was written.
     */
    public ArrayList<ActiveSet> set_info;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.acst);
        dest.writeLong(this.acet);
        dest.writeLong(this.acert);
        dest.writeList(this.set_info);
    }

    /**
     * Reads acst, acet, acert and set_info in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ActiveArrange> CREATOR = new Parcelable.Creator<ActiveArrange>() {
        public ActiveArrange createFromParcel(Parcel source) {
            ActiveArrange ac = new ActiveArrange();
            ac.acst = source.readLong();
            ac.acet = source.readLong();
            ac.acert = source.readLong();
            ac.set_info = source.readArrayList(ActiveSet.class.getClassLoader());
            return ac;
        }

        public ActiveArrange[] newArray(int size) {
            return new ActiveArrange[size];
        }
    };


}
