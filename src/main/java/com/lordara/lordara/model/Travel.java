package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One part of a travel feed (fs entry): a text part sets text, a picture part sets url and the
 * picture's width and height.
 */
public class Travel implements Parcelable {

	public String text;
	public String url;
	public int width;
	public int height;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeString(url);
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<Travel> CREATOR = new Creator<Travel>() {

		@Override
		public Travel[] newArray(int size) {
			return new Travel[size];
		}

		@Override
		public Travel createFromParcel(Parcel source) {
			Travel travel = new Travel();
			travel.text = source.readString();
			travel.url = source.readString();
			travel.width = source.readInt();
			travel.height = source.readInt();
			return travel;
		}
	};
}
