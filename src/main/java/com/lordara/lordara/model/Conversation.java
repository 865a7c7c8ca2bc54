/*
 * Conversation is a Parcelable summary of one recent chat session, keyed by id in storage; its
 * type field is compared against the TYPE_ constants. The two parcel methods share one field
 * sequence, beginning with key.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lordara.libs.db.ann.Column;
import com.lordara.libs.db.ann.NoColumn;

/**
 * 最近聊天会话
 */
public class Conversation implements Parcelable {

	@Expose
	@NoColumn
	public static final int TYPE_USER = 1;// 个人私信
	@Expose
	@NoColumn
	public static final int TYPE_GROUP = 2;// 小组聊天
	@NoColumn
	@Expose
	public static final int TYPE_GROUP_NOTICE = 3;// 群组通知 邀请进群、入群申请
	@Expose
	@NoColumn
	public static final int TYPE_NOTICE = 4;// 系统通知 好友邀请、

	@Column(pk = true)
	public int id;
	public int type;

	public long gi;
	public int ui;
	public int cti;
	public int num;

	// 1/2/3 - content/image/video
	public String gcc;

	public long gcct;
	public String key;
	public String un;

	public int ug;
	public String iu;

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
	 * key is written first, and gcc, iu, un and gcct come after ug, unlike declaration order.
	 * createFromParcel must mirror this exactly, or every later field reads the wrong bytes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeInt(id);
		dest.writeInt(type);
		dest.writeLong(gi);
		dest.writeInt(ui);
		dest.writeInt(cti);
		dest.writeInt(num);
		dest.writeInt(ug);
		dest.writeString(gcc);
		dest.writeString(iu);
		dest.writeString(un);
		dest.writeLong(gcct);
	}

	public static final Parcelable.Creator<Conversation> CREATOR = new Creator<Conversation>() {

		@Override
		public Conversation[] newArray(int size) {
			return new Conversation[size];
		}

		@Override
		public Conversation createFromParcel(Parcel source) {
			Conversation action = new Conversation();
			action.key = source.readString();
			action.id = source.readInt();
			action.type = source.readInt();
			action.gi = source.readLong();
			action.ui = source.readInt();
			action.cti = source.readInt();
			action.num = source.readInt();
			action.ug = source.readInt();
			action.gcc = source.readString();
			action.iu = source.readString();
			action.un = source.readString();
			action.gcct = source.readLong();

			return action;
		}
	};
}
