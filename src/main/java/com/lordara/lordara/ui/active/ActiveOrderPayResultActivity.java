/*
 * Shows the outcome of an activity booking: onCreate reads the order number, amount and status
 * from the launching Intent, initView fills the labels and shows or hides the buttons for that
 * status, and initListener wires the buttons. The order button opens OrderInfoActivity for the
 * same order. The approve button calls noticeLeader, which posts the order to the server and
 * reports the reply in a centred message.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

/**
 * 支付结果
 *
 */
public class ActiveOrderPayResultActivity extends BaseBackTextActivity {

	private String orderNo;
	private float price;

	private TextView noText;
	private TextView costText;
	private TextView statusText;
	private TextView resultText;

	private TextView orderButton;
	private TextView groupButton;
	private TextView approveButton;

	private int status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The three extras come from the launching Intent, and a missing status defaults to 3, so
		// the screen then shows the paid state.
		orderNo = getIntent().getStringExtra("orderNo");
		price = getIntent().getFloatExtra("price", 0);
		status = getIntent().getIntExtra("status", 3);

		// The layout must be set before initView, because its findViewById calls and initBackView
		// need the inflated views.
		setContentView(R.layout.activity_order_pay_result);

		initView();

		initListener();
	}

	private void initView() {
		initBackView();

		titleText.setText("预定结果");
		rightButton.setVisibility(View.INVISIBLE);

		noText = (TextView) findViewById(R.id.order_no_text);
		costText = (TextView) findViewById(R.id.order_cost_text);
		statusText = (TextView) findViewById(R.id.order_status_text);
		resultText = (TextView) findViewById(R.id.result_text);

		orderButton = (TextView) findViewById(R.id.order_button);
		groupButton = (TextView) findViewById(R.id.group_button);
		approveButton = (TextView) findViewById(R.id.approve_button);

		noText.setText("订单编号：" + orderNo);
		// The float is joined as plain text, so 12.5 shows as "￥12.5" and 12 shows as "￥12.0".
		costText.setText("支付金额：￥" + price);

		// status: 1 unpaid, 2 awaiting review, 3 paid
		if (status == 2) {

			statusText.setText("待审核");
			// A booking that is still awaiting review cannot use the group button yet. Only this
			// branch leaves the approve button visible.
			groupButton.setEnabled(false);
			resultText
					.setText("您已成功报名参加该活动，该活动领队需要审核旅客信息，领队将于48小时之内回复审核结果，待领队确认后，小猩将第一时间私信您，由此给您带来的不便，深表歉意。");

		} else if (status == 1) {

			statusText.setText("待支付");
			groupButton.setEnabled(false);
			approveButton.setVisibility(View.GONE);
			resultText.setText("您可以回到订单页面重新支付。");

		} else if (status == 3) {

			statusText.setText("已支付");
			approveButton.setVisibility(View.GONE);
			resultText.setText("您已成功报名参加该活动，请按照活动要求安排出行计划。");

		}
	}

	private void initListener() {

		// One listener serves all three buttons and dispatches on the clicked view's id.
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.order_button:
					Intent intent = new Intent(ActiveOrderPayResultActivity.this, OrderInfoActivity.class);
					// OrderInfoActivity reads the order number under the key "ori".
					intent.putExtra("ori", orderNo);
					startActivity(intent);
					break;

				case R.id.approve_button:
					noticeLeader();
					break;
				}
			}
		};

		orderButton.setOnClickListener(buttonOnClickListener);
		groupButton.setOnClickListener(buttonOnClickListener);
		approveButton.setOnClickListener(buttonOnClickListener);
	}

	private void noticeLeader() {
		// The request shows the progress text "提交中..." while it runs. It sends the login token
		// from the base class and this screen's order number as order_id.
		new HttpHelper(this).post(Request.getRequset("/order/notice_leader"), "提交中...", new AbstractHttpListener() {

			@Override
			public TreeMap<String, Object> getParams(Request req) {

				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("order_id", orderNo);

				return params;
			}

			@Override
			public void doInUI(Request request, Response response) {
				// Only STATUS_SUCCESS counts as success. Any other status shows the server's own
				// message.
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					AppUtils.showMsgCenter(ActiveOrderPayResultActivity.this, "提醒成功");
				} else {
					AppUtils.showMsgCenter(ActiveOrderPayResultActivity.this, response.getMsg());
				}
			}
		});
	}
}
