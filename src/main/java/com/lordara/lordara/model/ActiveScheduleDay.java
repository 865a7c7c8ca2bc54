/*
 * Describes one day of an activity schedule: day index, meals, hotel details as strings and int
 * codes, and a nested list of ActiveScheduleTime entries. writeToParcel flattens all of it into a
 * Parcel, and CREATOR rebuilds it in the same order. The nested list is serialised element by
 * element through each ActiveScheduleTime's own Parcelable code.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 活动安排细节中的a day
 */

public class ActiveScheduleDay implements Parcelable {
    public int id;
    public int day_th;
    public String breakfast;
    public String lunch;
    public String dinner;
    public int hotel_type;
    public String hotel_name;
    public String hotel_address;
    public int room_type;
    public int bed_type;
    /**
     * May be null. writeList then records a null marker, and readArrayList returns null rather
     * than an empty list.
     */
    public ArrayList<ActiveScheduleTime> duration_info;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(day_th);
        dest.writeString(breakfast);
        dest.writeString(lunch);
        dest.writeString(dinner);
        dest.writeInt(hotel_type);
        dest.writeString(hotel_name);
        dest.writeString(hotel_address);
        dest.writeInt(room_type);
        dest.writeInt(bed_type);
        // writeList writes the size and then each element with a type tag. Because
        // ActiveScheduleTime is Parcelable, each entry goes through its own writeToParcel.
        dest.writeList(duration_info);
    }

    public static final Creator<ActiveScheduleDay> CREATOR = new Creator<ActiveScheduleDay>() {

        @Override
        public ActiveScheduleDay createFromParcel(Parcel source) {
            ActiveScheduleDay model = new ActiveScheduleDay();
            model.id = source.readInt();
            model.day_th = source.readInt();
            model.breakfast = source.readString();
            model.lunch = source.readString();
            model.dinner = source.readString();
            model.hotel_type = source.readInt();
            model.hotel_name = source.readString();
            model.hotel_address = source.readString();
            model.room_type = source.readInt();
            model.bed_type = source.readInt();
            // The element class's loader is needed so the Parcel can find
            // ActiveScheduleTime.CREATOR when it meets each element's class name. The result is an
            // ArrayList, matching the field type.
            model.duration_info = source.readArrayList(ActiveScheduleTime.class.getClassLoader());
            return model;
        }

        @Override
        public ActiveScheduleDay[] newArray(int size) {
            return new ActiveScheduleDay[size];
        }
    };
}
