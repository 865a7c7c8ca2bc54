/*
 * Renders one row per order, with the activity image, leader, price, date range and order number,
 * plus a status label and up to two action buttons whose visibility and text depend on the order's
 * status code (1 to 11). Button clicks switch on the same status code. Some open another screen
 * with startActivityForResult and Constants.CODE_ORDER_REFRESH, so the hosting activity gets a
 * result back. Others ask for confirmation and then post to an /order endpoint. Each request
 * callback runs in doInUI, changes the shared list or the Order's status in place, and calls
 * notifyDataSetChanged so getView redraws the rows. Every request sends the token of the login
 * user read when the adapter was created.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.ActiveCommentAddActivity;
import com.lordara.lordara.ui.active.ActiveOrderPayActivity;
import com.lordara.lordara.ui.active.OrderInfoActivity;
import com.lordara.lordara.ui.active.OrderRefundActivity;
import com.lordara.lordara.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class MyOrderAdapter extends SimpleBaseAdapter<Order> {

    /**
     * Read once when the adapter is constructed, so every request from this adapter carries the
     * token of the user logged in at that moment, even if the stored login changes later.
     */
    private User loginUser = SharePrefUtil.getInstance().getLoginUser();
    private Order payOrder;
    private Dialog progressDialog;

    public MyOrderAdapter(Activity context, List<Order> list) {
        super(context, list);
    }

    /**
     * Rows are recycled, so the ViewHolder is cached in the view's tag and all text, visibility
     * and click listeners are set again on every call. The anonymous listeners capture the final
     * order and position of this call, so a reused row never acts on the order it showed before.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final Order order = list.get(position);
        if (convertView == null) {
            // Inflating with a null parent means the root layout's params from item_my_order are
            // not applied against the list.
            convertView = inflater.inflate(R.layout.item_my_order, null);
            holder = new ViewHolder();

            holder.activeImage = (ImageView) convertView.findViewById(R.id.active_image);
            holder.userHeadImage = (ImageView) convertView
                    .findViewById(R.id.userhead_image);
            holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
            holder.leaderNameText = (TextView) convertView
                    .findViewById(R.id.leader_name_text);
            holder.priceText = (TextView) convertView.findViewById(R.id.order_price_text);
            holder.dayText = (TextView) convertView.findViewById(R.id.active_day_text);
            holder.activeTitleText = (TextView) convertView
                    .findViewById(R.id.active_title_text);
            holder.statusText = (TextView) convertView.findViewById(R.id.order_status_text);
            holder.orderNoText = (TextView) convertView.findViewById(R.id.order_no_text);
            holder.brownButton = (TextView) convertView.findViewById(R.id.brown_button);
            holder.greenButton = (TextView) convertView.findViewById(R.id.green_button);
            holder.itemLayout = convertView.findViewById(R.id.item_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.priceText.setText("-" + order.price);
        // Every case sets the visibility of both buttons, because a recycled row still holds the
        // previous order's state. Button text is set only for buttons left visible. For example,
        // status 3 shows only the brown button, status 6 shows only the green one, and status 7
        // hides both. A status outside 1 to 11 matches no case.
        switch (order.status) {
            //待支付
            case 1:
                holder.greenButton.setVisibility(View.VISIBLE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("待支付");
                holder.statusText.setBackgroundResource(R.color.yellow);
                holder.brownButton.setText("取消订单");
                holder.greenButton.setText("去支付");
                break;
            //待审核
            case 2:
                holder.greenButton.setVisibility(View.VISIBLE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("待审核");
                holder.statusText.setBackgroundResource(R.color.yellow);
                holder.brownButton.setText("取消订单");
                holder.greenButton.setText("提醒审核");
                break;
            //已支付
            case 3:
                holder.greenButton.setVisibility(View.GONE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("已支付");
                holder.statusText.setBackgroundResource(R.color.yellow);
                holder.brownButton.setText("申请退单");
                break;
            //待评价
            case 4:
                holder.greenButton.setVisibility(View.VISIBLE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("待评价");
                holder.statusText.setBackgroundResource(R.color.yellow);
                holder.brownButton.setText("申请退单");
                holder.greenButton.setText("去评价");
                break;
            // 已评价
            case 5:
                holder.greenButton.setVisibility(View.VISIBLE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("已评价");
                holder.statusText.setBackgroundResource(R.color.yellow);
                holder.brownButton.setText("申请退单");
                holder.greenButton.setText("我的评价");
                break;
            //待退款
            case 6:
                holder.greenButton.setVisibility(View.VISIBLE);
                holder.brownButton.setVisibility(View.GONE);
                holder.statusText.setText("待退款");
                holder.statusText.setBackgroundResource(R.color.yellow);
                holder.greenButton.setText("取消退款");
                break;
            //退款中
            case 7:
                holder.greenButton.setVisibility(View.GONE);
                holder.brownButton.setVisibility(View.GONE);
                holder.statusText.setText("退款中");
                holder.statusText.setBackgroundResource(R.color.yellow);
                break;
            //已退款
            case 8:
                holder.greenButton.setVisibility(View.GONE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("已退款");
                holder.statusText.setBackgroundResource(R.color.yellow);
                holder.brownButton.setText("删除订单");
                break;
            //退款失败
            case 9:
                holder.greenButton.setVisibility(View.GONE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("退款失败");
                holder.statusText.setBackgroundResource(R.color.yellow);
                holder.brownButton.setText("联系客服");
                break;
            //已取消
            case 10:
                holder.greenButton.setVisibility(View.GONE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("已取消");
                // Cancelled (10) and finished (11) orders use a grey label background, while every
                // other status uses yellow.
                holder.statusText.setBackgroundResource(R.color.greylight);
                holder.brownButton.setText("删除订单");
                break;
            //已完结
            case 11:
                holder.greenButton.setVisibility(View.VISIBLE);
                holder.brownButton.setVisibility(View.VISIBLE);
                holder.statusText.setText("已完结");
                holder.statusText.setBackgroundResource(R.color.greylight);
                holder.brownButton.setText("删除订单");
                holder.greenButton.setText("我的评价");
                break;
        }
        // Only the activity image passes a placeholder drawable; the leader icon call uses the
        // shorter overload.
        ImageCacheUtil.bindImage(mActivity, holder.activeImage, order.activity_pic_url,
                "auto", R.drawable.lordara_item_bg);
        ImageCacheUtil.bindImage(mActivity, holder.userHeadImage, order.leader_icon,
                "auto");
        holder.activeTitleText.setText(order.activity_name);
        holder.usernameText.setText(order.leader_name);
        holder.leaderNameText.setText("领队：" + order.leader_name);
        holder.priceText.setText("￥" + order.price);
        // The start and end times are treated as epoch milliseconds and formatted in the device's
        // default time zone. For example, start 0 and end 86400000 in a UTC zone give
        // "1970/01/01—1970/01/02".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dayString = sdf.format(new Date(order.activity_start_time)) + "—"
                + sdf.format(new Date(order.activity_end_time));
        holder.dayText.setText(dayString);
        holder.orderNoText.setText("订单号：" + order.id);
        // The brown button's action is chosen from the status at click time, not at bind time.
        // Statuses 6 and 7 have no case here, which matches the button being hidden for them.
        holder.brownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (order.status) {
                    case 1:
                        //取消订单
                        showCancelDialog(order);
                        break;
                    // For statuses 2 and 3, an order still inside its cancel deadline is cancelled
                    // directly after confirmation, and cancelOrder then moves it to 8. Past the
                    // deadline, the refund screen receives the whole order and its row position.
                    case 2:
                        //待审核
                        if (order.in_cancel_deadline) {
                            //在可取消期限，直接取消订单
                            showCancelDialog(order);
                        } else {
                            //否则，走退款流程
                            Intent intent = new Intent(mActivity,
                                    OrderRefundActivity.class);
                            intent.putExtra("order", order);
                            intent.putExtra("position", position);
                            mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                        }
                        break;
                    case 3:
                        //已支付
                        if (order.in_cancel_deadline) {
                            //在可取消期限，直接取消订单
                            showCancelDialog(order);
                        } else {
                            //否则，走退款流程
                            Intent intent = new Intent(mActivity,
                                    OrderRefundActivity.class);
                            intent.putExtra("order", order);
                            intent.putExtra("position", position);
                            mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                        }
                        break;
                    // Statuses 4 and 5 have no deadline check and always go to the refund screen.
                    case 4:
                    case 5:
                        //已支付
                        Intent intent = new Intent(mActivity,
                                OrderRefundActivity.class);
                        intent.putExtra("order", order);
                        intent.putExtra("position", position);
                        mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                        break;
                    // Refunded, cancelled and finished orders can only be deleted, after a
                    // confirmation dialog.
                    case 8:
                    case 10:
                    case 11:
                        //删除订单
                        showDelDialog(order);
                        break;
                    // ACTION_DIAL only pre-fills the dialer with the fixed support number and does
                    // not place the call. FLAG_ACTIVITY_NEW_TASK starts the dialer as its own
                    // task.
                    case 9:
                        //退款失败
                        Intent phoneintent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:4001234567"));
                        phoneintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(phoneintent);
                        break;
                }
            }

        });
        holder.greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (order.status) {
                    // Statuses 5 and 11 ("my review") have no green-button action in this adapter.
                    case 1:
                        //去支付
                        Intent payIntent = new Intent(mActivity, ActiveOrderPayActivity.class);
                        // The pay screen receives only the order id under the key "ori" and the
                        // price, not the Order object itself.
                        payIntent.putExtra("ori", order.id);
                        payIntent.putExtra("price", order.price);
                        mActivity.startActivityForResult(payIntent, Constants.CODE_ORDER_REFRESH);
                        break;
                    case 2:
                        //提醒领队审核
                        noticeLeader(order);
                        break;
                    case 4:
                        //去评价
                        Intent commentIntent = new Intent(mActivity, ActiveCommentAddActivity.class);
                        commentIntent.putExtra("order", order);
                        commentIntent.putExtra("position", position);
                        mActivity.startActivityForResult(commentIntent, Constants.CODE_ORDER_REFRESH);
                        break;
                    case 6:
                        //点击取消退款
                        showCancelRefundDialog(order);
                        break;
                }
            }
        });
        // A tap anywhere on the row opens the order details by id, with the position so the result
        // can refer back to this row.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, OrderInfoActivity.class);
                intent.putExtra("ori", order.id);
                intent.putExtra("position", position);
                mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
            }
        });
        return convertView;
    }

    /**
     * Holds the row's child views, looked up once at inflation so that recycled rows skip
     * findViewById.
     */
    final class ViewHolder {
        ImageView activeImage;
        ImageView userHeadImage;
        TextView usernameText;
        TextView leaderNameText;
        TextView priceText;
        TextView dayText;
        TextView activeTitleText;
        TextView statusText;
        TextView orderNoText;
        TextView brownButton;
        TextView greenButton;
        View itemLayout;
    }

    /**
     * Returns the id of the last order currently loaded, or an empty string when the list is
     * empty.
     */
    public String getLastId() {
        int size = list.size();
        return size > 0 ? list.get(size - 1).id : "";
    }

    protected void showDelDialog(final Order order) {
        // Only the positive button triggers the request; any other button value falls through the
        // switch and nothing is sent.
        DialogImpl.getInstance().showDialog(mActivity, null, "确定删除订单", new DialogCallBack() {
            @Override
            public void onClick(int what) {
                switch (what) {
                    case DialogInterface.BUTTON_POSITIVE:
                        delOrder(order);
                        break;
                }
            }
        });
    }

    private void delOrder(final Order order) {
        // The string argument is the progress text shown while the post runs. On success,
        // List.remove(Object) drops the first element equal to this order and the list is redrawn.
        // On failure, the server's message is shown and the list is left unchanged.
        new HttpHelper(mActivity).post(Request.getRequset("/order/del"), "删除中...", new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    list.remove(order);
                    notifyDataSetChanged();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> paramMap = new TreeMap<>();
                paramMap.put("tk", loginUser.tk);
                paramMap.put("ori", order.id);
                return paramMap;
            }
        });
    }

    protected void showCancelDialog(final Order order) {
        DialogImpl.getInstance().showDialog(mActivity, null, "确定取消订单", new DialogCallBack() {
            @Override
            public void onClick(int what) {
                switch (what) {
                    case DialogInterface.BUTTON_POSITIVE:
                        cancelOrder(order);
                        break;
                }
            }
        });
    }

    /**
     * On success, the new status is set locally without refetching. A pending-payment order (1)
     * becomes cancelled (10). Any other status that reaches here, which from the brown button
     * means 2 or 3 inside the deadline, becomes refunded (8).
     */
    private void cancelOrder(final Order order) {
        new HttpHelper(mActivity).post(Request.getRequset("/order/cancel"), "提交中...", new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status == Constants.STATUS_SUCCESS) {
                    //已取消
                    if (order.status == 1) {
                        //待支付，直接改为已取消
                        order.status = 10;
                    } else {
                        //已支付，改为已退款
                        order.status = 8;
                    }
                    notifyDataSetChanged();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> paramMap = new TreeMap<>();
                paramMap.put("tk", loginUser.tk);
                paramMap.put("ori", order.id);
                return paramMap;
            }
        });
    }

    protected void showCancelRefundDialog(final Order order) {
        DialogImpl.getInstance().showDialog(mActivity, null, "确定取消退款", new DialogCallBack() {
            @Override
            public void onClick(int what) {
                switch (what) {
                    case DialogInterface.BUTTON_POSITIVE:
                        cancelRefund(order);
                        break;
                }
            }
        });
    }

    private void cancelRefund(final Order order) {
        // Unlike cancelOrder, the status after a cancelled refund is read from the response's
        // "order_status" field, so the server decides which state the order returns to. This
        // request and noticeLeader send the id under "order_id", while delete and cancel send it
        // as "ori".
        new HttpHelper(mActivity).post(Request.getRequset("/order/cancel_refund"), "提交中...", new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    order.status = JSONUtil.getInt(response.jSON(), "order_status");
                    notifyDataSetChanged();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> paramMap = new TreeMap<>();
                paramMap.put("tk", loginUser.tk);
                paramMap.put("order_id", order.id);
                return paramMap;
            }
        });
    }

    private void noticeLeader(final Order order) {
        new HttpHelper(mActivity).post(Request.getRequset("/order/notice_leader"), "提交中...", new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    AppUtils.showMsgCenter(mActivity, "提醒成功");
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> paramMap = new TreeMap<>();
                paramMap.put("tk", loginUser.tk);
                paramMap.put("order_id", order.id);
                return paramMap;
            }
        });
    }
}
