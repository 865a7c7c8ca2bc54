/*
 * Carries one media banner with its child Media nodes and makes it passable through an Android
 * Parcel. CREATOR reads the fields in the same order writeToParcel writes them, with type placed
 * before the node list rather than in declaration order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MediaBanner implements Parcelable {
    public String id;
    public String title;
    public String main_video;
    public String logo;
    public long time_size;
    public List<Media> nodes;
    public int type;


    public static final Creator<MediaBanner> CREATOR = new Creator<MediaBanner>() {
        @Override
        public MediaBanner createFromParcel(Parcel source) {
            MediaBanner item = new MediaBanner();
            item.id = source.readString();
            item.title = source.readString();
            item.main_video = source.readString();
            item.logo = source.readString();
            item.time_size = source.readLong();
            item.type = source.readInt();
            // The list is rebuilt with Media's class loader so its elements can be re-created. A
            // null list written by writeList comes back as null, not as an empty list.
            item.nodes = source.readArrayList(Media.class.getClassLoader());
            return item;
        }

        @Override
        public MediaBanner[] newArray(int size) {
            return new MediaBanner[size];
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
        dest.writeString(main_video);
        dest.writeString(logo);
        dest.writeLong(time_size);
        dest.writeInt(type);
        dest.writeList(nodes);
    }
}
