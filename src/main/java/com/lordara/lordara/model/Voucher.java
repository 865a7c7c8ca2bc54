/*
 * Holds one voucher's id, validity window, platform, type, count and grade data and sends it
 * through an Android Parcel. CREATOR reads the eight fields in the order writeToParcel writes
 * them. start_time and end_time travel as longs and the rest as ints or Strings.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Voucher implements Parcelable {

    public int id;
    public long start_time;
    public long end_time;
    public int platform;
    public String type;
    public int count;
    public int grade;
    public String grade_value;


    public static final Creator<Voucher> CREATOR = new Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel source) {
            Voucher item = new Voucher();
            item.id = source.readInt();
            // start_time and end_time must use readLong to match writeLong; reading either as an
            // int would misalign every later field.
            item.start_time = source.readLong();
            item.end_time = source.readLong();
            item.platform = source.readInt();
            item.type = source.readString();
            item.count = source.readInt();

            item.grade = source.readInt();
            item.grade_value = source.readString();
            return item;
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(start_time);
        dest.writeLong(end_time);
        dest.writeInt(platform);
        dest.writeString(type);
        dest.writeInt(count);

        dest.writeInt(grade);
        dest.writeString(grade_value);
    }
}
