/*
 * Parcelable featured item whose eight fields are written by writeToParcel and read back by
 * CREATOR in declaration order, so a new field must be added to both at the same position.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Discovery implements Parcelable {

	public int dii;// 精选id
	public String dit;// 精选标题名
	public int diti;// 精选标题id
	public long dict;// 精选创建时间
	public String vu;// 视频链接
	public int vl;
	public String vtu;// 视频缩略图链接
	public int dipc;// 总的播放次数

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(dii);
		dest.writeString(dit);
		dest.writeInt(diti);
		// dict is a long and uses writeLong; reading it with readInt would misalign every field
		// that follows.
		dest.writeLong(dict);		
		dest.writeString(vu);
		dest.writeInt(vl);
		dest.writeString(vtu);
		dest.writeInt(dipc);
	}

	public static final Parcelable.Creator<Discovery> CREATOR = new Creator<Discovery>() {

		@Override
		public Discovery[] newArray(int size) {
			return new Discovery[size];
		}

		// Builds with the implicit no-argument constructor, then assigns each field from the
		// parcel.
		@Override
		public Discovery createFromParcel(Parcel source) {
			Discovery action = new Discovery();
			action.dii = source.readInt();
			action.dit = source.readString();
			action.diti = source.readInt();
			action.dict = source.readLong();		
			action.vu = source.readString();
			action.vl = source.readInt();
			action.vtu = source.readString();
			action.dipc = source.readInt();
			
			return action;
		}
	};

}
