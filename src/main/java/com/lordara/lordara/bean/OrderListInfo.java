/*
 * Holds one order row from an order list and turns its raw codes into values the app uses. type is
 * a server string that getOrderType maps to OUTINGCOURSE, OUTINGACTIVITY or OUTINGGOODS. status is
 * one of the ORDER_ codes, which getStatusShow maps to a fixed label. Both getters write their
 * result back into a field (orderType, statusShow) before returning it, so those fields hold a
 * current value only after the matching getter has run.
 */
package com.lordara.lordara.bean;

import android.text.TextUtils;

public class OrderListInfo extends BaseSerializableBean{
    public static final int OUTINGCOURSE = 1; //踏游线路
    public static final int OUTINGACTIVITY = 2;//户外活动
    public static final int OUTINGGOODS = 3;//户外商品
    public static final int DEFAULT = 0;//未知类型

    public static final int ORDER_NEED_PAY = 1;//待付款
    public static final int ORDER_SENDED = 2;//已发货
    public static final int ORDER_PAID = 3;//已支付
    public static final int ORDER_NEED_COMMENT = 4;//已完成
    public static final int ORDER_COMMENTED = 5;//已完成
    public static final int ORDER_NEED_APPROVED_REFUND = 6;//退款待审核
    public static final int ORDER_REFUNDING = 7;//退款中
    public static final int ORDER_REFUNDED = 8;//已退款
    public static final int ORDER_REFUND_FAILED = 9;//退款失败
    public static final int ORDER_CANCEL = 10;//已取消
    public static final int ORDER_OVER = 11;//已完结
    public static final int ORDER_EXCEL=12;// 已排课
    public static final int ORDER_DELETE=20;//已删除
    public static final int ORDER_INNER=21;//内部添加

    private String benefit;
    private double cost_price;
    private String type;//订单类型  outing_course：踏游 xing_act：户外 outing_store：商品
    private long create_time;

    private String description;//描述
    private double end_price;//尾款价格
    private String goods;//商品ID

    private String order_id;//订单id
    private int pay_way;//0：未支付 1：微信 2：支付宝 3：银联
    private String refund;//退款原因
    /**
     * Expected to hold one of the ORDER_ constants; the codes run 1 to 12 and then jump to 20 and
     * 21.
     */
    private int status;//订单状态
    /**
     * Has no setter; getStatusShow overwrites it from the current status on every call.
     */
    private String statusShow;//状态信息

    /**
     * Recomputes the label from status each time, so a later setStatus shows up on the next call.
     * Any code not listed, including the 0 a new object starts with, falls to the default label.
     */
    public String getStatusShow() {
        switch (status){
            case ORDER_NEED_PAY: //待付款
                statusShow="\u5f85\u652f\u4ed8";
                break;
            case ORDER_SENDED:// 已发货
                statusShow="\u5df2\u53d1\u8d27";
                break;
            case ORDER_PAID:
                statusShow="\u5df2\u652f\u4ed8";
                break;
            // ORDER_NEED_COMMENT and ORDER_COMMENTED produce the same label string, so the two
            // codes cannot be told apart from the text alone.
            case ORDER_NEED_COMMENT://已完成
                statusShow="\u5df2\u5b8c\u6210";
                break;
            case ORDER_COMMENTED:// 已完成
                statusShow="\u5df2\u5b8c\u6210";
                break;
            case ORDER_NEED_APPROVED_REFUND: //退款待审核
                statusShow="\u9000\u6b3e\u5f85\u5ba1\u6838";
                break;
            case ORDER_REFUNDING://退款中
                statusShow="\u9000\u6b3e\u4e2d";
                break;
            case ORDER_REFUNDED://已退款
                statusShow="\u5df2\u9000\u6b3e";
                break;
            case ORDER_REFUND_FAILED://退款失败
                statusShow="\u9000\u6b3e\u5931\u8d25";
                break;
            case ORDER_CANCEL://已取消
                statusShow="\u5df2\u53d6\u6d88";
                break;
            case ORDER_OVER://已完结
                statusShow="\u5df2\u5b8c\u7ed3";
                break;
            case ORDER_EXCEL://已排课
                statusShow="\u5df2\u6392\u8bfe";
                break;
            case ORDER_DELETE://已删除
                statusShow="\u5df2\u5220\u9664";
                break;
            case ORDER_INNER://内部添加
                statusShow="\u5185\u90e8\u6dfb\u52a0";
                break;
            default://状态异常
                statusShow="\u72b6\u6001\u5f02\u5e38";
                break;
        }
        return statusShow;
    }

    /**
     * Starts at DEFAULT and is overwritten only by getOrderType, and only when type matches one of
     * its three strings.
     */
    private int orderType = DEFAULT;//1：踏游线路，2：户外活动，3：户外商品

    public String getBenefit() {
        return benefit;
    }

    public void setBenefit(String benefit) {
        this.benefit = benefit;
    }

    public double getCost_price() {
        return cost_price;
    }

    public void setCost_price(double cost_price) {
        this.cost_price = cost_price;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getEnd_price() {
        return end_price;
    }

    public void setEnd_price(double end_price) {
        this.end_price = end_price;
    }

    public String getGoods() {
        return goods;
    }

    public void setGoods(String goods) {
        this.goods = goods;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    /**
     * An unknown or null type leaves orderType untouched. The method returns DEFAULT if no match
     * was ever found, but keeps an earlier result if type later changes to an unknown string. For
     * example, type "xing_act" gives 2, and after setType("other") it still gives 2.
     */
    public int getOrderType() {
        if(TextUtils.equals(type,"outing_course")){
            orderType=OUTINGCOURSE;
        }else if(TextUtils.equals(type,"xing_act")){
            orderType=OUTINGACTIVITY;
        }else if(TextUtils.equals(type,"outing_store")){
            orderType=OUTINGGOODS;
        }
        return orderType;
    }

    public int getPay_way() {
        return pay_way;
    }

    public void setPay_way(int pay_way) {
        this.pay_way = pay_way;
    }

    public String getRefund() {
        return refund;
    }

    public void setRefund(String refund) {
        this.refund = refund;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
