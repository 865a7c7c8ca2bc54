/*
 * Lists wallet records (Order), one per row, each with a signed amount, a status label, the
 * description and the time; getLastId returns the id of the last loaded record.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.utils.TimeUtil;

import java.util.Date;
import java.util.List;

/**
 * 钱包流水记录
 */
public class WalletAdapter extends SimpleBaseAdapter<Order> {

	public WalletAdapter(Activity context, List<Order> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Types 1 (payment), 2 (recharge) and 3 (withdrawal) pick the sign of the price, the status
		// picks the wording, and any other type hides the status text.
		Order order = list.get(position);
		ViewHolder holder;
		// Views are looked up once per inflated row and reused through the tag, so each shown
		// field is set again on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_wallet, null);
			holder = new ViewHolder();
			holder.orderImage = (ImageView) convertView.findViewById(R.id.order_image);
			holder.priceText = (TextView) convertView.findViewById(R.id.order_price_text);
			holder.timeText = (TextView) convertView.findViewById(R.id.order_time_text);
			holder.contentText = (TextView) convertView.findViewById(R.id.order_content_text);
			holder.statusText = (TextView) convertView.findViewById(R.id.order_status_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (order.type == 1) {
			// 支付
			holder.statusText.setVisibility(View.VISIBLE);
			holder.priceText.setText("-" + order.price);
			// Payment statuses: 1 waiting for payment, 3 succeeded, 4 failed.
			if (order.status == 1) {
				holder.statusText.setText("等待付款");
			} else if (order.status == 3) {
				holder.statusText.setText("付款成功");
			} else if (order.status == 4) {
				holder.statusText.setText("付款失败");
			}

		} else if (order.type == 2) {
			// 充值
			holder.statusText.setVisibility(View.VISIBLE);
			holder.priceText.setText("+" + order.price);

			// Recharges use the same status codes, with 3 and 4 worded as recharge success and
			// failure.
			if (order.status == 1) {
				holder.statusText.setText("等待付款");
			} else if (order.status == 3) {
				holder.statusText.setText("充值成功");
			} else if (order.status == 4) {
				holder.statusText.setText("充值失败");
			}

		} else if (order.type == 3) {
			// 提现
			holder.statusText.setVisibility(View.VISIBLE);
			holder.priceText.setText("-" + order.price);
			// Withdrawals use 1 for awaiting review, 2 for approved and 3 for completed.
			if (order.status == 1) {
				holder.statusText.setText("提现等待审核");
			} else if (order.status == 2) {
				holder.statusText.setText("提现审核通过");
			} else if (order.status == 3) {
				holder.statusText.setText("提现成功");
			}
		} else {
			// Rows of other types hide the status text, so the branches above must make it
			// visible again for reused views.
			holder.statusText.setVisibility(View.GONE);
			holder.priceText.setText("-" + order.price);
		}

		holder.contentText.setText(order.description);
		// orct is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so a
		// value such as 1,700,000,000 does not overflow int.
		holder.timeText.setText(TimeUtil.getShowTime(new Date(order.orct * 1000L)));
		return convertView;
	}

	final class ViewHolder {
		ImageView orderImage;
		TextView contentText;
		TextView timeText;
		TextView priceText;
		TextView statusText;
	}

	/**
	 * id of the last loaded record, or an empty string when the list is empty.
	 */
	public String getLastId() {
		int len = list.size();
		if (len > 0) {
			Order last = list.get(len - 1);
			return last.id;
		}
		return "";
	}
}
