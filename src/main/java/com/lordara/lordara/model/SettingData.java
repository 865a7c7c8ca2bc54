/*
 * Carries one option of a settings list through a Parcel in the order id, name, icon. equals and
 * hashCode use only id, so two options with the same id but different names count as one in sets,
 * maps and list contains or remove.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of the app's settings lists (traffic, tags, hotel types, equipment, reasons…).
 * Equal when the ids match.
 */
public class SettingData implements Parcelable {

	public int id;
	public String name;
	public String icon;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(icon);
	}

	public static final Parcelable.Creator<SettingData> CREATOR = new Creator<SettingData>() {

		@Override
		public SettingData[] newArray(int size) {
			return new SettingData[size];
		}

		@Override
		public SettingData createFromParcel(Parcel source) {
			SettingData data = new SettingData();
			data.id = source.readInt();
			data.name = source.readString();
			data.icon = source.readString();
			return data;
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Name and icon are ignored, and two options that both keep the default id 0 are equal.
		return id == ((SettingData) o).id;
	}

	@Override
	public int hashCode() {
		// Using id as the hash keeps options that are equal by id in the same bucket.
		return id;
	}
}
