/*
 * A course participant as shown to the user: uid, nickname, avatar, gender, age, experience and
 * friend status. It is carried through an Android Parcel with matching write and read order.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BearCourseStudent implements Parcelable{

    /**
     * uid : 用户id
     * nick_name : 昵称
     * icon : 头像
     * gender : 性别
     * age : 年龄
     * exp : 经验
     * is_friend : 好友状态
     */

    public int uid;
    public String nick_name;
    public String icon;
    public int gender;
    /**
     * age and exp are strings here, not numbers, and are passed through unchanged.
     */
    public String age;
    public String exp;
    public int is_friend;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in createFromParcel in this same sequence: uid, nick_name, icon, gender, age,
        // exp, is_friend.
        dest.writeInt(this.uid);
        dest.writeString(this.nick_name);
        dest.writeString(this.icon);
        dest.writeInt(this.gender);
        dest.writeString(this.age);
        dest.writeString(this.exp);
        dest.writeInt(this.is_friend);
    }

    public static final Creator<BearCourseStudent> CREATOR = new Creator<BearCourseStudent>() {

        @Override
        public BearCourseStudent createFromParcel(Parcel source) {
            BearCourseStudent student = new BearCourseStudent();
            student.uid = source.readInt();
            student.nick_name = source.readString();
            student.icon = source.readString();
            student.gender = source.readInt();
            student.age = source.readString();
            student.exp = source.readString();
            student.is_friend = source.readInt();
            return student;
        }

        @Override
        public BearCourseStudent[] newArray(int size) {
            return new BearCourseStudent[size];
        }
    };
}
