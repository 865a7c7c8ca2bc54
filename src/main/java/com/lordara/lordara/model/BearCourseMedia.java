/*
 * A downloadable course media item, either a picture or a video, that builds on DownloadInfo's
 * download state. The Parcel format writes the inherited download fields first and then this
 * class's own fields. Local file names are built from the hash of the chosen URL plus an extension
 * picked by type, with a ".temp" variant for in-progress downloads. Files sit under
 * FileUtil.getImageDir().
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lordara.libs.util.FileUtil;

import java.io.File;

public class BearCourseMedia extends DownloadInfo {

    public int id;
    /**
     * 1为background图片，2为video（视频）
     */
    public int type;
    public String url;
    public String background;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited download state (type, status, progress, per-size text and file name) goes
        // first. createFromParcel restores it in the same order before reading id, type, url and
        // background.
        dest.writeInt(this.downloadType);
        dest.writeInt(this.status);
        dest.writeInt(this.progress);
        dest.writeString(this.downloadPerSize);
        dest.writeString(this.fileName);

        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(background);
    }

    public static final Parcelable.Creator<BearCourseMedia> CREATOR = new Parcelable.Creator<BearCourseMedia>() {

        @Override
        public BearCourseMedia createFromParcel(Parcel source) {
            BearCourseMedia media = new BearCourseMedia();

            media.downloadType = source.readInt();
            media.status = source.readInt();
            media.progress = source.readInt();
            media.downloadPerSize = source.readString();
            media.fileName = source.readString();

            media.id = source.readInt();
            media.type = source.readInt();
            media.url = source.readString();
            media.background = source.readString();
            return media;
        }

        @Override
        public BearCourseMedia[] newArray(int size) {
            return new BearCourseMedia[size];
        }
    };

    /**
     * Picks background for type 1 and url for type 2, then uses the String hash as the name.
     * Because hashCode can be negative, the name may start with '-'. If no URL applies, or the
     * chosen one is null or empty, the name is "course_media". Two different URLs with equal
     * hashes would share a name.
     */
    public String getUrlName() {
        String url = null;
        if (type == 1) {
            url = background;
        } else if (type == 2) {
            url = this.url;
        }

        String name = "course_media";
        if (!TextUtils.isEmpty(url)) {
            name = "" + url.hashCode();
        }
        return name;
    }

    /**
     * Adds ".jpg" for type 1 and ".mp4" for type 2 to getUrlName. Any other type returns null.
     */
    @Override
    public String getFileName() {
        String url = null;
        if (type == 1) {
            url = getUrlName() + ".jpg";

        } else if (type == 2) {
            url = getUrlName() + ".mp4";
        }
        return url;
    }

    /**
     * Same naming as getFileName with ".temp" appended. This keeps a partial download apart from
     * the finished file.
     */
    @Override
    public String getTempFileName() {
        String url = null;
        if (type == 1) {
            url = getUrlName() + ".jpg.temp";

        } else if (type == 2) {
            url = getUrlName() + ".mp4.temp";
        }
        return url;
    }

    /**
     * Built from getFileName on each call, so it reflects the current type and URLs. isExist
     * checks that this path exists and is a regular file.
     */
    public File getRealFile() {
        File file = new File(FileUtil.getImageDir(), getFileName());
        return file;
    }

    public boolean isExist() {
        return getRealFile().exists() && getRealFile().isFile();
    }

    public File getDir() {
        return FileUtil.getImageDir();
    }
}
