/*
 * Parcelable model of one activity: plain public fields hold its text, prices, people, times and
 * nested line, scenic, schedule, cost, equipment and setting data. writeToParcel flattens the
 * fields in a fixed sequence, and CREATOR rebuilds a new Active by reading them back in exactly
 * that sequence. The two methods must be edited together, because a field added to one but not the
 * other shifts every later read. Nested objects and lists are rebuilt with the class loader of
 * their element type.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Active implements Parcelable {

    /**
     * Integer constants 1 to 7; the status field is a plain int and is parceled as one.
     */
    public static final int STATUS_ENROLLING = 1;
    public static final int STATUS_ENROLL_DEAD = 2;
    public static final int STATUS_WAIT_PUB = 3;
    public static final int STATUS_ACTIVITY = 4;
    public static final int STATUS_FINISH = 5;
    public static final int STATUS_CANCEL = 6;
    public static final int STATUS_FREZE = 7;

    /*活动id*/
    public int aci;
    /*活动名称*/
    public String acn;
    /*活动副标题*/
    public String sub_title;
    /*
    活动摘要
    */
    public String asu;
    /*
    活动截图地址，用逗号隔开
    */
    public String acpu;
    /*
    紧急联系电话
    */
    public String acts;
    /*贴士*/
    public String att;
    /*
    成人价格
     */
    public int acit;
    /*
    儿童价格
    */
    public int accs;
    /*
    整型数字，0表示无儿童价格
    */
    public int child_cost;
    /*
    儿童价格说明，字符串，如果无儿童价格，该字段无该项目
    */
    public String child_des;
    /*
    活动发起者id
    */
    public int acel;
    /*
    徒步领队id，可更改
    */
    public int acli;
    /*发起者*/
    public String acln;
    /*领队信息*/
    public String acliu;
    /*
    报名人数限制
    */
    public int enroll_num;
    /*
    活动补充信息
    */
    public String other_info;
    /*
    人均点赞
    */
    public float llr;
    /*领队信息*/
    public String contact;
    public ActiveLine line_info;
    public String line_tags;
    public int status;
    /*
    微信活动分享图片
    */
    public String pic_urls;
    /*景点信息*/
    public ArrayList<ActiveScenic> scenic_info;
    /*安排信息*/
    public ArrayList<ActiveScheduleDay> schedule_info;
    /*费用信息*/
    public ArrayList<ActiveCost> cost_info;
    /*装备信息*/
    public ActiveEquip equip_info;
    /*退款说明*/
    public String cancel_info;

    /*独立设置*/
    public ArrayList<ActiveSet> set_info;
    /**
     * acea holds User elements; it is parceled with writeList and read back using User's class
     * loader.
     */
    public ArrayList<User> acea;
    public long acst;
    public long acet;
    public long acert;
    public long cancel_deadline;
    public int acpt;
    public int need_approve;
    public int acenu;
    public int aceed;
    public int acsc;
    public int acsd;
    public int lacc;
    /*未审核*/
    public int wait_approve_num;
    /*退款申请*/
    public int wait_refund_num;


    /**
     * The no-argument constructor lets CREATOR start from an empty Active and fill it in field by
     * field.
     */
    public Active() {
        super();
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format that createFromParcel mirrors; wait_approve_num and
        // wait_refund_num are not written, so an Active rebuilt from a parcel has both at 0.
        dest.writeInt(this.aci);
        dest.writeString(this.acn);
        dest.writeString(this.sub_title);
        dest.writeString(this.asu);
        dest.writeString(this.acpu);
        dest.writeString(this.acts);
        dest.writeString(this.att);
        dest.writeInt(this.acit);
        dest.writeInt(this.accs);

        dest.writeInt(child_cost);
        dest.writeString(child_des);

        dest.writeInt(this.acel);
        dest.writeInt(this.acli);
        dest.writeString(this.acln);
        dest.writeString(this.acliu);

        dest.writeString(contact);
        // line_info may be null: writeParcelable records a null marker and readParcelable then
        // returns null.
        dest.writeParcelable(line_info, 0);
        dest.writeString(line_tags);

        dest.writeInt(status);

        dest.writeString(pic_urls);

        // writeList records a null list as such and readArrayList returns null for it, so these
        // list fields can come back null rather than empty.
        dest.writeList(scenic_info);
        dest.writeList(schedule_info);
        dest.writeList(cost_info);
        // equip_info is a single nested Parcelable rather than a list, written with flags 0 like
        // line_info.
        dest.writeParcelable(equip_info, 0);

        dest.writeString(cancel_info);

        dest.writeString(other_info);
        dest.writeList(set_info);

        dest.writeList(this.acea);
        dest.writeLong(this.acst);
        dest.writeLong(this.acet);
        dest.writeLong(this.acert);
        dest.writeLong(this.cancel_deadline);

        dest.writeInt(this.acpt);
        dest.writeInt(this.need_approve);
        dest.writeInt(this.acenu);
        dest.writeInt(this.aceed);
        dest.writeInt(this.acsc);
        dest.writeInt(this.acsd);

        dest.writeInt(this.lacc);
        dest.writeInt(this.enroll_num);

        // llr is the final value written; any field appended after it must also be read after llr
        // in createFromParcel.
        dest.writeFloat(this.llr);
    }


    /**
     * Android looks up this public static CREATOR field by name to rebuild Active instances from a
     * parcel.
     */
    public static final Parcelable.Creator<Active> CREATOR = new Parcelable.Creator<Active>() {
        public Active createFromParcel(Parcel source) {
            Active active = new Active();
            active.aci = source.readInt();
            active.acn = source.readString();
            active.sub_title = source.readString();
            active.asu = source.readString();
            active.acpu = source.readString();
            active.acts = source.readString();
            active.att = source.readString();
            active.acit = source.readInt();
            active.accs = source.readInt();

            active.child_cost = source.readInt();
            active.child_des = source.readString();

            active.acel = source.readInt();
            active.acli = source.readInt();
            active.acln = source.readString();
            active.acliu = source.readString();

            active.contact = source.readString();
            active.line_info = source.readParcelable(ActiveLine.class.getClassLoader());
            active.line_tags = source.readString();

            active.status = source.readInt();

            active.pic_urls = source.readString();

            // Each list read passes its element class's loader so that nested Parcelable elements
            // such as ActiveScenic can be instantiated.
            active.scenic_info = source.readArrayList(ActiveScenic.class.getClassLoader());
            active.schedule_info = source.readArrayList(ActiveScheduleDay.class.getClassLoader());
            active.cost_info = source.readArrayList(ActiveCost.class.getClassLoader());
            active.equip_info = source.readParcelable(ActiveEquip.class.getClassLoader());

            active.cancel_info = source.readString();

            active.other_info = source.readString();
            active.set_info = source.readArrayList(ActiveSet.class.getClassLoader());

            active.acea = source.readArrayList(User.class.getClassLoader());
            active.acst = source.readLong();
            active.acet = source.readLong();
            active.acert = source.readLong();
            active.cancel_deadline = source.readLong();

            active.acpt = source.readInt();
            active.need_approve = source.readInt();
            active.acenu = source.readInt();
            active.aceed = source.readInt();
            active.acsc = source.readInt();
            active.acsd = source.readInt();

            active.lacc = source.readInt();
            active.enroll_num = source.readInt();

            active.llr = source.readFloat();
            return active;
        }

        // Allocates a typed array of the requested size, with every entry null.
        public Active[] newArray(int size) {
            return new Active[size];
        }
    };

}
