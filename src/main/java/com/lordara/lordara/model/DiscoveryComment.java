/*
 * Parcelable record with ids dici, dii and ui, the fields ug, iu and un, the string dicc and the
 * long dicct. writeToParcel and CREATOR move them in declaration order.
 */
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

	/**
	 * Ints first, then three strings, then the long. createFromParcel must keep this sequence
	 * because a Parcel carries no field names.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(dici);
		dest.writeInt(dii);
		dest.writeInt(ui);
		dest.writeInt(ug);
		dest.writeString(iu);
		dest.writeString(un);
		dest.writeString(dicc);
		dest.writeLong(dicct);
	}

	public static final Parcelable.Creator<DiscoveryComment> CREATOR = new Creator<DiscoveryComment>() {

		@Override
		public DiscoveryComment[] newArray(int size) {
			return new DiscoveryComment[size];
		}

		// A null string written for iu, un or dicc comes back as null.
		@Override
		public DiscoveryComment createFromParcel(Parcel source) {
			DiscoveryComment action = new DiscoveryComment();
			action.dici = source.readInt();
			action.dii = source.readInt();
			action.ui = source.readInt();
			action.ug = source.readInt();
			action.iu = source.readString();
			action.un = source.readString();
			action.dicc = source.readString();
			action.dicct = source.readLong();
			return action;
		}
	};
}
