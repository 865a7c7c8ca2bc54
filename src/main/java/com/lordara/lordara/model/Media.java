/*
 * Carries one video node through a Parcel so it can travel between components. The five fields are
 * written in the order id, title, background, time_size, node_video, and the creator fills a new
 * Media in that same order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video node of a MediaBanner. time_size is in seconds; node_video holds the video's data.
 */
public class Media implements Parcelable {

    public String id;
    public String title;
    public String background;
    public long time_size;
    public String node_video;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(background);
        // time_size is a long, so it must be read back with readLong; reading an int would
        // misalign the strings after it.
        dest.writeLong(time_size);
        dest.writeString(node_video);
    }

    /**
     * The read order must stay identical to writeToParcel, or every field after a mismatch is
     * filled from the wrong slot.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            Media item = new Media();
            item.id = source.readString();
            item.title = source.readString();
            item.background = source.readString();
            item.time_size = source.readLong();
            item.node_video = source.readString();
            return item;
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
