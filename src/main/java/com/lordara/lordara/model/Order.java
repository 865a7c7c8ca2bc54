/*
 * Models one order with its buyer, leader, activity, refund and approval details, plus STATUS_
 * constants for the values status can hold, and moves it through an Android Parcel. writeToParcel
 * and CREATOR list the same fields in the same sequence, ending with the members list. Parcel has
 * no field names, so a single misplaced read shifts every value after it. The boolean
 * in_cancel_deadline travels as an int, and both sides agree that 1 means true.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Order implements Parcelable {

    /**
     * Status codes run from 1 to 12 with no gap. None is defined for 0, which is the default value
     * of status on a new Order.
     */
    public static final int STATUS_WAIT_PAY = 1;//待支付
    public static final int STATUS_WAIT_APPROVE = 2;//待审核
    public static final int STATUS_PAY = 3;//已支付
    public static final int STATUS_WAIT_COMMENT = 4;//待评论
    public static final int STATUS_COMMENT = 5;//已评论
    public static final int STATUS_WAIT_REFUND = 6;//待退款
    public static final int STATUS_REFUNDING = 7;//退款中
    public static final int STATUS_REFUNDED = 8;//已退款
    public static final int STATUS_REFUNDED_FAIL = 9;//退款失败
    public static final int STATUS_CANCEL = 10;//已取消
    public static final int STATUS_FINISH = 11;//已完成
    public static final int STATUS_ARRANGE = 12;//已安排

    public String id;
    public int type;
    /**
     * Amounts such as price and refund_price are floats, so values like 0.1 are held only
     * approximately.
     */
    public float price;
    public int status;
    public int wt;
    public long orct;
    public long orut;
    public String wa;
    public String wan;
    public String description;

    public boolean in_cancel_deadline;
    public int pay_way;
    public int buyer_id;
    public String buyer_name;
    public String buyer_icon;

    public int leader_id;
    public String leader_icon;
    public String leader_name;
    public String leader_phone_num;

    public int activity_id;
    public String activity_name;

    public String activity_pic_url;
    public long activity_start_time;
    public long activity_end_time;
    public long create_time;
    public long pay_time;
    public long approve_time;
    public long refund_time;
    public float refund_price;
    public int refund_reason;
    public String refund_description;
    public String refund_pic_urls;

    public int order_approve_reson;
    public String order_approve_description;

    public String money_approve_description;
    public String money_approve_pic_urls;

    public ArrayList<BearEnrollInfo> members;





    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            // Each read below matches one write in writeToParcel, in the same order and with the
            // same type: readFloat for price and refund_price, and readLong for orct, orut and
            // every time value.
            Order item = new Order();
            item.id = source.readString();
            item.type = source.readInt();
            item.price = source.readFloat();
            item.status = source.readInt();
            item.wt = source.readInt();
            item.orct = source.readLong();
            item.orut = source.readLong();
            item.wa = source.readString();
            item.wan = source.readString();
            item.description = source.readString();
            // Only 1 reads as true. writeToParcel emits 2 for false, and any other value,
            // including 0, also reads as false.
            item.in_cancel_deadline = source.readInt() == 1;
            item.pay_way = source.readInt();
            item.buyer_id = source.readInt();
            item.buyer_name = source.readString();
            item.buyer_icon = source.readString();
            item.leader_id = source.readInt();
            item.leader_icon = source.readString();
            item.leader_name = source.readString();
            item.leader_phone_num = source.readString();
            item.activity_id = source.readInt();
            item.activity_name = source.readString();

            item.activity_pic_url = source.readString();
            item.activity_start_time = source.readLong();
            item.activity_end_time = source.readLong();
            item.create_time = source.readLong();
            item.pay_time = source.readLong();
            item.approve_time = source.readLong();
            item.refund_time = source.readLong();
            item.refund_price = source.readFloat();
            item.refund_reason = source.readInt();
            item.refund_description = source.readString();
            item.refund_pic_urls = source.readString();

            item.order_approve_reson = source.readInt();
            item.order_approve_description = source.readString();
            item.money_approve_description = source.readString();
            item.money_approve_pic_urls = source.readString();
            // members is restored with BearEnrollInfo's class loader so its elements can be
            // re-created. A null list stays null.
            item.members = source.readArrayList(BearEnrollInfo.class.getClassLoader());
            return item;
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeFloat(price);
        dest.writeInt(status);
        dest.writeInt(wt);
        dest.writeLong(orct);
        dest.writeLong(orut);
        dest.writeString(wa);
        dest.writeString(wan);
        dest.writeString(description);
        // true becomes 1 and false becomes 2, which matches the == 1 test in CREATOR.
        dest.writeInt(in_cancel_deadline ? 1 : 2);
        dest.writeInt(pay_way);
        dest.writeInt(buyer_id);
        dest.writeString(buyer_name);
        dest.writeString(buyer_icon);
        dest.writeInt(leader_id);
        dest.writeString(leader_icon);
        dest.writeString(leader_name);
        dest.writeString(leader_phone_num);
        dest.writeInt(activity_id);
        dest.writeString(activity_name);

        dest.writeString(activity_pic_url);
        dest.writeLong(activity_start_time);
        dest.writeLong(activity_end_time);
        dest.writeLong(create_time);
        dest.writeLong(pay_time);
        dest.writeLong(approve_time);
        dest.writeLong(refund_time);
        dest.writeFloat(refund_price);
        dest.writeInt(refund_reason);
        dest.writeString(refund_description);
        dest.writeString(refund_pic_urls);

        dest.writeInt(order_approve_reson);
        dest.writeString(order_approve_description);
        dest.writeString(money_approve_description);
        dest.writeString(money_approve_pic_urls);
        dest.writeList(members);

    }
}
