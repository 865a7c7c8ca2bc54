/*
 * Holds one system message and passes it through an Android Parcel. The wire order is id, is_read,
 * send_time, title, message, message_type, app_process. This differs from the declaration order
 * because title moves ahead of message, and CREATOR follows the write order, not the field list.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemMessage implements Parcelable {

    public int id;
    public int is_read;
    public long send_time;
    public String message;
    public String message_type;
    public String app_process;
    public String title;


    public static final Creator<SystemMessage> CREATOR = new Creator<SystemMessage>() {
        @Override
        public SystemMessage createFromParcel(Parcel source) {
            SystemMessage item = new SystemMessage();
            item.id = source.readInt();
            item.is_read = source.readInt();
            item.send_time = source.readLong();
            // title is read here, before message, to mirror writeToParcel.
            item.title = source.readString();
            item.message = source.readString();
            item.message_type = source.readString();
            item.app_process = source.readString();
            return item;
        }

        @Override
        public SystemMessage[] newArray(int size) {
            return new SystemMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(is_read);
        dest.writeLong(send_time);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(message_type);
        dest.writeString(app_process);
    }
}
