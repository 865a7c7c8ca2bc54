package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A travel note (youji_list entry). layout_type 1 to 4 picks its layout; content holds the
 * note's JSON (pictures or video) for the picture and video layouts. time is in milliseconds.
 * Two notes are equal when their ids match.
 */
public class Youji implements Parcelable, Cloneable {

	public String id;
	public int layout_type;
	public String title;
	public String content;
	public String cover_image;
	public String youji_url;
	public String platform;
	public long time;
	public int read_num;
	public String create_id;
	public String create_user;
	public String icon_url;
	public int category_id;
	public String category;
	public String category_image;
	public int collected;// 1 collected by the current user
	public int collect_num;
	public int approve_state;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(layout_type);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(cover_image);
		dest.writeString(youji_url);
		dest.writeString(platform);
		dest.writeLong(time);
		dest.writeInt(read_num);
		dest.writeString(create_id);
		dest.writeString(create_user);
		dest.writeString(icon_url);
		dest.writeInt(category_id);
		dest.writeString(category);
		dest.writeString(category_image);
		dest.writeInt(collected);
		dest.writeInt(collect_num);
		dest.writeInt(approve_state);
	}

	public static final Parcelable.Creator<Youji> CREATOR = new Creator<Youji>() {

		@Override
		public Youji[] newArray(int size) {
			return new Youji[size];
		}

		@Override
		public Youji createFromParcel(Parcel source) {
			// Read order must match writeToParcel.
			Youji youji = new Youji();
			youji.id = source.readString();
			youji.layout_type = source.readInt();
			youji.title = source.readString();
			youji.content = source.readString();
			youji.cover_image = source.readString();
			youji.youji_url = source.readString();
			youji.platform = source.readString();
			youji.time = source.readLong();
			youji.read_num = source.readInt();
			youji.create_id = source.readString();
			youji.create_user = source.readString();
			youji.icon_url = source.readString();
			youji.category_id = source.readInt();
			youji.category = source.readString();
			youji.category_image = source.readString();
			youji.collected = source.readInt();
			youji.collect_num = source.readInt();
			youji.approve_state = source.readInt();
			return youji;
		}
	};

	/**
	 * Every field is a String or a number, so the copy shares no mutable state. Returns null if
	 * CloneNotSupportedException is thrown.
	 */
	@Override
	public Youji clone() {
		Youji clone = null;
		try {
			clone = (Youji) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		return TextUtils.equals(id, ((Youji) o).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
