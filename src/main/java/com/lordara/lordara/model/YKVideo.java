/*
 * Describes one video entry with its links, thumbnails, metadata and uploader, and passes part of
 * it through an Android Parcel. Only id, title, link, player, thumbnail, bigThumbnail, description
 * and duration are carried, in that order. category, the other metadata strings and user are not
 * written and are null after unparceling.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class YKVideo implements Parcelable {

    public String id;
    public String title;
    public String category;
    public String streamtypes;
    public int duration;
    public String published;
    public String copyright_type;
    public String state;
    public String operation_limit;
    public String link;
    public String player;
    public String thumbnail;
    public String bigThumbnail;
    public String description;
    public String public_type;
    /**
     * The type here is the nested User declared at the bottom of this class, not the model
     * package's User, because the nested name shadows it.
     */
    public User user;

    public static final Creator<YKVideo> CREATOR = new Creator<YKVideo>() {
        @Override
        public YKVideo createFromParcel(Parcel source) {
            YKVideo item = new YKVideo();
            item.id = source.readString();
            item.title = source.readString();
            item.link = source.readString();
            item.player = source.readString();
            item.thumbnail = source.readString();
            item.bigThumbnail = source.readString();
            item.description = source.readString();
            item.duration = source.readInt();

            return item;
        }

        @Override
        public YKVideo[] newArray(int size) {
            return new YKVideo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(player);
        dest.writeString(thumbnail);
        dest.writeString(bigThumbnail);
        dest.writeString(description);
        dest.writeInt(duration);

    }

    class User {
        public int id;
        public String link;
        public String name;
    }
}
