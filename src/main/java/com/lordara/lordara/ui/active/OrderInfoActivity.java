/*
 * Shows one order's details and offers the actions its status allows. onCreate reads the order id
 * ("ori") and list position from the intent, then requests /order/get_info; that response fills
 * the shared order field in doInBackground, and doInUI renders it through initData and then chains
 * getEnrollInfo for the activity's enrollment data. A single click listener drives the green and
 * brown buttons by order.status: pay, review, remind the leader, cancel, request a refund, cancel
 * a refund, delete, or dial customer service. Each request that changes the order, and each child
 * screen that returns RESULT_OK for CODE_ORDER_REFRESH, ends by setting RESULT_OK and finishing so
 * the caller can refresh.
 */
package com.lordara.lordara.ui.active;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lordara.lordara.helper.OrderCountDown;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.ChatActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class OrderInfoActivity extends BaseBackTextActivity {
	/**
	 * Order id taken from the "ori" intent extra; get_info sends it as "order_id".
	 */
	private String ori;
	/**
	 * Stays null until get_info succeeds; initData, every request's parameters and the click
	 * handlers all read it.
	 */
	private Order order;
	/**
	 * Enrollee entries copied from info.acea; the brown button does nothing while this is null, so
	 * its actions only become available after the enroll request has loaded.
	 */
	List<ActiveEnrollInfo> list;

	/**
	 * Both formatters use the default locale and time zone; sdf builds the activity's date range
	 * and sdfTime the order timeline.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat sdfTime = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private TextView statusText, orderNoText, loveNameText,
			lovePhoneText, loveEmailText, desText,
			chatButton, phoneButton, payWayText;
	TextView usernameText, durationTimeText, moneyText, dayText,
			activeTitleText, leaderText;
	TextView priceTotalText, activeUserNumText;
	/**
	 * The two action buttons whose visibility, label and click action all depend on order.status.
	 */
	private TextView brownButton, greenButton;
	private LinearLayout enrollLayout;
	/**
	 * Written in getEnrollInfo's doInBackground; null when the response holds no "ace" model, in
	 * which case the contact section stays unfilled.
	 */
	ActiveEnrollInfo info;
	ImageView activeImage, userHeadImage;

	/**
	 * List position from the caller, -1 if absent; forwarded unchanged to the refund and review
	 * screens.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.ori = getIntent().getStringExtra("ori");
		this.position = getIntent().getIntExtra("position", -1);
		// The layout must be set before initView looks up views, and initListener must follow
		// initView because it attaches to the buttons found there.
		setContentView(R.layout.activity_order_info);
		initView();
		initListener();
		showLoading();
		// The first load uses POLICY_ON_NET_ERROR, while the retry from the error view switches to
		// POLICY_NET_ONLY.
		getOrderInfo(CachePolicy.POLICY_ON_NET_ERROR);
	}

	private void initView() {
		super.initBackView();
		titleText.setText("订单详情");
		statusText = (TextView) findViewById(R.id.order_status_text);
		orderNoText = (TextView) findViewById(R.id.order_no_text);
		activeImage = (ImageView) findViewById(R.id.active_image);
		userHeadImage = (ImageView) findViewById(R.id.userhead_image);
		activeTitleText = (TextView) findViewById(R.id.active_title_text);
		moneyText = (TextView) findViewById(R.id.active_money_text);
		usernameText = (TextView) findViewById(R.id.username_text);
		dayText = (TextView) findViewById(R.id.active_day_text);
		brownButton = (TextView) findViewById(R.id.brown_button);
		greenButton = (TextView) findViewById(R.id.green_button);
		leaderText = (TextView) findViewById(R.id.leader_text);

		priceTotalText = (TextView) findViewById(R.id.active_price_total_text);
		activeUserNumText = (TextView) findViewById(R.id.active_usernum_text);
		enrollLayout = (LinearLayout) findViewById(R.id.enroll_layout);
		loveNameText = (TextView) findViewById(R.id.love_realname_text);
		lovePhoneText = (TextView) findViewById(R.id.love_phone_text);
		loveEmailText = (TextView) findViewById(R.id.love_email_text);
		desText = (TextView) findViewById(R.id.des_text);
		chatButton = (TextView) findViewById(R.id.chat_button);
		phoneButton = (TextView) findViewById(R.id.phone_button);
		payWayText = (TextView) findViewById(R.id.payway_text);
		durationTimeText = (TextView) findViewById(R.id.duration_time_text);
		// During onCreate the order is still null, so this call changes nothing; the real fill
		// happens when get_info's doInUI calls initData again.
		initData();

	}

	@Override
	protected View getLoadingTargetView() {
		// The loading and error overlays from the base class are placed over root_layout.
		return findViewById(R.id.root_layout);
	}

	/**
	 * Fills the header from order, then chooses the status label, button set and status-specific
	 * section; does nothing while order is null.
	 */
	private void initData() {
		if (order != null) {
			orderNoText.setText("订单号：" + order.id);
			ImageCacheUtil
					.bindImage(this, activeImage, order.activity_pic_url, "auto");
			ImageCacheUtil.bindImage(this, userHeadImage, order.leader_icon,
					"auto");
			activeTitleText.setText(order.activity_name);
			usernameText.setText(order.leader_name);
			moneyText.setText("￥" + order.price);
			leaderText.setText(order.leader_name);
			// Start and end are epoch milliseconds formatted as yyyy/MM/dd and joined by a dash,
			// so a one-day activity shows the same date on both sides.
			String dayString = sdf.format(new Date(order.activity_start_time))
					+ "—" + sdf.format(new Date(order.activity_end_time));
			dayText.setText(dayString);

			priceTotalText.setText("￥" + order.price);
			// Codes 1, 2 and 3 map to the three payment labels; any other value leaves payWayText
			// at its layout default.
			if (order.pay_way == 1) {
				payWayText.setText("支付宝");
			} else if (order.pay_way == 2) {
				payWayText.setText("微信支付");
			} else if (order.pay_way == 3) {
				payWayText.setText("钱包支付");
			}
			// Shared by the refund-related sections: opens the refund detail screen with the whole
			// order as an extra.
			View.OnClickListener refundDesListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderInfoActivity.this,
							OrderRefundInfoActivity.class);
					intent.putExtra("order", order);
					startActivity(intent);
				}
			};
			// Each status sets the label and buttons and inflates at most one ViewStub; inflate
			// removes the stub from the hierarchy, so finding the same stub id a second time would
			// return null.
			switch (order.status) {
			case Order.STATUS_WAIT_REFUND:
				greenButton.setVisibility(View.VISIBLE);
				brownButton.setVisibility(View.GONE);
				statusText.setText("待退款");
				greenButton.setText("取消退款");
				// The wait-refund, refunded and refund-fail stubs reuse the same child ids, such
				// as refund_des_button and refund_price_text, which resolves correctly because
				// only one of them is inflated per pass.
				ViewStub stub = (ViewStub) findViewById(R.id.viewstub_wait_refund);

				stub.inflate();
				TextView refundDesButton = (TextView) findViewById(R.id.refund_des_button);
				TextView refundReasonButton = (TextView) findViewById(R.id.refund_reason_text);
				TextView refundPriceText = (TextView) findViewById(R.id.refund_price_text);
				TextView refundDesText = (TextView) findViewById(R.id.refund_des_text);
				TextView refundTimeText = (TextView) findViewById(R.id.refund_time_text);
				// Maps the numeric refund_reason to a configured entry and shows its name.
				refundReasonButton.setText(SettingDataUtil.getInstance(this)
						.getRefundReason(order.refund_reason).name);
				refundPriceText.setText("￥" + order.refund_price);
				refundDesText.setText(order.refund_description);
				refundDesButton.setOnClickListener(refundDesListener);
				// counts down to five days after the refund request
				new OrderCountDown(refundTimeText, order.status)
						.cDown(new Date(order.refund_time
								+ Constants.ORDER_REFUND_APPROVE_TIME));
				break;
			case Order.STATUS_WAIT_PAY:
				greenButton.setVisibility(View.VISIBLE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("待支付");
				brownButton.setText("取消订单");
				greenButton.setText("去支付");

				break;
			case Order.STATUS_WAIT_APPROVE:
				greenButton.setVisibility(View.VISIBLE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("待审核");
				brownButton.setText("取消订单");
				greenButton.setText("提醒审核");
				ViewStub stub1 = (ViewStub) findViewById(R.id.viewstub_wait_approve);
				stub1.inflate();
				TextView approveTimeText = (TextView) findViewById(R.id.approve_time_text);
				// counts down to 48 hours after payment
				new OrderCountDown(approveTimeText, order.status).cDown(new Date(
						order.pay_time + Constants.ORDER_APPROVE_TIME));
				break;
			case Order.STATUS_PAY:
				greenButton.setVisibility(View.GONE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("已支付");
				brownButton.setText("申请退单");
				ViewStub stub3 = (ViewStub) findViewById(R.id.viewstub_approved);
				stub3.inflate();
				break;
			case Order.STATUS_REFUNDING:

				greenButton.setVisibility(View.GONE);
				brownButton.setVisibility(View.GONE);
				statusText.setText("退款中");

				break;
			case Order.STATUS_REFUNDED:
				greenButton.setVisibility(View.GONE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("已退款");
				brownButton.setText("删除订单");
				// A refunded order shows the approval-rejection section when order_approve_reson
				// is positive, otherwise the refund section when refund_reason is positive, and no
				// extra section when both are zero or less.
				if (order.order_approve_reson > 0) {
					ViewStub stub8 = (ViewStub) findViewById(R.id.viewstub_approve_fail);
					stub8.inflate();
					TextView approveDescriptionText = (TextView) findViewById(R.id.approve_fail_description);
					TextView refundDesButton8 = (TextView) findViewById(R.id.refund_des_button);
					TextView refundPriceText8 = (TextView) findViewById(R.id.refund_price_text);
					approveDescriptionText
							.setText(order.order_approve_description);
					// The rejection branch shows the full order.price rather than refund_price.
					refundPriceText8.setText("￥" + order.price);
					refundDesButton8.setOnClickListener(refundDesListener);
				} else if (order.refund_reason > 0) {
					ViewStub stub8 = (ViewStub) findViewById(R.id.viewstub_refunded);
					stub8.inflate();
					TextView refundDesButton8 = (TextView) findViewById(R.id.refund_des_button);
					TextView refundReasonButton8 = (TextView) findViewById(R.id.refund_reason_text);
					TextView refundPriceText8 = (TextView) findViewById(R.id.refund_price_text);
					TextView refundDesText8 = (TextView) findViewById(R.id.refund_des_text);
					refundReasonButton8.setText(SettingDataUtil.getInstance(this)
							.getRefundReason(order.refund_reason).name);
					refundPriceText8.setText("￥" + order.refund_price);
					refundDesText8.setText(order.refund_description);
					refundDesButton8.setOnClickListener(refundDesListener);
				}
				break;
			case Order.STATUS_REFUNDED_FAIL:
				greenButton.setVisibility(View.GONE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("退款失败");
				brownButton.setText("联系客服");
				ViewStub stub9 = (ViewStub) findViewById(R.id.viewstub_refund_fail);
				stub9.inflate();
				TextView refundDesButton9 = (TextView) findViewById(R.id.refund_des_button);
				TextView refundReasonButton9 = (TextView) findViewById(R.id.refund_reason_text);
				TextView refundPriceText9 = (TextView) findViewById(R.id.refund_price_text);
				TextView refundDesText9 = (TextView) findViewById(R.id.refund_des_text);
				refundReasonButton9.setText(SettingDataUtil.getInstance(this)
						.getRefundReason(order.refund_reason).name);
				refundPriceText9.setText("￥" + order.refund_price);
				// Puts the traveler's refund description and the leader's reply on two lines.
				refundDesText9.setText("旅客：" + order.refund_description
						+ "\n领队：" + order.money_approve_description);
				refundDesButton9.setOnClickListener(refundDesListener);
				break;
			case Order.STATUS_CANCEL:
				greenButton.setVisibility(View.GONE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("已取消");
				brownButton.setText("删除订单");
				break;
			case Order.STATUS_WAIT_COMMENT:
				greenButton.setVisibility(View.VISIBLE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("待评价");
				brownButton.setText("申请退单");
				greenButton.setText("去评价");
				break;
			case Order.STATUS_COMMENT:
				greenButton.setVisibility(View.VISIBLE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("已评价");
				brownButton.setText("申请退单");
				greenButton.setText("我的评价");
				break;
			case Order.STATUS_FINISH:
				greenButton.setVisibility(View.VISIBLE);
				brownButton.setVisibility(View.VISIBLE);
				statusText.setText("已完结");
				brownButton.setText("删除订单");
				greenButton.setText("我的评价");
				break;

			default:
				break;
			}

		}
	}

	/**
	 * One listener handles every clickable view, dispatching first on view id and then, for the
	 * two action buttons, on order.status.
	 */
	private void initListener() {
		View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.phone_button:
					if (order != null) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri
								.parse("tel:" + order.leader_phone_num));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					break;
				case R.id.userhead_image:
					Intent intent8 = new Intent(OrderInfoActivity.this,
							UserInfoActivity.class);
					intent8.putExtra("ui", order.leader_id);
					startActivity(intent8);
					break;
				case R.id.chat_button:
					if (order != null) {
						// Compares the leader's id with the logged-in user's ui; a match shows a
						// message instead of opening a chat with oneself.
						if (order.leader_id != loginUser.ui) {
							Intent intent7 = new Intent(OrderInfoActivity.this,
									ChatActivity.class);
							intent7.putExtra("name", order.leader_name);
							// The chat target id is passed as a string and type 0.
							intent7.putExtra("to", order.leader_id + "");
							intent7.putExtra("type", 0);
							startActivity(intent7);
						} else {
							AppUtils.showMsgCenter(OrderInfoActivity.this,
									"不能和自己聊天");
						}
					}

					break;
				case R.id.brown_button:
					// Requires both the order and the enrollee list, so clicks before the enroll
					// request completes are ignored.
					if (order != null && list != null)
						switch (order.status) {
						case Order.STATUS_WAIT_PAY:
							showCancelDialog();
							break;
						case Order.STATUS_WAIT_APPROVE:
							// Inside the cancel window the order is cancelled directly after
							// confirmation; outside it the refund request screen opens instead.
							if (order.in_cancel_deadline) {
								showCancelDialog();
							} else {
								Intent intent = new Intent(
										OrderInfoActivity.this,
										OrderRefundActivity.class);
								intent.putExtra("order", order);
								intent.putExtra("position", position);
								// Child screens are started with CODE_ORDER_REFRESH so
								// onActivityResult can pass their success upward.
								startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
							}
							break;
						case Order.STATUS_PAY:
							if (order.in_cancel_deadline) {
								showCancelDialog();
							} else {
								Intent intent = new Intent(
										OrderInfoActivity.this,
										OrderRefundActivity.class);
								intent.putExtra("order", order);
								intent.putExtra("position", position);
								startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
							}
							break;
						case Order.STATUS_WAIT_COMMENT:
						case Order.STATUS_COMMENT:
							Intent intent = new Intent(OrderInfoActivity.this,
									OrderRefundActivity.class);
							intent.putExtra("order", order);
							intent.putExtra("position", position);
							startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
							break;
						case Order.STATUS_REFUNDED:
						case Order.STATUS_CANCEL:
						case Order.STATUS_FINISH:
							showDelDialog();
							break;
						case Order.STATUS_REFUNDED_FAIL:
							// A failed refund offers a dial screen for the service number in
							// Constants.
							Intent intent9 = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:" + Constants.SERVICE_CONTACT));
							intent9.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent9);
							break;

						default:
							break;
						}
					break;
				case R.id.green_button:
					if (order != null)
						switch (order.status) {
						case Order.STATUS_WAIT_PAY:
							Intent payIntent = new Intent(OrderInfoActivity.this,
									ActiveOrderPayActivity.class);
							// The pay screen receives only the order id and its price.
							payIntent.putExtra("ori", order.id);
							payIntent.putExtra("price", order.price);
							startActivityForResult(payIntent, Constants.CODE_ORDER_REFRESH);
							break;
						case Order.STATUS_WAIT_COMMENT:
							Intent commentIntent = new Intent(OrderInfoActivity.this,
									ActiveCommentAddActivity.class);
							commentIntent.putExtra("order", order);
							commentIntent.putExtra("position", position);
							startActivityForResult(commentIntent, Constants.CODE_ORDER_REFRESH);
							break;
						case Order.STATUS_WAIT_APPROVE:
							noticeLeader();
							break;
						case Order.STATUS_WAIT_REFUND:
							cancelRefund();

							break;
						default:
							break;
						}
					break;
				default:
					break;
				}

			}
		};
		greenButton.setOnClickListener(myClickListener);
		brownButton.setOnClickListener(myClickListener);
		userHeadImage.setOnClickListener(myClickListener);
		chatButton.setOnClickListener(myClickListener);
		phoneButton.setOnClickListener(myClickListener);
		findViewById(R.id.active_view).setOnClickListener(myClickListener);

	}

	/**
	 * Loads the order; parsing happens in doInBackground and rendering in doInUI, so order is
	 * fully populated before initData reads it.
	 */
	private void getOrderInfo(CachePolicy policy) {
		new HttpHelper(this).post(Request.getRequset("/order/get_info"),
				policy, new AbstractHttpListener() {
					@Override
					public void doInBackground(Request request, Response response) {
						// Success here is any code at or above STATUS_SUCCESS, whereas the enroll,
						// delete, cancel and notice requests accept only exact equality.
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							JSONObject jo = response.jSON();
							// The order model comes from "order_info", then the refund and
							// approval fields are read from the top level of the response and
							// copied onto it, replacing any earlier values.
							order = response.modelFrom(Order.class,
									"order_info");
							order.refund_price = JSONUtil.getFloat(jo,
									"refund_price");
							order.refund_reason = JSONUtil.getInt(jo,
									"refund_reason");
							order.refund_description = JSONUtil.getString(jo,
									"refund_description");
							order.refund_pic_urls = JSONUtil.getString(jo,
									"refund_pic_urls");
							order.order_approve_reson = JSONUtil.getInt(jo,
									"order_approve_reson");
							order.order_approve_description = JSONUtil
									.getString(jo,
											"order_approve_description");
							order.money_approve_description = JSONUtil
									.getString(jo, "money_approve_description");
							order.money_approve_pic_urls = JSONUtil.getString(
									jo, "money_approve_pic_urls");

						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							hideLoading();
							// getEnrollInfo must follow initData and the order parse because its
							// parameters read order.activity_id.
							initData();
							getEnrollInfo(CachePolicy.POLICY_ON_NET_ERROR);
						} else {
							// On failure the error view replaces the content; tapping it shows
							// loading again and retries from the network only.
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

	/**
	 * Loads enrollment data for the order's activity; doInBackground stores info and list, and
	 * doInUI renders contact details, participant counts and the order timeline.
	 */
	private void getEnrollInfo(CachePolicy policy) {
		new HttpHelper(this).post(
				Request.getRequset("/activity/getActivityEnrolls"), "加载中...",
				policy, new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {

							if (info != null) {
								// Counts entries by is_child: 1 counts as a child and any other
								// value as an adult, so flags 1, 0, 0 give two adults and one
								// child.
								int adultCount = 0;
								int childCount = 0;
								for (int i = 0; i < list.size(); i++) {
									ActiveEnrollInfo userInfo = list.get(i);
									if (userInfo.is_child == 1) {
										childCount++;
									} else {
										adultCount++;
									}
								}
								loveNameText.setText("姓名：" + info.aceep);
								lovePhoneText.setText("电话：" + info.aceepc);
								loveEmailText.setText("邮箱：" + info.email);
								// An empty or null remark is shown as "无".
								if (TextUtils.isEmpty(info.acer)) {
									desText.setText("无");
								} else {
									desText.setText(info.acer);
								}
								// The two counts are rendered in green by the HTML font tags.
								activeUserNumText.setText(Html
										.fromHtml("包含：<font color='#12C38D'>"
												+ adultCount
												+ "</font>个成人 <font color='#12C38D'>"
												+ childCount
												+ "</font>个儿童"));
								// Adds one line per timestamp greater than zero; for example, with
								// only create_time and pay_time set the text has two lines, and a
								// zero create_time leaves the text starting with a line break.
								StringBuilder stringBuilder = new StringBuilder();
								if (order.create_time > 0)
									stringBuilder
											.append("订单创建时间："
													+ sdfTime.format(new Date(
															order.create_time)));
								if (order.pay_time > 0)
									stringBuilder.append("\n订单付款时间："
											+ sdfTime.format(new Date(
													order.pay_time)));
								if (order.approve_time > 0)
									stringBuilder.append("\n订单审核时间："
											+ sdfTime.format(new Date(
													order.approve_time)));
								if (order.refund_time > 0) {
									stringBuilder.append("\n订单退款时间："
											+ sdfTime.format(new Date(
													order.refund_time)));
								}

								durationTimeText
										.setText(stringBuilder.toString());
							}

						} else {
							AppUtils.showMsgCenter(OrderInfoActivity.this,
									response.getMsg());
						}
					}

					@Override
					public void doInBackground(Request request, Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							// info comes from the "ace" object and list from its acea field; list
							// keeps its old value when info is null.
							info = response.modelFrom(
									ActiveEnrollInfo.class, "ace");
							if (info != null)
								list = info.acea;
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						// aci is order.activity_id, available because this request only starts
						// after get_info has filled the order.
						params.put("aci", order.activity_id);
						return params;
					}
				});
	}

	/**
	 * Asks for confirmation; only the positive button calls delOrder, and any other button simply
	 * closes the dialog.
	 */
	protected void showDelDialog() {
		DialogImpl.getInstance().showDialog(this, null, "确定删除订单",
				new DialogCallBack() {
					@Override
					public void onClick(int what) {
						switch (what) {
						case Dialog.BUTTON_POSITIVE:
							delOrder();
							break;

						default:
							break;
						}

					}
				});
	}

	/**
	 * Deletes the order by id under the key "ori"; on success RESULT_OK tells the caller to
	 * refresh before this screen closes, and on failure the server message is shown.
	 */
	private void delOrder() {
		new HttpHelper(this).post(Request.getRequset("/order/del"), "删除中...",
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							setResult(RESULT_OK);
							finish();
						} else {
							AppUtils.showMsgCenter(OrderInfoActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("ori", order.id);
						return params;
					}
				});

	}

	/**
	 * Same confirmation pattern as the delete dialog, leading to cancelOrder.
	 */
	protected void showCancelDialog() {
		DialogImpl.getInstance().showDialog(this, null, "确定取消订单",
				new DialogCallBack() {
					@Override
					public void onClick(int what) {
						switch (what) {
						case Dialog.BUTTON_POSITIVE:
							cancelOrder();
							break;

						default:
							break;
						}

					}
				});

	}

	/**
	 * Cancels the order by id under the key "ori"; success sets RESULT_OK and finishes, failure
	 * shows the server message.
	 */
	private void cancelOrder() {
		new HttpHelper(this).post(Request.getRequset("/order/cancel"), "提交中...",
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							setResult(RESULT_OK);
							finish();
						} else {
							AppUtils.showMsgCenter(OrderInfoActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("ori", order.id);
						return params;
					}
				});

	}

	/**
	 * Withdraws a pending refund; this request names the id "order_id", unlike the "ori" key used
	 * by delete and cancel.
	 */
	private void cancelRefund() {
		new HttpHelper(this).post(Request.getRequset("/order/cancel_refund"),
				"提交中...", new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							// The new status is stored on the order from "order_status" before the
							// screen closes with RESULT_OK.
							order.status = JSONUtil.getInt(response.jSON(),
									"order_status");
							setResult(RESULT_OK);
							finish();
						} else {
							AppUtils.showMsgCenter(OrderInfoActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("order_id", order.id);
						return params;
					}
				});

	}

	/**
	 * Sends a review reminder to the leader; it changes no local state and only shows a message
	 * either way.
	 */
	private void noticeLeader() {
		new HttpHelper(this).post(Request.getRequset("/order/notice_leader"),
				"提交中...", new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(OrderInfoActivity.this,
									"提醒成功");
						} else {
							AppUtils.showMsgCenter(OrderInfoActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("order_id", order.id);
						return params;
					}
				});

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Passes the refund, pay or review screen's success up to this screen's caller, then
			// closes, since the shown order is now stale.
			case Constants.CODE_ORDER_REFRESH:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}

	}
}
