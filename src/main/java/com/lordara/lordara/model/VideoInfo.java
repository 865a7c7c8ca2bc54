/*
 * Holds a local video's path, length and thumbnail path behind getters and setters and carries
 * them through a Parcel. The creator sets the private fields directly, in the order writeToParcel
 * wrote them: path, duration, imagePath.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local video: its file path, length in milliseconds and the path of its thumbnail.
 */
public class VideoInfo implements Parcelable {

    private String path;
    /**
     * 0 until set.
     */
    private long duration;
    private String imagePath;

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public long getDuration() {
        return duration;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }
    public String getImagePath() {
        return imagePath;
    }
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeString(imagePath);
    }

    /**
     * Declared inside the class, so it can fill the private fields directly without the setters.
     */
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            VideoInfo info = new VideoInfo();
            info.path = source.readString();
            info.duration = source.readLong();
            info.imagePath = source.readString();
            return info;
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
