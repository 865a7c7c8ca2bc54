/*
 * Feed is a Parcelable post record holding scalar fields and lists of LikeUser, PicLabel,
 * LabelInfo, Travel, User and Comment objects. equals and hashCode both rest on fi alone.
 * writeToParcel and CREATOR share one field sequence, and cloneData copies the same set of fields
 * between live instances. state, status, fctShow and atting are outside that set in all three.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Feed implements Parcelable {
	/**
	 * Defaults to -1 and is not parcelled, so every Feed made by CREATOR starts at -1.
	 */
	public int state = -1;// 0为编辑中 1为上传中 2为风险 -1为正常
	public int ui;
	public int fty;
	public String iu;// 用户头像
	public String ft;
	public String fu;
	public String un;
	public int ug;
	public String fr;
	public int fi;
	public long fct;
	public String fn = ""; //发布动态的时候的中间状态
	public int vi;
	public String vid;
	public int vl;
	public int vt;
	public String vu;
	public String vtu;

	public List<LikeUser> la;
	public int lcs;
	public int cs;
	public int li;// 0代表还没有点 不为0代表当前用户已经点了赞
	// / 0没有喜欢
	// / 1喜欢
	public int fls;

	public ArrayList<PicLabel> psa;
	public List<LabelInfo> lsa;

	public List<Travel> fs;

	public List<User> sua;

	public List<Comment> ca;

	public int status; // 状态，0: 待审核 1：审核通过 2：审核不通过

	public boolean fctShow;// 用于动态关注界面 是否显示关注更多 true显示
	@Expose
	public boolean atting;// 用于发布动态 是否来自@好友

	/**
	 * value() returns the number a constant was built with, e.g. VIDEO.value() is 3 and
	 * FRIEND.value() is -2; the initializer 1 is always overwritten by the constructor.
	 */
	public enum Type {
		TEXT(1), PICTURE(2), VIDEO(3), TRAVEL(4), RECOMMAND(5),

		WELCOME(-1), FRIEND(-2);

		private int value = 1;

		private Type(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}
	}
	
	/**
	 * Only fi decides equality, matching hashCode, so two posts with the same fi are
	 * interchangeable in sets and as map keys.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = true;
		// 1.检查是否是同一个对象的引用
		if (this == o) 
			return equal;

		// 2.检查是否为null
		if (o == null) 
			return false;

		// 3.比较两个对象的类型
		if (getClass() != o.getClass()) 
			return false;

		// 4.将Object对象进行转型
		Feed f = (Feed) o;

		// 5.判断每个关键域是否相等
		if (fi != f.fi)
			equal = false;
		
		return equal;
	}
	
	@Override
	public int hashCode() {
		return fi;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Lists go through writeList, which writes each element as a generic value. A null list is
	 * written as a marker and read back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ui);
		dest.writeInt(fty);
		dest.writeString(iu);
		dest.writeString(ft);
		dest.writeString(fu);
		dest.writeString(un);
		dest.writeInt(ug);
		dest.writeString(fr);
		dest.writeInt(fi);
		dest.writeLong(fct);
		dest.writeString(fn);
		dest.writeInt(vi);
		dest.writeString(vid);
		dest.writeInt(vl);
		dest.writeInt(vt);
		dest.writeString(vu);
		dest.writeString(vtu);
		dest.writeList(la);
		dest.writeInt(lcs);
		dest.writeInt(cs);
		dest.writeInt(li);
		dest.writeInt(fls);
		dest.writeList(psa);
		dest.writeList(lsa);
		dest.writeList(fs);
		dest.writeList(sua);
		dest.writeList(ca);
	}

	public static final Parcelable.Creator<Feed> CREATOR = new Creator<Feed>() {

		@Override
		public Feed[] newArray(int size) {
			return new Feed[size];
		}

		// The suppression covers assigning the raw ArrayList from readArrayList to the typed list
		// fields. Each call passes the element class's loader so the parcel can find that class.
		@SuppressWarnings("unchecked")
		@Override
		public Feed createFromParcel(Parcel source) {
			Feed action = new Feed();
			action.ui = source.readInt();
			action.fty = source.readInt();
			action.iu = source.readString();
			action.ft = source.readString();
			action.fu = source.readString();
			action.un = source.readString();
			action.ug = source.readInt();
			action.fr = source.readString();
			action.fi = source.readInt();
			action.fct = source.readLong();
			action.fn = source.readString();
			action.vi = source.readInt();
			action.vid = source.readString();
			action.vl = source.readInt();
			action.vt = source.readInt();
			action.vu = source.readString();
			action.vtu = source.readString();
			action.la = source.readArrayList(LikeUser.class
					.getClassLoader());
			action.lcs = source.readInt();
			action.cs = source.readInt();
			action.li = source.readInt();
			action.fls = source.readInt();
			action.psa = source.readArrayList(PicLabel.class
					.getClassLoader());
			action.lsa = source.readArrayList(LabelInfo.class
					.getClassLoader());
			action.fs = source.readArrayList(Travel.class
					.getClassLoader());
			action.sua = source.readArrayList(User.class
					.getClassLoader());
			action.ca = source.readArrayList(Comment.class
					.getClassLoader());
			return action;
		}
	};

	/**
	 * Copies fields from action into this instance. List fields are assigned by reference, so both
	 * feeds then share the same list objects. state, status, fctShow and atting keep this
	 * instance's values.
	 */
	public void cloneData(Feed action) {
		ui = action.ui;
		fty = action.fty;
		iu = action.iu;// 用户头像
		ft = action.ft;
		fu = action.fu;
		un = action.un;
		ug = action.ug;
		fr = action.fr;
		fi = action.fi;
		fct = action.fct;
		fn = action.fn;
		vi = action.vi;
		vid = action.vid;
		vl = action.vl;
		vt = action.vt;
		vu = action.vu;
		vtu = action.vtu;
		la = action.la;
		lcs = action.lcs;
		cs = action.cs;
		li = action.li;
		fls = action.fls;
		psa = action.psa;
		lsa = action.lsa;
		fs = action.fs;
		sua = action.sua;
		ca = action.ca;
	}
}
