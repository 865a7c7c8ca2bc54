/*
 * Shows the user's orders in a pull-to-refresh list that fetches further pages when scrolled to
 * its end, filtered by an integer order status code. The status field is shared state: onCreate
 * reads it from the intent, the filter popup rewrites it, initRightButton and the popup map it to
 * labels, and getOrders sends it with each request when it is above zero. Every fetch goes through
 * getOrders, which either replaces the adapter's list (direction 0) or appends to it (direction 1,
 * keyed by the last loaded order id). Row buttons in OrderManageAdapter open pay, refund, detail
 * or web screens, or post cancel and delete operations, and screens started for result trigger a
 * full reload when they return result 1.
 */
package com.lordara.lordara.ui.bear;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.BearOrder;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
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

public class BearOrderListActivity extends BaseActionBarActivity {
	protected ImageButton leftButton;
	protected CheckedTextView rightButton;

	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private OrderManageAdapter mAdapter;
	/**
	 * Current filter code; 0 means all orders and is left out of the request, so only values above
	 * zero narrow the list.
	 */
	private int status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, so the screen then lists all orders.
		status = getIntent().getIntExtra("status", 0);
		setContentView(R.layout.activity_bear_order_list);
		initView();
		showLoading();
		initListener();
		// The first load uses a different cache policy from pull-to-refresh and load-more, which
		// both pass POLICY_NOCACHE.
		getOrders(0, "", CachePolicy.POLICY_ON_NET_ERROR);
	}

	private void initView() {
		leftButton = (ImageButton) findViewById(R.id.left_button);
		rightButton = (CheckedTextView) findViewById(R.id.right_button);
		initRightButton();
		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		// Links the list to the frame so that load-more and the pull gesture work on the same
		// list.
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Load-more is turned back on before the reload, because doneNoData on an earlier
				// short page ends paging.
				mListView.setDoMoreEnable(true);
				getOrders(0, "", CachePolicy.POLICY_NOCACHE);
			}

			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Allows the pull only when the list content is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		mListView.setOnMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Asks for the page after the last row; if that row's id is "A42", the request
				// carries direction 1 and order_id "A42".
				getOrders(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});

		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		// The adapter starts empty, so getCount stays 0 until the first response arrives; the
		// filter popup checks this to choose how to reload.
		mAdapter = new OrderManageAdapter(this, new ArrayList<BearOrder>());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Several codes share one label, such as 1 and 2, 3 and 12, and 6, 7 and 9; a code with no
	 * case leaves the text the layout gives.
	 */
	private void initRightButton() {
		switch (status) {
			case 0:
				rightButton.setText("全部");
				break;
			case 1:
			case 2:
				rightButton.setText("待支付");
				break;
			case 3:
			case 12:
				rightButton.setText("支付完成");
				break;
			case 4:
				rightButton.setText("待评价");
				break;
			case 5:
				rightButton.setText("已评价");
				break;
			case 6:
				rightButton.setText("退款中");
				break;
			case 7:
				rightButton.setText("退款中");
				break;
			case 9:
				rightButton.setText("退款中");
				break;
			case 8:
				rightButton.setText("已退款");
				break;
			case 10:
				rightButton.setText("已取消");
				break;
			case 11:
				rightButton.setText("已完结");
				break;
		}
	}

	private void initListener() {
		OnClickListener myClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.left_button:
						finish();
						break;
					case R.id.right_button:
						// The checked state marks the popup as open and is cleared by the popup's
						// dismiss listener.
						rightButton.setChecked(true);
						showFilterWindow();
						break;
					default:
						break;
				}
			}
		};
		leftButton.setOnClickListener(myClickListener);
		rightButton.setOnClickListener(myClickListener);
	}

	private void showFilterWindow() {
		View popView = View.inflate(this, R.layout.popupwindows_bear_order_filter, null);
		// The popup fills the screen; its empty_view area works as a tap-to-close backdrop.
		final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final CheckedTextView orderAllButton = (CheckedTextView) popView.findViewById(R.id.order_all_button);
		final CheckedTextView orderWaitPayButton = (CheckedTextView) popView.findViewById(R.id.order_wait_pay_button);
		final CheckedTextView orderPayButton = (CheckedTextView) popView.findViewById(R.id.order_pay_button);
		final CheckedTextView orderRefundingButton = (CheckedTextView) popView.findViewById(R.id.order_refunding_button);
		final CheckedTextView orderRefundedButton = (CheckedTextView) popView.findViewById(R.id.order_refunded_button);
		final CheckedTextView orderFinishButton = (CheckedTextView) popView.findViewById(R.id.order_finish_button);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				rightButton.setChecked(false);
			}
		});
		popView.findViewById(R.id.empty_view).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// Giving the popup a background drawable, focus and outside touch lets outside taps and
		// the back key dismiss it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Only six codes have a popup button to check, so codes such as 2, 6 or 12 open the popup
		// with nothing checked.
		switch (status) {
			case 0:
				orderAllButton.setChecked(true);
				break;
			case 1:
				orderWaitPayButton.setChecked(true);
				break;
			case 3:
				orderPayButton.setChecked(true);
				break;
			case 7:
				orderRefundingButton.setChecked(true);
				break;
			case 8:
				orderRefundedButton.setChecked(true);
				break;
			case 11:
				orderFinishButton.setChecked(true);
				break;
		}
		OnClickListener buttonOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field is rewritten before the reload below, so getParams sends the newly
				// chosen code.
				switch (v.getId()) {
					case R.id.order_all_button:
						status = 0;
						break;
					case R.id.order_wait_pay_button:
						status = 1;
						break;
					case R.id.order_pay_button:
						status = 3;
						break;
					case R.id.order_refunding_button:
						status = 7;
						break;
					case R.id.order_refunded_button:
						status = 8;
						break;
					case R.id.order_wait_refund_button:
						status = 6;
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
				CheckedTextView textView = (CheckedTextView) v;
				// The tapped button's own text becomes the filter label, keeping it in step with
				// the popup.
				rightButton.setText(textView.getText().toString());
				popupWindow.dismiss();
				// With no rows the loading view is shown and the first page is fetched directly;
				// otherwise autoRefresh runs onRefreshBegin, which re-enables load-more and
				// fetches with POLICY_NOCACHE.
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
		orderPayButton.setOnClickListener(buttonOnClickListener);
		orderRefundingButton.setOnClickListener(buttonOnClickListener);
		orderRefundedButton.setOnClickListener(buttonOnClickListener);
		orderFinishButton.setOnClickListener(buttonOnClickListener);
		popupWindow.showAsDropDown(rightButton);
	}

	/**
	 * Posts one order-list request; direction 0 loads the first page and replaces the rows, any
	 * other value appends the page that follows lastOrderId.
	 */
	private void getOrders(final int direction, final String lastOrderId, CachePolicy cachePolicy) {
		new HttpHelper(this).post(Request.getRequset("/bearcamp/orderlist"), cachePolicy, new AbstractHttpListener() {
			// Each request gets its own listener, so these results are never shared between
			// concurrent fetches.
			List<BearOrder> list;
			int listSize;

			@Override
			public void doInBackground(Request request, Response response) {
				// On a failure code list stays null, and doInUI only reads it on the success
				// branch.
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = response.listFrom(BearOrder.class, "order_array");
					// A missing order_array is treated as an empty page, so a first load then
					// shows the empty view.
					if (list == null) {
						list = new ArrayList<BearOrder>();
					}
					listSize = list.size();
				}
			}

			public void doInUI(Request request, Response response) {
				// This local shadows the status field: here it is the response code, while
				// getParams below still reads the filter field.
				int status = response.getSuccess();
				if (status >= Constants.STATUS_SUCCESS) {
					if (direction == 0) {
						// The adapter takes the new list object instead of copying into its old
						// one, so later appends go into this list.
						mAdapter.list = list;
						if (listSize == 0) {
							showEmpty();
						} else {
							hideLoading();
						}
						mListView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					} else {
						// Rows from the next page are appended after the rows already shown.
						mAdapter.list.addAll(list);
					}
					// Ten rows is taken as a full page: a page of 10 keeps load-more active, a
					// page of 7 or a no-data code ends paging.
					if (status == Constants.STATUS_NO_DATA || listSize < 10) {
						mListView.doneNoData();
					} else {
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// On failure the server message is shown; a first-page load stops the pull
					// header, while a load-more marks the footer as failed.
					AppUtils.showMsgCenter(BearOrderListActivity.this, response.getMsg());
					if (direction == 0) {
						mPullFrame.refreshComplete();
					} else {
						mListView.doneError();
					}
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("token", loginUser.tk);
				if (status > 0) {
					params.put("status", status);
				}
				// First-page requests send neither direction nor order_id, so lastOrderId is
				// ignored; passing "0" instead of "" makes no difference there.
				if (direction != 0) {
					params.put("direction", direction);
					params.put("order_id", lastOrderId);
				}
				return params;
			}
		});
	}

	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}

	/**
	 * The retry tap shows the loading view and reloads the first page from the network only.
	 */
	public void showError() {
		super.showError(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "0", CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	/**
	 * Shown by getOrders when a first page comes back with no rows; its tap retries the same way
	 * as the error view.
	 */
	public void showEmpty() {
		super.showEmpty(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "0", CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	/**
	 * Binds each BearOrder row and runs the row actions; it changes its own list after cancel or
	 * delete so the screen updates without a refetch.
	 */
	class OrderManageAdapter extends SimpleBaseAdapter<BearOrder> {
		private Order payOrder;
		private Dialog progressDialog;
		/**
		 * Read once when the adapter is built; its token is sent with every cancel and delete
		 * request.
		 */
		private User loginUser = SharePrefUtil.getInstance().getLoginUser();

		public OrderManageAdapter(Activity context, List<BearOrder> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final BearOrder order = list.get(position);
			final ViewHolder holder;
			// New rows inflate the layout and cache their child views in a ViewHolder tag;
			// recycled rows reuse them.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_bear_order, null);
				holder = new ViewHolder();
				holder.itemView = convertView.findViewById(R.id.item_layout);
				holder.activeImage = (ImageView) convertView.findViewById(R.id.active_image);
				holder.priceText = (TextView) convertView.findViewById(R.id.order_price_text);
				holder.activeTitleText = (TextView) convertView.findViewById(R.id.active_title_text);
				holder.statusText = (TextView) convertView.findViewById(R.id.order_status_text);
				holder.orderNoText = (TextView) convertView.findViewById(R.id.order_no_text);
				holder.payButton = (TextView) convertView.findViewById(R.id.pay_button);
				holder.refundButton = (TextView) convertView.findViewById(R.id.refund_button);
				holder.enrollButton = (TextView) convertView.findViewById(R.id.enroll_button);
				holder.cancelButton = (TextView) convertView.findViewById(R.id.cancel_button);
				holder.delButton = (ImageButton) convertView.findViewById(R.id.del_button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.priceText.setText("-" + order.price);
			// Each case sets all five buttons because convertView is recycled. Statuses with no
			// case of their own, such as 2, 4 or 5, hide every button in the default case.
			switch (order.status) {

				case 1:
					holder.payButton.setVisibility(View.VISIBLE);
					holder.cancelButton.setVisibility(View.VISIBLE);
					holder.enrollButton.setVisibility(View.GONE);
					holder.refundButton.setVisibility(View.GONE);
					holder.delButton.setVisibility(View.GONE);
					holder.statusText.setText("待支付");
					break;
				case 3:
					holder.payButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.refundButton.setVisibility(View.VISIBLE);
					holder.enrollButton.setVisibility(View.GONE);
					holder.delButton.setVisibility(View.GONE);
					holder.statusText.setText("支付完成");
					break;
				case 6:
				case 9:
				case 7:
					holder.payButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.enrollButton.setVisibility(View.GONE);
					holder.delButton.setVisibility(View.GONE);
					holder.refundButton.setVisibility(View.GONE);
					holder.statusText.setText("退款中");
					break;
				case 8:
					holder.payButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.enrollButton.setVisibility(View.GONE);
					holder.refundButton.setVisibility(View.GONE);
					holder.delButton.setVisibility(View.VISIBLE);
					holder.statusText.setText("已退款");
					break;
				case 10:
					holder.payButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.refundButton.setVisibility(View.GONE);
					holder.enrollButton.setVisibility(View.GONE);
					holder.delButton.setVisibility(View.VISIBLE);
					holder.statusText.setText("已取消");
					break;
				case 11:
					holder.payButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.refundButton.setVisibility(View.GONE);
					holder.enrollButton.setVisibility(View.VISIBLE);
					holder.delButton.setVisibility(View.VISIBLE);
					holder.statusText.setText("已完结");
					break;
				case 12:
					holder.payButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.enrollButton.setVisibility(View.GONE);
					holder.delButton.setVisibility(View.GONE);
					holder.refundButton.setVisibility(View.GONE);
					holder.statusText.setText("支付完成");
					break;
				default:
					holder.payButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.enrollButton.setVisibility(View.GONE);
					holder.delButton.setVisibility(View.GONE);
					holder.refundButton.setVisibility(View.GONE);
					holder.statusText.setText(order.status == 2 ? "待支付" : order.status == 4 ? "待评价" : order.status == 5 ? "已评价" : "");
					break;
			}

			// Loads the activity picture, with lordara_item_bg as the placeholder.
			ImageCacheUtil.bindImage(mActivity, holder.activeImage, order.activity_pic_url, "auto", R.drawable.lordara_item_bg);
			holder.activeTitleText.setText(order.activity_name);
			holder.orderNoText.setText("订单号:" + order.id);
			holder.priceText.setText("￥" + order.price);
			// Listeners are set again on each bind so they capture this row's order and position,
			// not those of the row the view last showed.
			holder.payButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, BearPayActivity.class);
					intent.putExtra("ori", order.id);
					intent.putExtra("price", order.price);
					intent.putExtra("position", position);
					// The pay screen is started from the activity, so its result reaches
					// onActivityResult with CODE_ORDER_REFRESH.
					mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
				}
			});
			holder.enrollButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
					intent.putExtra("url", "http://www.lessons.example/app/webinapp/bearLessonList.html");
					mActivity.startActivity(intent);
				}
			});
			holder.cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showCancelDialog(order);
				}
			});

			holder.refundButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, BearOrderRefundActivity.class);
					intent.putExtra("order", order);
					intent.putExtra("position", position);
					startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
				}
			});

			holder.delButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDelDialog(order);
				}
			});
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BearOrderListActivity.this, BearOrderInfoActivity.class);
					intent.putExtra("ori", order.id);
					intent.putExtra("position", position);
					startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
				}
			});
			return convertView;
		}

		/**
		 * Id of the last loaded order, used as the load-more cursor; an empty list gives "".
		 */
		public String getLastId() {
			int size = list.size();
			return size > 0 ? list.get(size - 1).id : "";
		}

		/**
		 * Cached child views of one row, stored as the row view's tag.
		 */
		final class ViewHolder {
			View itemView;
			ImageView activeImage;
			TextView statusText;
			TextView orderNoText;
			TextView activeTitleText;
			TextView priceText;
			TextView payButton;
			TextView refundButton;
			TextView enrollButton;
			TextView cancelButton;
			ImageButton delButton;
		}

		/**
		 * Only the positive button acts, sending operation type 3 for deletion.
		 */
		protected void showDelDialog(final BearOrder order) {
			DialogImpl.getInstance().showDialog(mActivity, null, "确定删除订单", new DialogCallBack() {
				public void onClick(int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							operateOrder(order, 3);
							break;
					}
				}
			});
		}

		/**
		 * Only the positive button acts, sending operation type 1 for cancellation.
		 */
		protected void showCancelDialog(final BearOrder order) {
			DialogImpl.getInstance().showDialog(mActivity, null, "确定取消订单", new DialogCallBack() {
				public void onClick(int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							operateOrder(order, 1);
							break;
					}
				}
			});
		}

		/**
		 * Posts the operation for one order; on success the order is removed from the adapter's
		 * list and the rows redrawn, otherwise the server message is shown.
		 */
		private void operateOrder(final BearOrder order, final int type) {
			new HttpHelper(mActivity).post(Request.getRequset("/bearcamp/operate_order"), "请稍等...",
					new AbstractHttpListener() {
						public void doInUI(Request request, Response response) {
							int status = response.getSuccess();
							// Success here needs an exact match with STATUS_SUCCESS, whereas
							// getOrders accepts any code at or above it.
							if (status == Constants.STATUS_SUCCESS) {
								if (type == 3) {
									list.remove(order);
								} else if (type == 1) {
									// The cancelled order's status becomes 10 and it then leaves
									// the list.
									order.status = 10;
									list.remove(order);
								}
								notifyDataSetChanged();
							} else {
								AppUtils.showMsgCenter(mActivity, response.getMsg());
							}
						}

						public TreeMap<String, Object> getParams(Request request) {
							TreeMap<String, Object> params = new TreeMap<String, Object>();
							params.put("token", loginUser.tk);
							params.put("order_id", order.id);
							params.put("type", type);
							return params;
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only for RESULT_OK with a result extra of 1; it then fetches the first page from
		// the network and posts a RedIconNew event carrying 5.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case Constants.CODE_ORDER_REFRESH:
					if (data.getIntExtra("result", 0) == 1) {
						getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
						EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
					}
					break;
			}
		}
	}
}
