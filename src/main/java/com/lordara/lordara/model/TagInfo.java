package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An interest tag: ti its id, tt its text, tiu its image. checked is the local selection and is
 * not parceled. Equal when ti matches and is not 0.
 */
public class TagInfo implements Parcelable {

	public int ti;
	public String tt;
	public String tiu;
	public boolean checked;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ti);
		dest.writeString(tt);
		dest.writeString(tiu);
	}

	public static final Parcelable.Creator<TagInfo> CREATOR = new Creator<TagInfo>() {

		@Override
		public TagInfo[] newArray(int size) {
			return new TagInfo[size];
		}

		@Override
		public TagInfo createFromParcel(Parcel source) {
			TagInfo tag = new TagInfo();
			tag.ti = source.readInt();
			tag.tt = source.readString();
			tag.tiu = source.readString();
			return tag;
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TagInfo other = (TagInfo) o;
		return other.ti != 0 && other.ti == ti;
	}

	@Override
	public int hashCode() {
		return ti;
	}
}
