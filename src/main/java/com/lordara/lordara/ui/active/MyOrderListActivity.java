/*
 * Shows the order list for the user in loginUser, with a status filter, pull-to-refresh and
 * load-more paging. The status field holds the chosen filter code 0 to 11; initRightButton and
 * showFilterWindow map it to a label and a checked choice, and getParams reads it whenever a
 * request is built. Every load goes through getOrders: direction 0 replaces the adapter's list,
 * direction 1 appends the page that follows the adapter's last order id. Pull refresh, retry from
 * the error or empty view, a filter change and a returning CODE_ORDER_REFRESH result each restart
 * from direction 0 with POLICY_NET_ONLY.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.adapter.MyOrderAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 我的订单
 * 
 */
public class MyOrderListActivity extends BaseBackTextActivity {

	protected ImageButton leftButton;
	protected CheckedTextView rightButton;
	protected TextView titleText;

	private LoadMoreListView mListView;
	private PullMoreListFrame mPullFrame;

	/**
	 * Holds the displayed orders; getOrders replaces or extends its list field directly and then
	 * notifies it.
	 */
	private MyOrderAdapter mAdapter;

	/**
	 * Filter code 0 to 11, where 0 means all orders and is not sent to the server; it is read when
	 * each request's params are built, so it must be set before the fetch it should affect.
	 */
	private int status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0, all orders, when the launching intent carries no status.
		status = getIntent().getIntExtra("status", 0);
		setContentView(R.layout.activity_my_order_list);
		initView();
		showLoading();
		// Posted to the main looper so the listeners and the first load run after onCreate
		// returns, with the loading view already showing.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				initListener();
				getOrders(0, "", CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	private void initView() {
		leftButton = (ImageButton) findViewById(R.id.left_button);
		rightButton = (CheckedTextView) findViewById(R.id.right_button);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("我的订单");

		initRightButton();

		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);

		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Load-more is turned back on because a refresh starts paging again from the first
				// page.
				mListView.setDoMoreEnable(true);
				getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		mListView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Paging is by cursor: the last order id held by the adapter marks where the next
				// page starts.
				getOrders(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);

		// Starts empty; the first successful load replaces its list.
		mAdapter = new MyOrderAdapter(this, new ArrayList<Order>());
		mListView.setAdapter(mAdapter);
	}

	private void initRightButton() {
		// A code outside 0 to 11 leaves the label as the layout set it.
		switch (status) {
		case 0:
			rightButton.setText("全部");
			break;
		case 1:
			rightButton.setText("待支付");
			break;
		case 2:
			rightButton.setText("待审核");
			break;
		case 3:
			rightButton.setText("已支付");
			break;
		case 4:
			rightButton.setText("待评价");
			break;
		case 5:
			rightButton.setText("已评价");
			break;
		case 6:
			rightButton.setText("待退款");
			break;
		case 7:
			rightButton.setText("退款中");
			break;
		case 8:
			rightButton.setText("已退款");
			break;
		case 9:
			rightButton.setText("退款失败");
			break;
		case 10:
			rightButton.setText("已取消");
			break;
		case 11:
			rightButton.setText("已完结");
			break;

		default:
			break;
		}
	}

