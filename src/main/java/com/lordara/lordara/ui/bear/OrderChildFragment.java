/*
 * Shows one list of orders, filtered by the status integer from the fragment arguments, in a
 * pull-to-refresh list that loads more pages on scroll. getOrders posts to the order list
 * endpoint: direction 0 replaces the adapter's list (first load, pull refresh, retry, a returned
 * activity result), while direction 1 appends the next page keyed by the last shown order id. The
 * inner adapter binds each order to a row whose buttons depend on its status, starts activities
 * for pay, refund and details, and asks for confirmation before operateOrder cancels or deletes.
 * Countdowns made by rows are tracked in countDownList and cleared in onDestroy.
 */
package com.lordara.lordara.ui.bear;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.lordara.lordara.helper.OrderCountDown;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.BearOrder;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class OrderChildFragment extends BaseFragment {
	protected ImageButton leftButton;
	protected CheckedTextView rightButton;
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private OrderManageAdapter mAdapter;
	/**
	 * Status filter read in onCreate; 0 sends no filter, because getParams only adds it when it is
	 * positive.
	 */
	private int status;
	/**
	 * Holds every OrderCountDown a row holder creates, so onDestroy can clear those still attached
	 * to recycled rows.
	 */
	private List<OrderCountDown> countDownList = new ArrayList<OrderCountDown>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// OrderTabActivity's pager adapter sets "status" for each page; if the key were absent,
		// Bundle.getInt would give 0, the unfiltered list.
		status=getArguments().getInt("status");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pull_list, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		showLoading();
		// The first load may fall back to cached data on a network error; later reloads pass
		// POLICY_NOCACHE or POLICY_NET_ONLY.
		getOrders(0, "", CachePolicy.POLICY_ON_NET_ERROR);
	}

	/**
	 * Must run before any getOrders call, since the request callbacks use mAdapter, mListView and
	 * mPullFrame.
	 */
	private void initView() {
		mPullFrame = (PullMoreListFrame) mainView.findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull refresh starts paging over from the first page, so load-more is switched
				// back on before the request.
				mListView.setDoMoreEnable(true);
				getOrders(0, "", CachePolicy.POLICY_NOCACHE);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}

		});
		mListView.setOnMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Requests the page after the last order shown; getLastId gives "" when the list
				// is empty.
				getOrders(
						1, mAdapter.getLastId(),
						CachePolicy.POLICY_NOCACHE);
			}
		});
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		// Starts empty; a direction 0 response swaps in a new list object.
		mAdapter = new OrderManageAdapter(mActivity, new ArrayList<BearOrder>());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * direction 0 reloads the first page and replaces the list; any other value (1 here) asks for
	 * orders after orderId and appends them. orderId is only sent when direction is not 0, so the
	 * "" or "0" passed for reloads has no effect.
	 */
	private void getOrders(final int direction, final String orderId,
			CachePolicy cachePolicy) {
		new HttpHelper(mActivity).post(Request.getRequset("/bearcamp/orderlist"),
				cachePolicy, new AbstractHttpListener() {
					// Shared by the two callbacks: doInBackground stores the parsed page here and
					// doInUI reads it; both stay unset when the response failed.
					int listSize;
					List<BearOrder> list;

					@Override
					public void doInBackground(Request request, Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							list = response.listFrom(BearOrder.class,
									"order_array");
							// A missing order_array is treated as an empty page so the size check
							// and addAll still work.
							if (list == null) {
								list = new ArrayList<BearOrder>();
							}
							listSize = list.size();
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
							if (direction == 0) {
								// The whole list is swapped, so rows from before the refresh
								// disappear.
								mAdapter.list = list;
								// Example: a first page with 0 orders shows the empty view with
								// its retry click; any other size just removes the loading
								// overlay.
								if(listSize==0){
									showEmpty();
								}else{
									hideLoading();
								}
								mListView.setDoMoreEnable(true);
								mPullFrame.refreshComplete();
							} else {
								// An appended page adds rows after the current ones; the loading
								// overlay and refresh header are left alone.
								mAdapter.list.addAll(list);
							}
							// 我们设置每页最多加载10个数据，因此如果结果不足10
							// 个则认为没有更多数据，更改尾部状态为No More
							if (status == Constants.STATUS_NO_DATA || listSize < 10) {
								mListView.doneNoData();
							} else {// 否则我们认为还有第二页等数据
								mListView.doneMore();
							}
							mAdapter.notifyDataSetChanged();
						} else {
							AppUtils.showMsgCenter(mActivity, response.getMsg());
							// A failed reload shows the error view only when no rows are shown
							// yet; older rows otherwise stay with just the toast. A failed
							// load-more marks the footer as errored instead.
							if(direction==0){
								mPullFrame.refreshComplete();
								if (mAdapter.getCount() == 0) {
									showError();
								}
							}else{
								mListView.doneError();
							}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("token", loginUser.tk);
						// The all-orders page has status 0, so it omits the filter and gets every
						// status.
						if(OrderChildFragment.this.status>0){
							params.put("status", OrderChildFragment.this.status);
						}
						if (direction != 0) {
							params.put("direction", direction);
							params.put("order_id", orderId);
						}
						return params;
					}
				});
	}

	@Override
	protected View getLoadingTargetView() {
		// Loading, empty and error views are laid over the pull frame.
		return mPullFrame;
	}

	/**
	 * Retry from the error view reloads the first page from the network only.
	 */
	public void showError() {
		super.showError(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "0",
						CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	/**
	 * Same retry as showError, offered when the first page came back empty.
	 */
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "0",
						CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	/**
	 * Only RESULT_OK with CODE_ORDER_REFRESH and an extra "result" equal to 1 reloads the first
	 * page from the network and posts a RedIconNew event; any other result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case Constants.CODE_ORDER_REFRESH:
			if(data.getIntExtra("result", 0)==1){
				getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
				EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Every countdown a row holder still holds is listed here, so all of them are cleared when
		// the fragment goes away.
		for (OrderCountDown hanlder : countDownList) {
			hanlder.clear();
		}
		countDownList.clear();
	}

	/**
	 * Binds BearOrder rows; list is the base adapter's field, which getOrders replaces or extends
	 * and operateOrder shrinks.
	 */
	class OrderManageAdapter extends SimpleBaseAdapter<BearOrder> {

		private Dialog progressDialog;
		private Order payOrder;
		/**
		 * Read once when the adapter is built; its token goes into every operate_order request.
		 */
		private User loginUser = SharePrefUtil.getInstance().getLoginUser();

		public OrderManageAdapter(Activity context, List<BearOrder> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			final BearOrder order = list.get(position);
			// Holder pattern: views are looked up once per inflated row and reused for recycled
			// rows through the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_bear_order, null);
				holder = new ViewHolder();
				holder.itemView = convertView.findViewById(R.id.item_layout);
				holder.activeImage = (ImageView) convertView
						.findViewById(R.id.active_image);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.order_price_text);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.time_text);
				holder.activeTitleText = (TextView) convertView
						.findViewById(R.id.active_title_text);
				holder.statusText = (TextView) convertView
						.findViewById(R.id.order_status_text);
				holder.orderNoText = (TextView) convertView
						.findViewById(R.id.order_no_text);
				holder.payButton = (TextView) convertView
						.findViewById(R.id.pay_button);
				holder.refundButton = (TextView) convertView
						.findViewById(R.id.refund_button);
				holder.enrollButton = (TextView) convertView
						.findViewById(R.id.enroll_button);
				holder.cancelButton = (TextView) convertView
						.findViewById(R.id.cancel_button);
				holder.delButton = (ImageButton) convertView
						.findViewById(R.id.del_button);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.priceText.setText("-"+order.price);
			// A recycled row that showed a status 1 order still has its countdown; if the new
			// order is not status 1, the countdown is stopped, dropped from countDownList and its
			// text cleared so it stops writing into this row.
			if (order.status != 1 && holder.countDown != null) {
				holder.countDown.clear();
				countDownList.remove(holder.countDown);
				holder.countDown = null;
				holder.timeText.setText("");
			}
			// Every case sets all five buttons, because a recycled row still shows the previous
			// order's buttons. A status not listed here hides every button in the default case.
			switch (order.status) {
			case 1:
				holder.payButton.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.enrollButton.setVisibility(View.GONE);
				holder.refundButton.setVisibility(View.GONE);
				holder.delButton.setVisibility(View.GONE);
				holder.statusText.setText("待支付");
				// One countdown per row holder, made when that row shows status 1 and reused
				// while the recycled row keeps showing status 1.
				if (holder.countDown == null) {
					holder.countDown = new OrderCountDown(holder.timeText, order.status);
					countDownList.add(holder.countDown);
				}
				// The deadline is create_time in seconds turned into milliseconds plus two hours:
				// create_time 1000 gives 1,000,000 + 7,200,000 = 8,200,000 ms.
				holder.countDown.cDown(new Date((long) (order.create_time*1000 + 2 * 60 * 60 * 1000)));
				break;
			case 6:
			case 7:
			case 9:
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
			case 11:
				holder.payButton.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.GONE);
				holder.refundButton.setVisibility(View.GONE);
				holder.enrollButton.setVisibility(View.VISIBLE);
				holder.delButton.setVisibility(View.VISIBLE);
				holder.statusText.setText("已完结");
				break;
			case 10:
				holder.payButton.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.GONE);
				holder.enrollButton.setVisibility(View.GONE);
				holder.delButton.setVisibility(View.VISIBLE);
				holder.refundButton.setVisibility(View.GONE);
				holder.statusText.setText("已取消");
				break;
			case 3:
				holder.payButton.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.GONE);
				holder.refundButton.setVisibility(View.VISIBLE);
				holder.enrollButton.setVisibility(View.GONE);
				holder.delButton.setVisibility(View.GONE);
				holder.statusText.setText("支付完成");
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
				// Statuses 2, 4 and 5 get a label but no buttons; any other unlisted status gets
				// an empty label.
				holder.statusText.setText(order.status == 2 ? "待支付" : order.status == 4 ? "待评价" : order.status == 5 ? "已评价" : "");
				break;
			}
			// Image, title, order number and price are set after the switch for every status.
			ImageCacheUtil.bindImage(mActivity, holder.activeImage, order.activity_pic_url, "auto",
					R.drawable.lordara_item_bg);
			holder.activeTitleText.setText(order.activity_name);
			holder.orderNoText.setText("订单号:" + order.id);
			holder.priceText.setText("￥" + order.price);
			// Listeners are replaced on each bind, so a recycled row's buttons act on its current
			// order and position.
			holder.payButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mActivity,BearPayActivity.class);
					intent.putExtra("ori", order.id);
					intent.putExtra("price", order.price);
					intent.putExtra("position", position);
					// Started from the activity, so the result reaches the host activity's
					// onActivityResult; OrderTabActivity forwards it to the fragment of the page
					// shown.
					mActivity.startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
				}
			});

			holder.enrollButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, BearX5WebViewActivity.class);
					intent.putExtra("url",
							"http://www.camp-app.example/app/webinapp/bearLessonList.html");
					mActivity.startActivity(intent);
				}
			});
			holder.cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCancelDialog(order);
				}
			});
			holder.refundButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mActivity, BearOrderRefundActivity.class);
					intent.putExtra("order", order);
					intent.putExtra("position", position);
					// Started through the fragment, so the refund result comes back to this
					// fragment's onActivityResult.
					startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
				}
			});
			holder.delButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDelDialog(order);
				}
			});
			holder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mActivity,BearOrderInfoActivity.class);
					intent.putExtra("ori", order.id);
					intent.putExtra("position", position);
					startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
				}
			});
			return convertView;
		}

		/**
		 * Id of the last loaded order, the paging key for load-more; "" when nothing is loaded.
		 */
		public String getLastId() {
			int size = list.size();
			if (size > 0) {
				BearOrder order = list.get(size - 1);
				return order.id;
			}
			return "";
		}

		/**
		 * operateOrder runs with type 3 only when the dialog reports the positive button; any
		 * other button does nothing.
		 */
		protected void showDelDialog(final BearOrder order) {
			String msg = "确定删除订单";
			DialogCallBack callback = new DialogCallBack() {
				@Override
				public void onClick(int what) {
					switch (what) {
					case DialogInterface.BUTTON_POSITIVE:
						operateOrder(order,3);
						break;
					}
				}
			};
			DialogImpl.getInstance().showDialog(mActivity, null,
					msg, callback);
		}
		
		/**
		 * Same flow as showDelDialog, but with type 1.
		 */
		protected void showCancelDialog(final BearOrder order) {
			String msg = "确定取消订单";
			DialogCallBack callback = new DialogCallBack() {
				@Override
				public void onClick(int what) {
					switch (what) {
					case DialogInterface.BUTTON_POSITIVE:
						operateOrder(order,1);
						break;
					}
				}
			};
			DialogImpl.getInstance().showDialog(mActivity, null,
					msg, callback);
		}

		// type 3 deletes the order, type 1 cancels it
		private void operateOrder(final BearOrder order,final int type) {
			new HttpHelper(mActivity).post(Request.getRequset("/bearcamp/operate_order"),
					"请稍等...", new AbstractHttpListener() {
						@Override
						public void doInUI(Request request, Response response) {
							int status = response.getSuccess();
							// Only exactly STATUS_SUCCESS counts here, while getOrders accepts any
							// value at or above it.
							if (status == Constants.STATUS_SUCCESS) {
								if(type==3){
									list.remove(order);
								}else if(type==1){
									// Both types drop the row from the list; a cancel also sets
									// status 10 on the order object first.
									order.status=10;
									list.remove(order);
								}
								notifyDataSetChanged();
							} else {
								AppUtils.showMsgCenter(mActivity, response.getMsg());
							}
						}
						
						@Override
						public TreeMap<String, Object> getParams(Request request) {
							TreeMap<String, Object> params = new TreeMap<String, Object>();
							// This is the adapter's own loginUser field, read when the adapter was
							// built.
							params.put("token", loginUser.tk);
							params.put("order_id", order.id);
							params.put("type", type);
							return params;
						}
					});
		}

		/**
		 * Per-row view cache kept as the row's tag; countDown lives with the holder and is also
		 * listed in countDownList.
		 */
		final class ViewHolder {
			View itemView;
			ImageView activeImage;
			TextView activeTitleText;
			TextView statusText;
			TextView orderNoText;
			TextView priceText;
			TextView timeText;
			TextView payButton;
			TextView refundButton;
			TextView enrollButton;
			TextView cancelButton;
			ImageButton delButton;
			OrderCountDown countDown;
		}
	}

}
