/*
 * Holds one main-board entry and adds download-file naming and Android parcel support on top of
 * DownloadInfo. writeToParcel writes the five inherited download fields first and then the entry's
 * own fields, and CREATOR reads them back in that same sequence, so both lists must change
 * together. The cached video's file name comes from a hash of the url, and the same base name
 * serves the finished file and its temporary sibling in FileUtil's image directory.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lordara.libs.util.FileUtil;

import java.io.File;

public class MainBoardModule extends DownloadInfo {

    public int id;
    public String type_id;
    public String ti;
    public int on;
    public String sti;

    public int type;
    public String iu;
    public String url;
    public String time;
    public String create_id;
    public String nick_name;
    public String head_img;
    public String select_type;


    /**
     * True only when type is 1 through 5 inclusive and on equals 1. For example, type 3 with on 0
     * gives false, and so does type 6 with on 1.
     */
    public boolean checkStatus() {
        return (type == 1 || type == 2 || type == 3 || type == 4 || type == 5) && on == 1;
    }

    public static final Parcelable.Creator<MainBoardModule> CREATOR = new Parcelable.Creator<MainBoardModule>() {
        @Override
        public MainBoardModule createFromParcel(Parcel source) {
            // Reads must follow writeToParcel field by field, because Parcel values are positional
            // and one swapped int and String would shift every later value.
            MainBoardModule item = new MainBoardModule();
            item.downloadType = source.readInt();
            item.status = source.readInt();
            item.progress = source.readInt();
            item.downloadPerSize = source.readString();
            item.fileName = source.readString();

            item.id = source.readInt();
            item.type_id = source.readString();
            item.ti = source.readString();
            item.on = source.readInt();
            item.sti = source.readString();
            item.type = source.readInt();
            item.iu = source.readString();
            item.url = source.readString();
            item.time = source.readString();
            item.create_id = source.readString();
            item.nick_name = source.readString();
            item.head_img = source.readString();
            item.select_type = source.readString();

            return item;
        }

        @Override
        public MainBoardModule[] newArray(int size) {
            return new MainBoardModule[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(downloadType);
        dest.writeInt(status);
        dest.writeInt(progress);
        dest.writeString(downloadPerSize);
        dest.writeString(fileName);

        dest.writeInt(id);
        dest.writeString(type_id);
        dest.writeString(ti);
        dest.writeInt(on);
        dest.writeString(sti);
        dest.writeInt(type);
        dest.writeString(iu);
        dest.writeString(url);
        dest.writeString(time);
        dest.writeString(create_id);
        dest.writeString(nick_name);
        dest.writeString(head_img);
        dest.writeString(select_type);
    }

    public String getUrlName() {
        // A null or empty url maps to "home". Otherwise the name is the decimal String.hashCode of
        // the url, which can be negative, so a url hashing to -42 yields "-42". Two urls with the
        // same hash share one file name.
        return TextUtils.isEmpty(url) ? "home" : "" + url.hashCode();
    }

    @Override
    public String getFileName() {
        return getUrlName() + ".mp4";
    }

    @Override
    public String getTempFileName() {
        // Uses the same base name as getFileName plus a .temp suffix, e.g. home.mp4.temp, so a
        // partial download sits beside the final file in the same directory.
        return getUrlName() + ".mp4" + ".temp";
    }

    public File getRealFile() {
        return new File(FileUtil.getImageDir(), getFileName());
    }

    public boolean isExist() {
        // isFile returns false both when nothing exists at the path and when the path is a
        // directory.
        return getRealFile().isFile();
    }

    public File getDir() {
        return FileUtil.getImageDir();
    }


    @Override
    public String toString() {
        return "MainBoardModule{" +
                "create_id='" + create_id + '\'' +
                ", on=" + on +
                ", id=" + id +
                ", type_id='" + type_id + '\'' +
                ", ti='" + ti + '\'' +
                ", sti='" + sti + '\'' +
                ", type=" + type +
                ", iu='" + iu + '\'' +
                ", url='" + url + '\'' +
                ", time='" + time + '\'' +
                ", nick_name='" + nick_name + '\'' +
                ", head_img='" + head_img + '\'' +
                ", select_type='" + select_type + '\'' +
                '}';
    }
}
