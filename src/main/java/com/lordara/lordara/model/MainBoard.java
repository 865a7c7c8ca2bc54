/*
 * MainBoard is a Parcelable board entry with scalar fields, a list of MainBoardModule objects and
 * a title-visibility flag. Identity is mi alone in equals and hashCode. writeToParcel and CREATOR
 * share one field sequence, ending with the flag encoded as an int.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MainBoard implements Parcelable {
	public int mi;
	public String iu;
	public String t;

	public int m;

	public int mk;

	public String iul;
	public String vu;
	public String ti;
	public String sti;

	public List<MainBoardModule> mods;
	public boolean isTitleVisible;// 是否显示标题

	/**
	 * The flag defaults to true, but createFromParcel still overwrites it with the parcelled
	 * value.
	 */
	public MainBoard() {
		isTitleVisible = true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mi);
		dest.writeString(iu);
		dest.writeString(t);
		dest.writeInt(m);
		dest.writeInt(mk);
		dest.writeString(iul);
		dest.writeString(vu);
		dest.writeString(ti);
		dest.writeString(sti);
		dest.writeList(mods);
		// The boolean is stored as 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(isTitleVisible ? 1 : 0);
	}

	public static final Parcelable.Creator<MainBoard> CREATOR = new Creator<MainBoard>() {

		@Override
		public MainBoard[] newArray(int size) {
			return new MainBoard[size];
		}

		// Suppresses the unchecked conversion from the raw ArrayList that readArrayList returns to
		// List<MainBoardModule>.
		@SuppressWarnings("unchecked")
		@Override
		public MainBoard createFromParcel(Parcel source) {
			MainBoard action = new MainBoard();
			action.mi = source.readInt();
			action.iu = source.readString();
			action.t = source.readString();
			action.m = source.readInt();
			action.mk = source.readInt();
			action.iul = source.readString();
			action.vu = source.readString();
			action.ti = source.readString();
			action.sti = source.readString();
			action.mods = source.readArrayList(MainBoardModule.class
					.getClassLoader());
			action.isTitleVisible = source.readInt() == 1;
			return action;
		}
	};

	/**
	 * The same mi means equal, which is consistent with hashCode returning mi.
	 */
	@Override
	public boolean equals(Object o) {
		// 1.检查是否是同一个对象的引用
		if (this == o) 
			return true;

		// 2.检查是否为null
		if (o == null) 
			return false;

		// 3.比较两个对象的类型
		if (getClass() != o.getClass()) 
			return false;

		// 4.将Object对象进行转型
		MainBoard mb = (MainBoard) o;

		// 5.判断每个关键域是否相等
		if (mi != mb.mi)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return mi;
	}

	/**
	 * Lists every field except isTitleVisible; mods prints through the list's own toString.
	 */
	@Override
	public String toString() {
		return "MainBoard{" +
				"iu='" + iu + '\'' +
				", mi=" + mi +
				", t='" + t + '\'' +
				", m=" + m +
				", mk=" + mk +
				", iul='" + iul + '\'' +
				", vu='" + vu + '\'' +
				", ti='" + ti + '\'' +
				", sti='" + sti + '\'' +
				", mods=" + mods +
				'}';
	}
}
