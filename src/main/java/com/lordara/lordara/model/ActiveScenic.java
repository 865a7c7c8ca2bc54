/*
 * Carries one scenic spot for an activity detail page (title, picture URL and description) as
 * three strings through an Android Parcel. The writer and CREATOR read and write the strings in
 * the same order: title, pic_url, description.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 活动详情景点介绍
 */

public class ActiveScenic implements Parcelable {
    public String title;
    public String pic_url;
    public String description;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(pic_url);
        dest.writeString(description);
    }

    public static final Creator<ActiveScenic> CREATOR = new Creator<ActiveScenic>() {

        @Override
        public ActiveScenic createFromParcel(Parcel source) {
            ActiveScenic scenic = new ActiveScenic();
            scenic.title = source.readString();
            scenic.pic_url= source.readString();
            scenic.description = source.readString();
            return scenic;
        }

        @Override
        public ActiveScenic[] newArray(int size) {
            return new ActiveScenic[size];
        }
    };



}
