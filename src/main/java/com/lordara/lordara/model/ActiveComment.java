/*
 * Parcelable record of one activity comment: who wrote it, which activity and line it belongs to,
 * three star ratings, text, picture urls, an anonymity flag, a like count and a time.
 * writeToParcel writes the fields in one fixed sequence, and CREATOR reads them back in exactly
 * that sequence into a fresh instance.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 活动点评
 */
public class ActiveComment implements Parcelable {
    /**
     * id is a String here while user_id, activity_id and line_id are ints, so each is parceled
     * with the matching string or int call.
     */
    public String id;
    public int user_id;
    public String user_name;
    public String user_icon;
    public int activity_id;
    public int line_id;
    /*景色*/
    public int scenic_star;
    /*体验*/
    public int experience_star;
    /*服务*/
    public int service_star;
    public String content;
    public String pic_urls;
    /*
    匿名0/1
    */
    public int is_anonym;

    public int like_num;
    /**
     * time is a long and is the last value both written and read.
     */
    public long time;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.user_id);
        dest.writeString(this.user_name);
        dest.writeString(this.user_icon);
        dest.writeInt(this.activity_id);
        dest.writeInt(this.line_id);

        // The three star ratings stay together in scenic, experience, service order, and the
        // reader mirrors that order.
        dest.writeInt(this.scenic_star);
        dest.writeInt(this.experience_star);
        dest.writeInt(this.service_star);

        dest.writeString(this.content);
        dest.writeString(this.pic_urls);
        dest.writeInt(this.is_anonym);
        dest.writeInt(this.like_num);

        dest.writeLong(this.time);
    }

    public static final Parcelable.Creator<ActiveComment> CREATOR = new Parcelable.Creator<ActiveComment>() {
        public ActiveComment createFromParcel(Parcel source) {
            ActiveComment la = new ActiveComment();
            la.id = source.readString();
            la.user_id = source.readInt();
            la.user_name = source.readString();
            la.user_icon = source.readString();
            la.activity_id = source.readInt();
            la.line_id = source.readInt();

            la.scenic_star = source.readInt();
            la.experience_star = source.readInt();
            la.service_star = source.readInt();

            la.content = source.readString();
            la.pic_urls = source.readString();
            la.is_anonym = source.readInt();
            la.like_num = source.readInt();
            la.time = source.readLong();
            return la;
        }

        public ActiveComment[] newArray(int size) {
            return new ActiveComment[size];
        }
    };
}
