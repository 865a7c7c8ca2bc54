/*
 * Parcelable holder of three strings, idcn, phone and name, with getters and setters. Instances
 * are built from a Parcel through the protected constructor, which CREATOR calls.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseMemberInfo implements Parcelable {

    private String idcn;

    public String getIdcn() {
        return idcn;
    }

    public void setIdcn(String idcn) {
        this.idcn = idcn;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Declared after the accessors that use them. Field position has no effect on the parcel
     * order, which is fixed in the constructor and in writeToParcel.
     */
    private String phone;
    private String name;

    /**
     * Reads idcn, phone, name in that order, matching writeToParcel; a null written for any of
     * them reads back as null.
     */
    protected CourseMemberInfo(Parcel in) {
        idcn = in.readString();
        phone = in.readString();
        name = in.readString();
    }

    public static final Creator<CourseMemberInfo> CREATOR = new Creator<CourseMemberInfo>() {
        @Override
        public CourseMemberInfo createFromParcel(Parcel in) {
            return new CourseMemberInfo(in);
        }

        @Override
        public CourseMemberInfo[] newArray(int size) {
            return new CourseMemberInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idcn);
        dest.writeString(phone);
        dest.writeString(name);
    }

}
