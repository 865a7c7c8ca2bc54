/*
 * Chat is a Parcelable message record whose public fields map to storage columns, with id as the
 * primary key and showTime kept out by @NoColumn. writeToParcel and CREATOR.createFromParcel move
 * the fields in one fixed sequence, so the two must change together. equals treats two chats as
 * the same message when they share a nonzero gci or a nonzero gcct.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lordara.libs.db.ann.Column;
import com.lordara.libs.db.ann.NoColumn;

public class Chat implements Parcelable {

	@Column(pk = true)
	public int id;
	public int gci;
	public int gcli;
	public long gi;
	public int cfi;
	public int cti;
	// 1/2/3 - content/image/video
	public String gciu;
	public int gciw, gcih;
	public String gcvu, gcvul;
	public int gcvl;
	public String gcc;
	public long gcct;
	public int gcs;
	/**
	 * Not written to the parcel, so a Chat rebuilt by CREATOR always has showTime false.
	 */
	@NoColumn
	@Expose
	public boolean showTime;// 是否显示时间气泡
	public String key;
	public String un;
	public int readed;
	public int ug;
	public String iu;
	public int status;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is not declaration order: iu, ug and un come after gcs, and gcvul is last.
	 * createFromParcel reads in exactly this sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(gci);
		dest.writeInt(gcli);
		dest.writeLong(gi);
		dest.writeInt(cfi);
		dest.writeInt(cti);
		dest.writeString(gciu);
		dest.writeInt(gciw);
		dest.writeInt(gcih);
		dest.writeString(gcvu);
		dest.writeInt(gcvl);
		dest.writeString(gcc);
		dest.writeLong(gcct);
		dest.writeInt(gcs);
		dest.writeString(iu);
		dest.writeInt(ug);
		dest.writeString(un);
		dest.writeString(key);
		dest.writeInt(status);
		dest.writeInt(readed);
		dest.writeString(gcvul);
	}

	public static final Parcelable.Creator<Chat> CREATOR = new Creator<Chat>() {

		@Override
		public Chat[] newArray(int size) {
			return new Chat[size];
		}

		@Override
		public Chat createFromParcel(Parcel source) {
			Chat action = new Chat();
			action.id = source.readInt();
			action.gci = source.readInt();
			action.gcli = source.readInt();
			action.gi = source.readLong();
			action.cfi = source.readInt();
			action.cti = source.readInt();
			action.gciu = source.readString();
			action.gciw = source.readInt();
			action.gcih = source.readInt();
			action.gcvu = source.readString();
			action.gcvl = source.readInt();
			action.gcc = source.readString();
			action.gcct = source.readLong();
			action.gcs = source.readInt();
			action.iu = source.readString();
			action.ug = source.readInt();
			action.un = source.readString();
			action.key = source.readString();
			action.status = source.readInt();
			action.readed = source.readInt();
			action.gcvul = source.readString();
			return action;
		}
	};

	/**
	 * Unequal only when both keys fail, meaning gci is zero or different and gcct is zero or
	 * different. Example: gci 7 vs 7 with different gcct is equal, while gci 0 on the other side
	 * falls back to comparing gcct.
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
		Chat other = (Chat) o;
		if (other.gci == 0 || other.gci != gci) {
			if (other.gcct == 0
					|| other.gcct != gcct) {
				equal = false;
			}
		}
		return equal;
	}
}
