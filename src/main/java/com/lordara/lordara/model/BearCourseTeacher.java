/*
 * Holds a course teacher's profile: an int id and text fields for identity, certification, contact
 * details, icon, introduction and title. It is copied through an Android Parcel, where
 * writeToParcel and CREATOR.createFromParcel must visit fields in the same sequence. That sequence
 * differs from the declaration order, so the pair has to be kept in step by hand.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 课程老师
 */

public class BearCourseTeacher implements Parcelable {

    /**
     * id  : 老师id
     * name  : 老师名称
     * gender  : 性别
     * idcard  : 身份证号
     * cer_id  : 教师资质证书
     * city  : 城市
     * checked  : 是否审核
     * practice  : 执业
     * phone  : 手机
     * birthdate  : 生日
     * certificate  : 证书编号
     * email  : 邮箱
     * icon  : 头像
     * introduction  : 介绍
     * title  : 标题
     */

    public int id;
    public String name;
    public String gender;
    public String idcard;
    public String cer_id;
    public String city;
    public String checked;
    public String practice;
    public String phone;
    public String birthdate;
    public String certificate;
    public String email;
    public String icon;
    public String introduction;
    public String title;
    public int isf;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.gender);
        dest.writeString(this.idcard);
        dest.writeString(this.cer_id);
        dest.writeString(this.city);
        dest.writeString(this.checked);
        // From here the parcel order departs from declaration order: phone comes straight after
        // checked, and practice is moved to just before title. createFromParcel mirrors this
        // exactly. A change to one method alone would silently place values in neighbouring string
        // fields.
        dest.writeString(this.phone);
        dest.writeString(this.birthdate);
        dest.writeString(this.certificate);
        dest.writeString(this.email);
        dest.writeString(this.icon);
        dest.writeString(this.introduction);
        dest.writeString(this.practice);
        dest.writeString(this.title);
    }

    public static final Creator<BearCourseTeacher> CREATOR = new Creator<BearCourseTeacher>() {

        @Override
        public BearCourseTeacher createFromParcel(Parcel source) {
            BearCourseTeacher bearCourseTeacher = new BearCourseTeacher();
            bearCourseTeacher.id = source.readInt();
            bearCourseTeacher.name = source.readString();
            bearCourseTeacher.gender = source.readString();
            bearCourseTeacher.idcard = source.readString();
            bearCourseTeacher.cer_id = source.readString();
            bearCourseTeacher.city = source.readString();
            bearCourseTeacher.checked = source.readString();
            bearCourseTeacher.phone = source.readString();
            bearCourseTeacher.birthdate = source.readString();
            bearCourseTeacher.certificate = source.readString();
            bearCourseTeacher.email = source.readString();
            bearCourseTeacher.icon = source.readString();
            bearCourseTeacher.introduction = source.readString();
            // practice is read after introduction to match the write order above, not its declared
            // position.
            bearCourseTeacher.practice = source.readString();
            bearCourseTeacher.title = source.readString();
            return bearCourseTeacher;
        }

        @Override
        public BearCourseTeacher[] newArray(int size) {
            return new BearCourseTeacher[size];
        }
    };
}
