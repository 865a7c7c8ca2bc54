/*
 * One time slot inside a scheduled day: start and end as longs, a picture URL, a description and
 * the day index it belongs to. It is parcelled on its own and also as an element of
 * ActiveScheduleDay.duration_info, so its write and read order must stay matched.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 活动安排细节中的a day 下的活动时间实体
 */

public class ActiveScheduleTime implements Parcelable {
    public long start_time;
    public long end_time;
    public String pic_url;
    public String description;
    /**
     * Repeats the owning day's index so a slot can be handled apart from its ActiveScheduleDay.
     */
    public int day_th;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(start_time);
        dest.writeLong(end_time);
        dest.writeString(pic_url);
        dest.writeString(description);
        dest.writeInt(day_th);
    }

    public static final Creator<ActiveScheduleTime> CREATOR = new Creator<ActiveScheduleTime>() {

        @Override
        public ActiveScheduleTime createFromParcel(Parcel source) {
            ActiveScheduleTime model = new ActiveScheduleTime();
            model.start_time = source.readLong();
            model.end_time = source.readLong();
            model.pic_url = source.readString();
            model.description = source.readString();
            model.day_th = source.readInt();
            return model;
        }

        @Override
        public ActiveScheduleTime[] newArray(int size) {
            return new ActiveScheduleTime[size];
        }
    };
}
