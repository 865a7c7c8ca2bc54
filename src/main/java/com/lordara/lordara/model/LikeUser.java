/*
 * LikeUser is a Parcelable record of ui, ug, iu and un, compared by ui. Feed restores its la list
 * using this class's loader.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LikeUser implements Parcelable {

    public int ui;

    public int ug;
    public String iu;
    public String un;

    @Override
    public int describeContents() {
	return 0;
    }

    /**
     * Ints first, then strings; createFromParcel reads in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(ui);
	dest.writeInt(ug);
	dest.writeString(iu);
	dest.writeString(un);
    }

    public static final Parcelable.Creator<LikeUser> CREATOR = new Creator<LikeUser>() {

	@Override
	public LikeUser[] newArray(int size) {
	    return new LikeUser[size];
	}

	@Override
	public LikeUser createFromParcel(Parcel source) {
	    LikeUser action = new LikeUser();
	    action.ui = source.readInt();
	    action.ug = source.readInt();
	    action.iu = source.readString();
	    action.un = source.readString();
	    return action;
	}
    };

	/**
	 * Distinct instances are equal only when the other's ui is nonzero and matches, so two users
	 * with ui 0 are never equal.
	 */
	@Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this == o)
        	return equal;
        if (o == null)
        	return false;
        if (getClass() != o.getClass())
        	return false;
        LikeUser other = (LikeUser) o;
        if (other.ui == 0 || other.ui != ui) {
        	equal = false;
        }
        return equal;
    }
}