	private void initListener() {
		View.OnClickListener mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.left_button:
					finish();
					break;
				case R.id.right_button:
					// Stays checked while the filter popup is open; the popup's dismiss listener
					// unchecks it.
					rightButton.setChecked(true);
					// 筛选
					showFilterWindow();

					break;
				default:
					break;
				}
			}
		};

		leftButton.setOnClickListener(mClickListener);
		rightButton.setOnClickListener(mClickListener);
	}

	private void showFilterWindow() {

		View popView = View.inflate(this, R.layout.popupwindows_order_filter, null);
		// The popup is full-screen; a tap on its empty_view dismisses it.
		final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		CheckedTextView orderAllButton = (CheckedTextView) popView.findViewById(R.id.order_all_button);
		CheckedTextView orderWaitPayButton = (CheckedTextView) popView.findViewById(R.id.order_wait_pay_button);
		CheckedTextView orderWaitApproveButton = (CheckedTextView) popView.findViewById(R.id.order_wait_approve_button);
		CheckedTextView orderPayButton = (CheckedTextView) popView.findViewById(R.id.order_pay_button);
		CheckedTextView orderWaitCommentButton = (CheckedTextView) popView.findViewById(R.id.order_wait_comment_button);
		CheckedTextView orderCommentButton = (CheckedTextView) popView.findViewById(R.id.order_comment_button);
		CheckedTextView orderWaitRefundButton = (CheckedTextView) popView.findViewById(R.id.order_wait_refund_button);
		CheckedTextView orderRefundingButton = (CheckedTextView) popView.findViewById(R.id.order_refunding_button);
		CheckedTextView orderRefundedButton = (CheckedTextView) popView.findViewById(R.id.order_refunded_button);
		CheckedTextView orderRefundFailButton = (CheckedTextView) popView.findViewById(R.id.order_refund_fail_button);
		CheckedTextView orderCancelButton = (CheckedTextView) popView.findViewById(R.id.order_cancel_button);
		CheckedTextView orderFinishButton = (CheckedTextView) popView.findViewById(R.id.order_finish_button);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				rightButton.setChecked(false);
			}
		});

		popView.findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// 需要设置一下此参数，点击外边可消失
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setFocusable(true); // 设置允许在外点击消失
		popupWindow.setOutsideTouchable(true);

		// Marks the current filter as chosen when the popup opens.
		switch (status) {
		case 0:
			orderAllButton.setChecked(true);
			break;
		case 1:
			orderWaitPayButton.setChecked(true);
			break;
		case 2:
			orderWaitApproveButton.setChecked(true);
			break;
		case 3:
			orderPayButton.setChecked(true);
			break;
		case 4:
			orderWaitCommentButton.setChecked(true);
			break;
		case 5:
			orderCommentButton.setChecked(true);
			break;
		case 6:
			orderWaitRefundButton.setChecked(true);
			break;
		case 7:
			orderRefundingButton.setChecked(true);
			break;
		case 8:
			orderRefundedButton.setChecked(true);
			break;
		case 9:
			orderRefundFailButton.setChecked(true);
			break;
		case 10:
			orderCancelButton.setChecked(true);
			break;
		case 11:
			orderFinishButton.setChecked(true);
			break;
		default:
			break;
		}

		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.order_all_button:
					status = 0;
					break;
				case R.id.order_wait_pay_button:
					status = 1;
					break;
				case R.id.order_wait_approve_button:
					status = 2;
					break;
				case R.id.order_pay_button:
					status = 3;
					break;
				case R.id.order_wait_comment_button:
					status = 4;
					break;
				case R.id.order_comment_button:
					status = 5;
					break;
				case R.id.order_wait_refund_button:
					status = 6;
					break;
				case R.id.order_refunding_button:
					status = 7;
					break;
				case R.id.order_refunded_button:
					status = 8;
					break;
				case R.id.order_refund_fail_button:
					status = 9;
					break;
				case R.id.order_cancel_button:
					status = 10;
					break;
				case R.id.order_finish_button:
					status = 11;
					break;
				default:
					break;
				}

				// The tapped button's own text becomes the filter label, so the label follows the
				// popup layout rather than initRightButton.
				CheckedTextView textView = (CheckedTextView) v;
				rightButton.setText(textView.getText().toString());
				popupWindow.dismiss();

				// With nothing listed, the loading view is shown and page one fetched directly;
				// otherwise the pull frame's autoRefresh reloads without switching to the loading
				// view.
				if (mAdapter.getCount() == 0) {
					showLoading();
					getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
				} else {
					mPullFrame.autoRefresh();
				}
				popupWindow.dismiss();
			}
		};

		orderAllButton.setOnClickListener(buttonOnClickListener);
		orderWaitPayButton.setOnClickListener(buttonOnClickListener);
		orderWaitApproveButton.setOnClickListener(buttonOnClickListener);
		orderPayButton.setOnClickListener(buttonOnClickListener);
		orderWaitCommentButton.setOnClickListener(buttonOnClickListener);
		orderCommentButton.setOnClickListener(buttonOnClickListener);
		orderWaitRefundButton.setOnClickListener(buttonOnClickListener);
		orderRefundingButton.setOnClickListener(buttonOnClickListener);
		orderRefundedButton.setOnClickListener(buttonOnClickListener);
		orderRefundFailButton.setOnClickListener(buttonOnClickListener);
		orderCancelButton.setOnClickListener(buttonOnClickListener);
		orderFinishButton.setOnClickListener(buttonOnClickListener);

		// Anchored below the filter button.
		popupWindow.showAsDropDown(rightButton);
	}

	/**
	 * 加载订单列表，direction为0时刷新，否则从ori之后加载更多
	 */
	private void getOrders(final int direction, final String ori, CachePolicy policy) {
		// A new helper and listener per call; the listener's list and listSize carry the parsed
		// page from doInBackground to doInUI.
		HttpHelper httpHelper = new HttpHelper(this);
		Request request = Request.getRequset("/order/list");
		httpHelper.post(request, policy, new AbstractHttpListener() {
			List<Order> list;
			int listSize;

			@Override
			public void doInBackground(Request request, Response response) {
				// Parsing happens only on success; on failure list stays null and doInUI never
				// reads it.
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = response.listFrom(Order.class, "order_array");
					// A missing order_array is treated as an empty page.
					if (list == null) {
						list = new ArrayList<Order>();
					}
					listSize = list.size();
				}
			}

			@Override
			public void doInUI(Request request, Response response) {
				int success = response.getSuccess();
				if (success >= Constants.STATUS_SUCCESS) {
					// 加载成功
					if (direction == 0) {
						// A refresh swaps in the new list rather than merging, so a page-0 reply
						// drops every row loaded before it.
						mAdapter.list = list;
						// An empty first page shows the empty view; otherwise the loading view is
						// hidden.
						if (listSize == 0) {
							MyOrderListActivity.this.showEmpty();
						} else {
							MyOrderListActivity.this.hideLoading();
						}
						mListView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					} else {
						// Load-more appends the new page to the list already shown.
						mAdapter.list.addAll(list);
					}
					// Paging stops when the server reports Constants.STATUS_NO_DATA or returns an
					// empty page; e.g. a 0-order reply calls doneNoData, while a 10-order reply
					// calls doneMore so a later scroll fetches again.
					if (success == Constants.STATUS_NO_DATA || listSize == 0) {
						mListView.doneNoData();
					} else {
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// 加载失败
					AppUtils.showMsgCenter(MyOrderListActivity.this, response.getMsg());
					// A failed refresh closes the pull header and shows the error view when nothing
					// is listed; a failed load-more marks the list footer as errored.
					if (direction == 0) {
						mPullFrame.refreshComplete();
						if (mAdapter.getCount() == 0) {
							MyOrderListActivity.this.showError();
						}
					} else {
						mListView.doneError();
					}
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				// TreeMap keeps the keys in sorted order.
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				// tk comes from the base activity's loginUser; type is always 1 for this list.
				params.put("tk", loginUser.tk);
				params.put("type", 1);
				// Example: filter 3 while loading more after order 42 sends tk, type 1, status 3,
				// direction 1 and order_id 42; a refresh of all orders sends only tk and type.
				if (status > 0) {
					params.put("status", status);
				}
				if (direction != 0) {
					params.put("direction", direction);
					params.put("order_id", ori);
				}
				return params;
			}
		});
	}

	@Override
	protected View getLoadingTargetView() {
		// The pull frame is the view handed to the base activity as its loading target.
		return mPullFrame;
	}

	/**
	 * Replaces the base error view's action with a retry that shows loading, re-enables load-more
	 * and fetches page one from the network.
	 */
	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyOrderListActivity.this.showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	/**
	 * The empty view gets the same retry, so tapping it reloads page one from the network.
	 */
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyOrderListActivity.this.showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for CODE_ORDER_REFRESH counts; it posts a RedIconNew(5) event on the
		// default EventBus before reloading page one.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_ORDER_REFRESH:
				EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
				// 重新刷新
				getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
				break;
			default:
				break;
			}
		}
	}
}
