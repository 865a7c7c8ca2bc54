/*
 * Parcelable consult entry holding the author, time and content, with an optional reply that is
 * itself an ActiveConsult.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 活动咨询tab
 */
public class ActiveConsult implements Parcelable {
    public int id;
    public int user_id;

    public String user_icon;
    public String user_name;
    public long time;
    public String content;
    /**
     * Self-referencing reply: a null value ends the chain, and each nested reply parcels its own
     * reply in turn, so the whole chain is written level by level.
     */
    public ActiveConsult consult_reply;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.user_id);
        dest.writeString(this.user_icon);
        dest.writeString(this.user_name);
        dest.writeLong(this.time);
        dest.writeString(this.content);
        dest.writeParcelable(this.consult_reply, 0);
    }

    public static final Parcelable.Creator<ActiveConsult> CREATOR = new Parcelable.Creator<ActiveConsult>() {
        public ActiveConsult createFromParcel(Parcel source) {
            ActiveConsult la = new ActiveConsult();
            la.id = source.readInt();
            la.user_id = source.readInt();

            la.user_icon = source.readString();
            la.user_name = source.readString();
            la.time = source.readLong();
            la.content = source.readString();
            // Reads the reply with ActiveConsult's own class loader, recursing through
            // createFromParcel until a null marker is met.
            la.consult_reply = source.readParcelable(ActiveConsult.class.getClassLoader());
            return la;
        }

        public ActiveConsult[] newArray(int size) {
            return new ActiveConsult[size];
        }
    };
}
