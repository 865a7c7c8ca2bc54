package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a feed (ca entry). ci is its id, ctx its text and ct its time in milliseconds;
 * ui, un, iu and ug are the author's id, name, avatar and gender (1 female). cai and can name the
 * user it answers, can staying null for a plain comment.
 */
public class Comment implements Parcelable {

	public int ci;
	public String ctx;
	public long ct;
	public int ui;
	public String un;
	public String iu;
	public int ug;
	public int cai;
	public String can;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ci);
		dest.writeString(ctx);
		dest.writeLong(ct);
		dest.writeInt(ui);
		dest.writeString(un);
		dest.writeString(iu);
		dest.writeInt(ug);
		dest.writeInt(cai);
		dest.writeString(can);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Creator<Comment>() {

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}

		@Override
		public Comment createFromParcel(Parcel source) {
			Comment comment = new Comment();
			comment.ci = source.readInt();
			comment.ctx = source.readString();
			comment.ct = source.readLong();
			comment.ui = source.readInt();
			comment.un = source.readString();
			comment.iu = source.readString();
			comment.ug = source.readInt();
			comment.cai = source.readInt();
			comment.can = source.readString();
			return comment;
		}
	};
}
