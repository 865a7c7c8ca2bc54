/*
 * Loads one order from /order/get_info, fills the review screen and offers only the decision its
 * status allows. The order field stays null until the first successful load, and the button
 * listener ignores taps until then. Agreeing goes through a confirmation dialog and then a post to
 * the approve or money-approve endpoint. Refusing hands off to one of the refuse screens; their
 * RESULT_OK under request code 25 closes this screen too.
 */
package com.lordara.lordara.ui.active;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The leader's review of one order. An order waiting for approval (status 2) is passed here or
 * refused through OrderApproveRefuseActivity; a refund request (status 6) is agreed here or refused
 * through OrderRefundRefuseActivity. The order id comes as "ori", or inside an "order" extra.
 * Any decision closes the screen with RESULT_OK so the caller can reload its list.
 */
public class OrderApproveActivity extends BaseBackTextActivity {
	/** Status names indexed by Order.status, 1 to 12. */
	private static final String[] STATUS_NAMES = { "", "待支付", "待审核", "已支付", "待评价", "已评价",
			"待退款", "退款中", "已退款", "退款失败", "已取消", "已完成", "已安排" };

	/**
	 * Sent as order_id when loading. An explicit "ori" extra wins, and the passed order only
	 * supplies the id when "ori" is missing.
	 */
	private String ori;
	/**
	 * The order's position in the caller's list, or -1 when absent; it is only forwarded to the
	 * refuse screens.
	 */
	private int position;
	/**
	 * Filled by the background step of getOrderInfo, then read by initData and the click handlers.
	 */
	private Order order;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	private TextView statusText, orderNoText, activeTitleText, dayText, buyerNameText, priceText,
			refundText, refuseButton, approveButton;
	private ImageView activeImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ori = getIntent().getStringExtra("ori");
		Order passed = getIntent().getParcelableExtra("order");
		if (ori == null && passed != null) {
			ori = passed.id;
		}
		position = getIntent().getIntExtra("position", -1);
		setContentView(R.layout.activity_order_approve);
		initView();
		// The loading view covers root_layout until the first response; a failure swaps it for a
		// retry view that reloads the same way.
		showLoading();
		getOrderInfo(CachePolicy.POLICY_NET_ONLY);
	}

	private void initView() {
		initBackView();
		titleText.setText("订单审核");
		rightButton.setVisibility(View.GONE);
		statusText = (TextView) findViewById(R.id.order_status_text);
		orderNoText = (TextView) findViewById(R.id.order_no_text);
		activeImage = (ImageView) findViewById(R.id.active_image);
		activeTitleText = (TextView) findViewById(R.id.active_title_text);
		dayText = (TextView) findViewById(R.id.active_day_text);
		buyerNameText = (TextView) findViewById(R.id.buyer_name_text);
		priceText = (TextView) findViewById(R.id.active_price_total_text);
		refundText = (TextView) findViewById(R.id.refund_des_text);
		refuseButton = (TextView) findViewById(R.id.brown_button);
		approveButton = (TextView) findViewById(R.id.green_button);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (order == null) {
					return;
				}
				// The green button always asks to agree. The brown one picks
				// OrderApproveRefuseActivity for status 2 and OrderRefundRefuseActivity otherwise,
				// which leaves status 6 because initData hides both buttons for any other status.
				if (v.getId() == R.id.green_button) {
					showApproveDialog();
				} else {
					// Both refuse screens take the order and position and return RESULT_OK.
					Intent intent = new Intent(OrderApproveActivity.this, order.status == Order.STATUS_WAIT_APPROVE
							? OrderApproveRefuseActivity.class : OrderRefundRefuseActivity.class);
					intent.putExtra("order", order);
					intent.putExtra("position", position);
					// Request code 25 is matched in onActivityResult, so the two values must
					// change together.
					startActivityForResult(intent, 25);
				}
			}
		};
		refuseButton.setOnClickListener(listener);
		approveButton.setOnClickListener(listener);
	}

	@Override
	protected View getLoadingTargetView() {
		return findViewById(R.id.root_layout);
	}

	private void initData() {
		orderNoText.setText("订单号：" + order.id);
		ImageCacheUtil.bindImage(this, activeImage, order.activity_pic_url, "auto");
		activeTitleText.setText(order.activity_name);
		dayText.setText(sdf.format(new Date(order.activity_start_time)) + "—"
				+ sdf.format(new Date(order.activity_end_time)));
		buyerNameText.setText(order.buyer_name);
		priceText.setText("￥" + order.price);
		// The bounds check keeps an unknown status from indexing past the array; status 0 or an
		// out-of-range value leaves the status text as laid out.
		if (order.status > 0 && order.status < STATUS_NAMES.length) {
			statusText.setText(STATUS_NAMES[order.status]);
		}
		if (order.status == Order.STATUS_WAIT_APPROVE) {
			refuseButton.setText("审核不通过");
			approveButton.setText("审核通过");
		} else if (order.status == Order.STATUS_WAIT_REFUND) {
			refuseButton.setText("拒绝退款");
			approveButton.setText("同意退款");
			refundText.setVisibility(View.VISIBLE);
			// The refund reason code becomes its display name through SettingDataUtil; the amount
			// and description are the top-level fields copied in getOrderInfo.
			refundText.setText("退款原因：" + SettingDataUtil.getInstance(this).getRefundReason(order.refund_reason).name
					+ "\n退款金额：￥" + order.refund_price + "\n退款说明：" + order.refund_description);
		} else {
			// Only orders waiting for approval or for a refund can be decided here.
			refuseButton.setVisibility(View.GONE);
			approveButton.setVisibility(View.GONE);
		}
	}

	private void getOrderInfo(CachePolicy policy) {
		new HttpHelper(this).post(Request.getRequset("/order/get_info"), policy, new AbstractHttpListener() {
			@Override
			public void doInBackground(Request request, Response response) {
				// Runs off the UI thread, so the order is only parsed here and shown later in
				// doInUI; any success value at or above STATUS_SUCCESS counts.
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					// The refund fields sit at the top level of the response, as in OrderInfoActivity.
					JSONObject jo = response.jSON();
					order = response.modelFrom(Order.class, "order_info");
					order.refund_price = JSONUtil.getFloat(jo, "refund_price");
					order.refund_reason = JSONUtil.getInt(jo, "refund_reason");
					order.refund_description = JSONUtil.getString(jo, "refund_description");
				}
			}

			@Override
			public void doInUI(Request request, Response response) {
				// This is the same success test as the background step, so initData only runs when
				// order was filled.
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					hideLoading();
					initData();
				} else {
					showError(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showLoading();
							getOrderInfo(CachePolicy.POLICY_NET_ONLY);
						}
					});
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("order_id", ori);
				return params;
			}
		});
	}

	private void showApproveDialog() {
		// The status picks both the dialog text and the endpoint: a refund request goes to
		// /order/money_approve, and anything else goes to /order/order_approve.
		final boolean refund = order.status == Order.STATUS_WAIT_REFUND;
		DialogImpl.getInstance().showDialog(this, null, refund ? "确定同意退款" : "确定通过此订单", new DialogCallBack() {
			@Override
			public void onClick(int which) {
				// Only the positive button submits; any other button does nothing here.
				if (which == Dialog.BUTTON_POSITIVE) {
					approve(refund ? "/order/money_approve" : "/order/order_approve");
				}
			}
		});
	}

	/**
	 * Status 1 agrees; the refuse screens send status 2 to the same endpoints.
	 */
	private void approve(String url) {
		new HttpHelper(this).post(Request.getRequset(url), "提交中...", new AbstractHttpListener() {
			@Override
			public void doInUI(Request request, Response response) {
				// Here success must equal STATUS_SUCCESS exactly, unlike the at-or-above test used
				// when loading; otherwise the server message is shown and the screen stays open.
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					setResult(RESULT_OK);
					finish();
				} else {
					AppUtils.showMsgCenter(OrderApproveActivity.this, response.getMsg());
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("order_id", order.id);
				params.put("status", 1);
				return params;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refusal made on either refuse screen is passed on as RESULT_OK, so the caller reloads
		// just as it does after an approval.
		if (requestCode == 25 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
