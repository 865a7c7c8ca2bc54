/*
 * Describes one itinerary line of an activity: ids, title, city code, two long timestamps and text
 * fields. It is passed between Android components as a Parcel. writeToParcel and
 * CREATOR.createFromParcel form a pair that must stay in step field by field.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 活动行程安排
 */

public class ActiveLine implements Parcelable {
    public int id;
    public String title;
    public int city;
    public long create_time;
    public long use_time;
    public String description;
    public String scenic;
    public int schedule;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(city);
        dest.writeLong(create_time);
        dest.writeLong(use_time);
        // Here scenic and schedule are written before description, which is not the declaration
        // order. createFromParcel reads them in this same order. Reordering either side alone
        // would shift every later read onto the wrong field or type.
        dest.writeString(scenic);
        dest.writeInt(schedule);
        dest.writeString(description);
    }

    public static final Creator<ActiveLine> CREATOR = new Creator<ActiveLine>() {

        @Override
        public ActiveLine createFromParcel(Parcel source) {
            ActiveLine line = new ActiveLine();
            line.id = source.readInt();
            line.title = source.readString();
            line.city = source.readInt();
            line.create_time = source.readLong();
            line.use_time = source.readLong();
            line.scenic = source.readString();
            line.schedule = source.readInt();
            line.description = source.readString();
            return line;
        }

        @Override
        public ActiveLine[] newArray(int size) {
            return new ActiveLine[size];
        }
    };
}
