/*
 * An activity order: buyer and activity details, price, status, payment, approval and refund data,
 * and the enrolled members. writeToParcel and CREATOR move it through an Android Parcel in grouped
 * blocks (order, buyer, activity, times, refund, approval, members). Both methods must keep the
 * same sequence. The STATUS constants list the codes that status takes, from waiting for payment
 * through refund outcomes to cancelled and finished.
 */
package com.lordara.lordara.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BearOrder implements Parcelable {
    /**
     * id : 17連號
     * type : 类型
     * price : 价格
     * status : 状态
     * in_cancel_deadline : 是否可以取消订单
     * pay_way : 支付方式
     * buyer_name : 买方昵称
     * buyer_icon : 买方头像
     * activity_id : 活动id
     * activity_name : 活动名
     * activity_pic_url : 活动展示图
     * create_time : 创建时间
     * pay_time : 支付时间
     * approve_time : 批复时间
     * refund_time : 退款时间
     * refund_price : 退款金额
     * refund_reason : 退款理由
     * refund_description : 退款申述
     * refund_pic_urls : 退款图验证
     * order_approve_reson : 订单审批理由
     * order_approve_description : 订单审批申述
     * money_approve_description : 退款审核申述
     * money_approve_pic_urls : 退款审核理由
     * members : 参加人员
     */

    public String id;
    public int type;
    public float price;
    public int status;
    /**
     * Parcelled as an int, not a boolean, because of the encoding used in writeToParcel and
     * createFromParcel.
     */
    public boolean in_cancel_deadline;
    public int pay_way;
    public int buyer_id;
    public String buyer_icon;
    public String buyer_name;
    public int activity_id;
    public String activity_name;
    public String activity_pic_url;
    /**
     * The four time values are doubles and are parcelled with writeDouble and readDouble, so any
     * fractional part survives the trip.
     */
    public double create_time;
    public double pay_time;
    public double approve_time;
    public double refund_time;
    public float refund_price;
    public int refund_reason;
    public String refund_description;
    public String refund_pic_urls;
    public int order_approve_reson;
    public String order_approve_description;
    public String money_approve_description;
    public String money_approve_pic_urls;
    /**
     * Enrolled members. It is written as a list of tagged values, and a null list stays null after
     * a round trip.
     */
    public ArrayList<BearEnrollInfo> members;

    /**
     * status codes 1 to 11. Codes 6 to 9 cover the refund path, and 10 and 11 are end states.
     */
    public static final int STATUS_WAIT_PAY = 1;//待支付
    public static final int STATUS_WAIT_APPROVE = 2;//待审批
    public static final int STATUS_PAY = 3;//审批通过，等待付款
    public static final int STATUS_WAIT_COMMENT = 4;//等待评论
    public static final int STATUS_COMMENT = 5;//已评论
    public static final int STATUS_WAIT_REFUND = 6;//申请退款
    public static final int STATUS_REFUNDING = 7;//等待退款
    public static final int STATUS_REFUNDED = 8;//退款成功
    public static final int STATUS_REFUNDED_FAIL = 9;//退款失败

    public static final int STATUS_CANCEL = 10;//已取消
    public static final int STATUS_FINISH = 11;//交易完成

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeFloat(this.price);
        dest.writeInt(this.status);
        // true is stored as 1 and false as 2. The reader treats only 1 as true, so any other
        // stored value reads back as false.
        dest.writeInt(this.in_cancel_deadline ? 1 : 2);
        dest.writeInt(this.pay_way);

        dest.writeInt(this.buyer_id);
        dest.writeString(this.buyer_name);
        dest.writeString(this.buyer_icon);

        dest.writeInt(this.activity_id);
        dest.writeString(this.activity_name);
        dest.writeString(this.activity_pic_url);

        dest.writeDouble(this.create_time);
        dest.writeDouble(this.pay_time);
        dest.writeDouble(this.approve_time);
        dest.writeDouble(this.refund_time);

        dest.writeFloat(this.refund_price);
        dest.writeInt(this.refund_reason);
        dest.writeString(this.refund_description);
        dest.writeString(this.refund_pic_urls);

        dest.writeInt(this.order_approve_reson);
        dest.writeString(this.order_approve_description);
        dest.writeString(this.money_approve_description);
        dest.writeString(this.money_approve_pic_urls);

        // Written last, so it must also be read last, after the approval strings.
        dest.writeList(this.members);
    }

    public static final Parcelable.Creator<BearOrder> CREATOR = new Parcelable.Creator<BearOrder>() {
        @Override
        public BearOrder createFromParcel(Parcel source) {
            BearOrder bearOrder = new BearOrder();

            bearOrder.id = source.readString();
            bearOrder.type = source.readInt();
            bearOrder.price = source.readFloat();
            bearOrder.status = source.readInt();
            bearOrder.in_cancel_deadline = source.readInt() == 1;
            bearOrder.pay_way = source.readInt();

            bearOrder.buyer_id = source.readInt();
            bearOrder.buyer_name = source.readString();
            bearOrder.buyer_icon = source.readString();

            bearOrder.activity_id = source.readInt();
            bearOrder.activity_name = source.readString();
            bearOrder.activity_pic_url = source.readString();

            bearOrder.create_time = source.readDouble();
            bearOrder.pay_time = source.readDouble();
            bearOrder.approve_time = source.readDouble();
            bearOrder.refund_time = source.readDouble();

            bearOrder.refund_price = source.readFloat();
            bearOrder.refund_reason = source.readInt();
            bearOrder.refund_description = source.readString();
            bearOrder.refund_pic_urls = source.readString();

            bearOrder.order_approve_reson = source.readInt();
            bearOrder.order_approve_description = source.readString();
            bearOrder.money_approve_description = source.readString();
            bearOrder.money_approve_pic_urls = source.readString();

            // The BearEnrollInfo loader lets the Parcel find the element class when rebuilding
            // each member.
            bearOrder.members = source.readArrayList(BearEnrollInfo.class.getClassLoader());

            return bearOrder;
        }

        @Override
        public BearOrder[] newArray(int size) {
            return new BearOrder[size];
        }
    };


}
