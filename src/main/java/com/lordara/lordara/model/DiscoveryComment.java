package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DiscoveryComment implements Parcelable {
	public int dici;// 评论id
	public int dii;
	public int ui;

	public int ug;
	public String iu;
	public String un;
	public String dicc;
	public long dicct;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(dii);
	}

	public static final Parcelable.Creator<DiscoveryComment> CREATOR = new Creator<DiscoveryComment>() {

		@Override
		public DiscoveryComment[] newArray(int size) {
			return new DiscoveryComment[size];
		}

		@Override
		public DiscoveryComment createFromParcel(Parcel source) {
			DiscoveryComment action = new DiscoveryComment();
			action.dii = source.readInt();
			return action;
		}
	};
}
