/*
 * Renders orders as list rows showing picture, activity title, buyer, price, date range, order id
 * and a status label picked from the order's numeric status. Only orders in status 2 or 6 show the
 * green button, which opens OrderApproveActivity for a result so the caller can refresh that row.
 * Deleting runs from a confirmation dialog to an HTTP post, and on success the order is dropped
 * from the shared list and the view redrawn. The login user is read once, when the adapter is
 * built, and supplies the token for that post.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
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
import com.lordara.lordara.ui.active.OrderApproveActivity;
import com.lordara.lordara.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class OrderManageAdapter extends SimpleBaseAdapter<Order> {
	/**
	 * Captured in the constructor; its tk field is sent as the token with the delete request.
	 */
	private User loginUser;

	private Dialog progressDialog;
	private Order payOrder;

	public OrderManageAdapter(Activity context, List<Order> list) {
		super(context, list);
		loginUser = SharePrefUtil.getInstance().getLoginUser();
	}

	@Override
	public View getView(final int position ,View convertView, ViewGroup parent) {
		final Order order = list.get(position);
		ViewHolder holder;
		// Rows are recycled: the views are looked up once and kept in a ViewHolder stored as the
		// tag, so every field below has to be set on each call or a previous row's values would
		// stay visible.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_order_manage, null);
			holder = new ViewHolder();
			holder.activeImage = (ImageView) convertView.findViewById(R.id.active_image);
			holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
			holder.priceText = (TextView) convertView.findViewById(R.id.order_price_text);
			holder.dayText = (TextView) convertView.findViewById(R.id.active_day_text);
			holder.activeTitleText = (TextView) convertView.findViewById(R.id.active_title_text);
			holder.statusText = (TextView) convertView.findViewById(R.id.order_status_text);
			holder.orderNoText = (TextView) convertView.findViewById(R.id.order_no_text);
			holder.greenButton = (TextView) convertView.findViewById(R.id.green_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.priceText.setText("-" + order.price);
		// Each case sets both the label and the button visibility because a recycled row may still
		// carry another status's state; a status outside 1–11 leaves both as the previous row left
		// them.
		switch (order.status) {
		case 1:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("待支付");
			break;
		case 2:
			holder.greenButton.setVisibility(View.VISIBLE);
			holder.statusText.setText("待审核");
			holder.greenButton.setText("去审核");
			break;
		case 3:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("已支付");
			break;
		case 4:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("待评价");
			break;
		case 5:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("已评价");
			break;
		case 6:
			holder.greenButton.setVisibility(View.VISIBLE);
			holder.statusText.setText("待退款");
			holder.greenButton.setText("去审核");
			break;
		case 7:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("退款中");
			break;
		case 8:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("已退款");
			break;
		case 9:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("退款失败");
			break;
		case 10:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("已取消");
			break;
		case 11:
			holder.greenButton.setVisibility(View.GONE);
			holder.statusText.setText("已完结");
			break;
		}
		ImageCacheUtil.bindImage(mActivity, holder.activeImage, order.activity_pic_url, "auto", R.drawable.lordara_item_bg);
		holder.activeTitleText.setText("活动：" + order.activity_name);
		holder.usernameText.setText("买家：" + order.buyer_name);
		holder.priceText.setText("￥" + order.price);
		// Start and end are treated as epoch milliseconds and formatted in the device's default
		// time zone, joined by a dash.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
		String dayString = sdf1.format(new Date(order.activity_start_time)) + "—" + sdf1.format(new Date(order.activity_end_time));
		holder.dayText.setText(dayString);
		holder.orderNoText.setText("订单号：" + order.id);
		// A new listener is set on every bind so it captures this row's order and position; the
		// switch repeats the status test so only statuses 2 and 6 act on a tap.
		holder.greenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (order.status) {
				case 2:
				case 6:
					Intent intent = new Intent(mActivity, OrderApproveActivity.class);
					// The order id goes under "ori" and the row position along with it, so the
					// result handler can tell which row to refresh.
					intent.putExtra("ori", order.id);
					intent.putExtra("position", position);
					// CODE_ORDER_REFRESH is the request code the hosting activity's
					// onActivityResult receives back.
					mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
					break;
				}
			}
		});
		return convertView;
	}

	/**
	 * Returns the id of the last loaded order, e.g. the third order's id when three are loaded,
	 * and an empty string when the list is empty.
	 */
	public String getLastId() {
		int size = list.size();
		if (size > 0) {
			return list.get(size - 1).id;
		}
		return "";
	}
	
	final class ViewHolder {
		ImageView activeImage;
		TextView activeTitleText;
		TextView usernameText;
		TextView priceText;
		TextView dayText;
		TextView statusText;
		TextView orderNoText;
		TextView greenButton;
 	}
	
	/**
	 * Only the positive button proceeds to delOrder; any other button does nothing.
	 */
	protected void showDelDialog(final Order order) {
		DialogImpl.getInstance().showDialog(mActivity, null, "确定删除订单", new DialogCallBack() {

			@Override
			public void onClick(int what) {
				switch (what) {
				case DialogInterface.BUTTON_POSITIVE:
					delOrder(order);
					break;

				default:
					break;
				}
				
			}
		});
	}
	
	private void delOrder(final Order order) {
		final HttpHelper httpHelper = new HttpHelper(mActivity);
		// The second argument is the progress text shown while the post runs.
		httpHelper.post(Request.getRequset("/order/del"), "删除中...", new AbstractHttpListener() {
			
			@Override
			public void doInUI(Request request, Response response) {
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					// Removes the first list entry equal to the order passed in from
					// showDelDialog, then redraws every row.
					list.remove(order);
					notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(mActivity, response.getMsg());
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				// A TreeMap keeps the parameters in key order, so "ori" comes before "tk".
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("ori", order.id);
				return params;
			}
		});
	}
}
