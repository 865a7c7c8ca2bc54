/*
 * Describes one notice record, with id marked as the primary-key column for the database library.
 * writeToParcel and CREATOR carry a fixed subset of nine fields, fi through it, in matching order.
 * Fields outside that subset, such as id, key, ctx or gi, are not carried through the parcel. Any
 * field added to one side must be added at the same position on the other.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lordara.libs.db.ann.Column;

public class Notice implements Parcelable{
    @Column(pk = true)
    public Integer id;
    public int mi;

    public String key;

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public int fi;
    public int ui;
    public int ug;
    public String un;
    public String iu;
    public String mtx;
    public String fs;
    public String ct;
    public int it;
    public String ctx;

    public int fty;
    public long gi;
    public String fn;
    public String pu1;
    public String pu2;
    public String vtu;
    public String ft;




    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel source) {
            // Starts from a new instance, so every field not read below keeps its Java default of
            // null or zero.
            Notice item = new Notice();
            item.fi = source.readInt();
            item.ui = source.readInt();
            item.ug = source.readInt();
            item.un = source.readString();
            item.iu = source.readString();
            item.mtx = source.readString();
            item.fs = source.readString();
            item.ct = source.readString();
            item.it = source.readInt();
            return item;
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fi);
        dest.writeInt(ui);
        dest.writeInt(ug);
        dest.writeString(un);
        dest.writeString(iu);
        dest.writeString(mtx);
        dest.writeString(fs);
        dest.writeString(ct);
        dest.writeInt(it);
    }
}
