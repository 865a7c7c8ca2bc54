/*
 * LabelInfo is a final Parcelable label with ids, a type lty, strings lbt and lbs, and floats wp
 * and hp. TYPE_OTHER, TYPE_EQUIP and TYPE_LOCATION are static constants kept out of storage by
 * @NoColumn. position is not parcelled, so a rebuilt label has position 0.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lordara.libs.db.ann.NoColumn;

public final class LabelInfo implements Parcelable {

	@Expose
	@NoColumn
	public static final int TYPE_OTHER = 0;

	@Expose
	// 器材
	@NoColumn
	public static final int TYPE_EQUIP = 1;

	@Expose
	// 位置
	@NoColumn
	public static final int TYPE_LOCATION = 2;

	public int ti;
	public int lbi;
	public int lty;

	public String lbt;
	public String lbs;

	public float wp;
	public float hp;

	public int position;
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Floats wp and hp go last; createFromParcel reads the same seven fields in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ti);
		dest.writeInt(lbi);
		dest.writeInt(lty);
		dest.writeString(lbt);
		dest.writeString(lbs);
		dest.writeFloat(wp);
		dest.writeFloat(hp);
	}

	public static final Parcelable.Creator<LabelInfo> CREATOR = new Creator<LabelInfo>() {

		@Override
		public LabelInfo[] newArray(int size) {
			return new LabelInfo[size];
		}

		@Override
		public LabelInfo createFromParcel(Parcel source) {
			LabelInfo action = new LabelInfo();
			action.ti = source.readInt();
			action.lbi = source.readInt();
			action.lty = source.readInt();
			action.lbt = source.readString();
			action.lbs = source.readString();
			action.wp = source.readFloat();
			action.hp = source.readFloat();
			return action;
		}
	};

	/**
	 * Equal when any one key matches: the other's lbt is non-null and equal, its lbs is non-null
	 * and equal, or its lbi is nonzero and equal. Example: the same lbt with lbi 3 vs 4 is still
	 * equal.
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
		LabelInfo other = (LabelInfo) o;
		if ((other.lbt == null || !other.lbt.equals(lbt))
				&& (other.lbs == null || !other.lbs
						.equals(lbs))
				&& (other.lbi == 0 || other.lbi != lbi)) {
			equal = false;
		}
		return equal;
	}
}
