/*
 * Represents a user account, with server fields for identity, profile and tokens, plus locally
 * used fields such as sortLetters, checked and unable that are marked NoColumn for the database
 * library. clone builds a fresh User and copies a chosen set of server fields. Fields it does not
 * copy, including tk, sortLetters, checked and the li, fc, fdc and fls counters, keep their
 * defaults on the copy. writeToParcel and CREATOR carry a separate subset in one fixed order,
 * ending with isf, role and refresh_token.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.lordara.libs.db.ann.NoColumn;

public class User implements Cloneable, Parcelable {

    @Expose
    @NoColumn
    public String hxpw;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_TEACHER = 1;

    @Expose
    @NoColumn
    public final static int ITEM = 0;
    @Expose
    @NoColumn
    public final static int SECTION = 1;

    @Expose
    private static final long serialVersionUID = 1L;


    /**
     * 本地临时数据
     */
    @Expose
    @NoColumn
    public String sortLetters;

    @Expose
    @NoColumn
    public int type;

    @Expose
    @NoColumn
    public boolean checked;// 默认不被选中
    @Expose
    @NoColumn
    public boolean unable;

    @Expose
    @NoColumn
    public int ot;

    @Expose
    @NoColumn
    public String oui;


    public int ui;// 用户Id
    public int li;
    public int isf;

    public int fc;
    public int fdc;
    public int fls;

    public int ug;

    public int ub;

    public String un;// 姓名
    public String p;// 手机号码
    public String ua;
    /**
     * -1 is the initial value, so a User that never received a birthday carries -1 rather than 0
     * through clone and the parcel.
     */
    public long birthday = -1;

    public String label;// 短标签，以,分割
    public String iu;// 图片链接
    /**
     * tk starts as an empty string, not null. clone does not copy it, so a clone's tk is always
     * "".
     */
    public String tk = "";
    public String usd;

    public String fal;
    public String ctx;

    public float pb;
    public int ucc;
    public int ut;
    public int role;
    public String refresh_token;


    public User() {
    }

    @Override
    public User clone() {
        // Starting from new User() means every field not assigned below holds its declaration
        // default: birthday -1, tk "", numbers 0 and other references null.
        User clone = new User();

        clone.ui = ui;
        clone.un = un;
        clone.ug = ug;
        clone.ub = ub;
        clone.p = p;
        clone.ua = ua;
        clone.birthday = birthday;
        clone.label = label;
        clone.iu = iu;
        clone.pb = pb;
        clone.usd = usd;
        clone.fal = fal;
        clone.ctx = ctx;
        clone.fal = fal;
        clone.ucc = ucc;
        clone.ut = ut;
        clone.isf = isf;
        clone.role = role;
        clone.refresh_token = refresh_token;

        return clone;
    }


    @Override
    public String toString() {
        return "User{" +
                "birthday=" + birthday +
                ", sortLetters='" + sortLetters + '\'' +
                ", type=" + type +
                ", checked=" + checked +
                ", unable=" + unable +
                ", hxpw='" + hxpw + '\'' +
                ", ui=" + ui +
                ", li=" + li +
                ", fc=" + fc +
                ", fdc=" + fdc +
                ", fls=" + fls +
                ", ug=" + ug +
                ", ub=" + ub +
                ", un='" + un + '\'' +
                ", p='" + p + '\'' +
                ", ua=" + ua +
                ", label='" + label + '\'' +
                ", iu='" + iu + '\'' +
                ", tk='" + tk + '\'' +
                ", usd='" + usd + '\'' +
                ", fal='" + fal + '\'' +
                ", ctx='" + ctx + '\'' +
                ", pb=" + pb +
                ", ucc=" + ucc +
                ", ut=" + ut +
                ", isf=" + isf +
                ", oui='" + oui + '\'' +
                ", ot=" + ot +
                ", role=" + role +
                '}';
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            User item = new User();
            // The reads mirror writeToParcel: six ints, three Strings, birthday as a long, six
            // Strings, then isf, role and refresh_token. li, type, ot, oui, hxpw and the local
            // flags are not carried and come back as defaults.
            item.ui = source.readInt();
            item.fc = source.readInt();
            item.fdc = source.readInt();
            item.fls = source.readInt();
            item.ug = source.readInt();
            item.ub = source.readInt();

            item.un = source.readString();
            item.p = source.readString();
            item.ua = source.readString();
            item.birthday = source.readLong();

            item.label = source.readString();
            item.iu = source.readString();
            item.tk = source.readString();
            item.usd = source.readString();
            item.fal = source.readString();
            item.ctx = source.readString();

            item.isf = source.readInt();
            item.role = source.readInt();
            item.refresh_token = source.readString();
            return item;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Changing this order or inserting a field requires the identical change in CREATOR, since
        // Parcel values are positional.
        dest.writeInt(ui);
        dest.writeInt(fc);
        dest.writeInt(fdc);
        dest.writeInt(fls);
        dest.writeInt(ug);
        dest.writeInt(ub);

        dest.writeString(un);
        dest.writeString(p);
        dest.writeString(ua);
        dest.writeLong(birthday);

        dest.writeString(label);
        dest.writeString(iu);
        dest.writeString(tk);
        dest.writeString(usd);
        dest.writeString(fal);
        dest.writeString(ctx);
        dest.writeInt(isf);

        dest.writeInt(role);
        dest.writeString(refresh_token);
    }
}
