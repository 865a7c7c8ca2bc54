/*
 * Parcelable enrollment record holding contact, status and emergency fields, a child flag, a
 * nested list of further ActiveEnrollInfo entries and an attached User. writeToParcel and CREATOR
 * share one fixed field order, and equals treats two records as the same enrollment only by a
 * matching nonzero acei.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 活动报名成员信息
 */
public class ActiveEnrollInfo implements Parcelable {
    public int acei;
    public String acec;
    public String acen;
    public int aceg;

    public int aces;//状态，0成功，1失败，2 已取消，3准备取消，4准备退款，5 等待付款，7 等待审核，
    public String acern;//备注
    public String aceuin;//活动报名者id

    public String aceep;//急救联系人
    public String aceepc;//急救联系电话
    /*当aced==0最后一次的备注，aced==1，文案待确认*/
    public String acer;
    public String email;

    public int is_child;

    /**
     * acea nests entries of this same type, so parceling recurses through each element's
     * writeToParcel and back through this CREATOR.
     */
    public ArrayList<ActiveEnrollInfo> acea;

    /**
     * user is a nested Parcelable that may be null; readParcelable then returns null for it.
     */
    public User user;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.acei);
        dest.writeString(this.acec);
        dest.writeString(this.acen);
        dest.writeInt(this.aceg);

        dest.writeInt(this.aces);
        dest.writeString(this.acern);
        dest.writeString(this.aceuin);

        dest.writeString(this.aceep);
        dest.writeString(this.aceepc);
        dest.writeString(this.acer);
        dest.writeString(this.email);

        dest.writeInt(this.is_child);

        dest.writeList(this.acea);

        dest.writeParcelable(this.user, PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Parcelable.Creator<ActiveEnrollInfo> CREATOR = new Parcelable.Creator<ActiveEnrollInfo>() {
        public ActiveEnrollInfo createFromParcel(Parcel source) {
            ActiveEnrollInfo model = new ActiveEnrollInfo();
            model.acei = source.readInt();
            model.acec = source.readString();
            model.acen = source.readString();
            model.aceg = source.readInt();

            model.aces = source.readInt();
            model.acern = source.readString();
            model.aceuin = source.readString();

            model.aceep = source.readString();
            model.aceepc = source.readString();
            model.acer = source.readString();
            model.email = source.readString();

            model.is_child = source.readInt();

            // Uses this class's own loader because the list's elements are ActiveEnrollInfo
            // instances.
            model.acea = source.readArrayList(ActiveEnrollInfo.class.getClassLoader());

            model.user = source.readParcelable(User.class.getClassLoader());
            return model;
        }

        public ActiveEnrollInfo[] newArray(int size) {
            return new ActiveEnrollInfo[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        //判断是否为同一个对象
        if (this == obj) return true;
        //判断是否为null
        if (obj == null) return false;
        //判断是否属于同一类型
        if (getClass() != obj.getClass()) return false;
        ActiveEnrollInfo enrollInfo = (ActiveEnrollInfo) obj;
        // Only a nonzero, matching acei counts: two records with acei 5 are equal, but two
        // distinct records both at acei 0 are not, and no other field is ever compared.
        if (enrollInfo.acei != 0 && enrollInfo.acei == this.acei) {
            return true;
        }
        return false;
    }
}
