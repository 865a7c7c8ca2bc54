/*
 * Holds where and when an activity gathers: a long time value, a city code and name, an address
 * and a latitude/longitude pair. It is copied through an Android Parcel, and writeToParcel and
 * CREATOR use the same field order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 活动集合信息，时间 地点等
 */

public class ActiveSet implements Parcelable {
    public long time;
    public int city;
    public String city_name;
    public String address;
    public double lat;
    public double lng;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(city);
        dest.writeString(city_name);
        dest.writeString(address);
        // lat and lng go in as doubles, so coordinates keep full precision. They are read back in
        // the same lat-then-lng order; swapping them on one side alone would exchange the two
        // values with no error.
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    public static final Creator<ActiveSet> CREATOR = new Creator<ActiveSet>() {

        @Override
        public ActiveSet createFromParcel(Parcel source) {
            ActiveSet set = new ActiveSet();
            set.time = source.readLong();
            set.city = source.readInt();
            set.city_name = source.readString();
            set.address = source.readString();
            set.lat = source.readDouble();
            set.lng = source.readDouble();
            return set;
        }

        @Override
        public ActiveSet[] newArray(int size) {
            return new ActiveSet[size];
        }
    };
}
