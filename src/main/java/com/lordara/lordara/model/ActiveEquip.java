/*
 * Holds the equipment text for an activity (required items, optional items and a description) as
 * three strings and moves them through an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the strings in the same order, because a Parcel stores
 * values by position, not by name.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 装备
 */

public class ActiveEquip implements Parcelable {
    public String equip_must;
    public String equip_optional;
    public String description;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of the three strings may be null; writeString records the null and readString gives
        // it back as null.
        dest.writeString(equip_must);
        dest.writeString(equip_optional);
        dest.writeString(description);
    }

    public static final Creator<ActiveEquip> CREATOR = new Creator<ActiveEquip>() {

        @Override
        public ActiveEquip createFromParcel(Parcel source) {
            ActiveEquip equip = new ActiveEquip();
            equip.equip_must = source.readString();
            equip.equip_optional = source.readString();
            equip.description = source.readString();
            return equip;
        }

        @Override
        public ActiveEquip[] newArray(int size) {
            return new ActiveEquip[size];
        }
    };
}
