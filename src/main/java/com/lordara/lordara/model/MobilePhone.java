/*
 * Pairs the int ui with the String p and moves both through a Parcel, int first and then String.
 * CREATOR must keep that order to read them back.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MobilePhone implements Parcelable{

    /**返回的user_id**/
    public int ui;
    public String p;

    public static final Creator<MobilePhone> CREATOR = new Creator<MobilePhone>() {
        @Override
        public MobilePhone createFromParcel(Parcel source) {
            MobilePhone item = new MobilePhone();
            item.ui = source.readInt();
            item.p = source.readString();
            return item;
        }

        @Override
        public MobilePhone[] newArray(int size) {
            return new MobilePhone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ui);
        dest.writeString(p);
    }
}
