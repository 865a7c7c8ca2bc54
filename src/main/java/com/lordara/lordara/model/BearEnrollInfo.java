/*
 * Carries one enrolled member's name, phone and idcn through a Parcel. writeToParcel and
 * createFromParcel use that same order, and a null string written by writeString reads back as
 * null.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One member enrolled in a camp course: name, phone and id card number (idcn).
 */
public class BearEnrollInfo implements Parcelable {

	public String name;
	public String phone;
	public String idcn;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(idcn);
	}

	/**
	 * Builds a fresh BearEnrollInfo per parcel; three strings are read, matching the three
	 * written.
	 */
	public static final Parcelable.Creator<BearEnrollInfo> CREATOR = new Creator<BearEnrollInfo>() {

		@Override
		public BearEnrollInfo[] newArray(int size) {
			return new BearEnrollInfo[size];
		}

		@Override
		public BearEnrollInfo createFromParcel(Parcel source) {
			BearEnrollInfo info = new BearEnrollInfo();
			info.name = source.readString();
			info.phone = source.readString();
			info.idcn = source.readString();
			return info;
		}
	};
}
