/*
 * Carries one album's id, name, description, cover URL, count and creation time through a Parcel.
 * writeToParcel and createFromParcel handle the six fields in the same order and with the same
 * types, so adding a field means changing both.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相册 (album_array entry). create_time is in milliseconds.
 */
public class Album implements Parcelable {

	public int id;
	public String name;
	public String description;
	public String cover_url;
	public int album_num;
	public long create_time;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(cover_url);
		dest.writeInt(album_num);
		dest.writeLong(create_time);
	}

	/**
	 * Reads in exactly the write order; a mismatch would shift every field that follows.
	 */
	public static final Parcelable.Creator<Album> CREATOR = new Creator<Album>() {

		@Override
		public Album[] newArray(int size) {
			return new Album[size];
		}

		@Override
		public Album createFromParcel(Parcel source) {
			Album album = new Album();
			album.id = source.readInt();
			album.name = source.readString();
			album.description = source.readString();
			album.cover_url = source.readString();
			album.album_num = source.readInt();
			album.create_time = source.readLong();
			return album;
		}
	};
}
