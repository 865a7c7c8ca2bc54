/*
 * Shows the wallet screen: a list header with the balance and recharge and withdraw buttons, above
 * a pull-to-refresh, load-more list of orders. onCreate registers with EventBus and builds the
 * views. It then posts a runnable that wires the buttons and sends the balance request and the
 * first order-page request. getOrders either replaces the adapter's list (direction 0) or appends
 * a page fetched after the adapter's last id. WalletEvent messages change the locally stored
 * balance and reload the first page; the subscription ends in onDestroy.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.adapter.WalletAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class WalletActivity extends BaseBackTextActivity {

	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	/**
	 * The adapter's list field is written directly by getOrders, which either swaps in a new list
	 * or appends to it.
	 */
	private WalletAdapter mAdapter;

	/**
	 * Shows a placeholder until getBalance answers; after that, wallet events rewrite it from
	 * loginUser.pb.
	 */
	private TextView moneyText;

	private TextView rechargeButton;

	private TextView withdrawButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any request starts, and unregistered in onDestroy so the bus does not
		// keep a destroyed activity.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_pull_list);
		initView();
		showLoading();
		// Posting to the main looper runs the listener wiring and the first requests after
		// onCreate has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				initListener();
				getBalance(); 
				// The first load uses POLICY_ON_NET_ERROR, while refresh, load-more and event
				// reloads pass POLICY_NOCACHE or POLICY_NET_ONLY.
				getOrders(0, "", CachePolicy.POLICY_ON_NET_ERROR);
				hideLoading();
			}
		});
	}

	private void initView() {
		initBackView();
		titleText.setText("钱包");
		rightButton.setVisibility(View.GONE);
		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
        mListView.setRefreshFrame(mPullFrame);
		// checkCanDoRefresh answers false in every case, so the frame's own pull check is refused;
		// onRefreshBegin re-enables load-more and reloads page one without cache.
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mListView.setDoMoreEnable(true);
				getOrders(0, "", CachePolicy.POLICY_NOCACHE);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return false;
			}
		});
		// Direction 1 with the adapter's last id asks for the orders after that id, because
		// getParams adds "ori" only when the direction is non-zero.
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				getOrders(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
		// 设置listview
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		View headerView = View.inflate(this, R.layout.wallet_header, null);
		moneyText = (TextView) headerView.findViewById(R.id.money_text);
		moneyText.setText("获取中..");
		rechargeButton = (TextView) headerView
				.findViewById(R.id.recharge_button);
		withdrawButton = (TextView) headerView
				.findViewById(R.id.withdraw_button);
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView once an adapter is set.
		mListView.addHeaderView(headerView);
		mAdapter = new WalletAdapter(this, new ArrayList<Order>());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * A single listener dispatches on the view id to open either the recharge screen or the
	 * withdraw screen.
	 */
	private void initListener() {
		View.OnClickListener myClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				switch (v.getId()) {
				case R.id.recharge_button:
					intent = new Intent(WalletActivity.this, RechargeActivity.class);
					startActivity(intent);
					break;
				case R.id.withdraw_button:
					intent = new Intent(WalletActivity.this, WithdrawActivity.class);
					startActivity(intent);
					break;
				}
			}
		};
		rechargeButton.setOnClickListener(myClickListener);
		withdrawButton.setOnClickListener(myClickListener);
	}

	/**
	 * 获取订单列表
	 * 
	 * @param df
	 *            方向
	 * @param id
	 *            最后一个id
	 * @param cachePolicy
	 */
	private void getOrders(final int df, final String id,
			CachePolicy cachePolicy) {
		HttpHelper helper = new HttpHelper(this);
		helper.post(Request.getRequset("/order/list"), cachePolicy,
				new AbstractHttpListener() {
					// The list and its size are filled in doInBackground and read in doInUI, so
					// both callbacks share them through this listener instance.
					List<Order> list;
					int listSize;

					@Override
					public void doInBackground(Request request, Response response) {
						super.doInBackground(request, response);
						// This uses the same ">= STATUS_SUCCESS" test as doInUI, so list is always
						// set before doInUI reads it on the success path.
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							list = response.listFrom(Order.class, "ora");
							// A null parse result becomes an empty list, so the later size() and
							// addAll calls still work.
							if (list == null) {
								list = new ArrayList<Order>();
							}
							listSize = list.size();
						}
					}
					
					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
							// Page one replaces the list, re-enables load-more and closes the
							// refresh indicator; a later page is appended.
							if (df == 0) {
								mAdapter.list = list;
								mListView.setDoMoreEnable(true);
								mPullFrame.refreshComplete();
							} else {
								mAdapter.list.addAll(list);
							}
							// For example, a successful page with zero orders gives listSize 0 and
							// calls doneNoData, which stops further load-more.
							if (status != Constants.STATUS_NO_DATA && listSize != 0){
						            	mListView.doneMore();
							} else {
					            		mListView.doneNoData();
							}
							mAdapter.notifyDataSetChanged();
						} else {
							AppUtils.showMsgCenter(WalletActivity.this,
									response.getMsg());
							// On failure, a first-page request only closes the refresh indicator,
							// while a page request marks the load-more footer as failed.
							if (df == 0) {
								mPullFrame.refreshComplete();
							} else {
								mListView.doneError();
							}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						// For example, df 1 with id "42" sends {d=1, ori="42", tk=...}; df 0 sends
						// only d and tk.
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("d", df);
						if (df != 0) {
							params.put("ori", id);
						}
						return params;
					}
				});
	}

	/**
	 * 获取用户余额
	 */
	private void getBalance() {
		HttpHelper helper = new HttpHelper(this);
		helper.post(Request.getRequset("/user/get_my_balance"),
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						// Only an exact STATUS_SUCCESS counts here, unlike getOrders; the "pb"
						// double is shown as text, so 12.5 appears as "12.5".
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							moneyText.setText(JSONUtil.getDouble(response.jSON(), "pb") + "");
						} else {
							moneyText.setText("余额获取失败");
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						return params;
					}
				});
	}

	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}

	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				// With direction 0 the "0" id is never sent, because getParams includes "ori" only
				// for later pages.
				getOrders(0, "0", CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "0", CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	/**
	 * Type 1 adds the event's price and type 2 subtracts it; other types are ignored. For example,
	 * pb 100 with a type-2 price of 30 leaves 70. The result is saved to preferences and the order
	 * list is reloaded. The balance is not fetched from the server again.
	 */
	public void onEventMainThread(AppBusEvent.WalletEvent event) {
		if (event.type == 1) {
			loginUser.pb += event.price;
			moneyText.setText(loginUser.pb + "");
			SharePrefUtil.getInstance().saveLoginUser(loginUser);
			getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
		} else if (event.type == 2) {
			loginUser.pb -= event.price;
			moneyText.setText(loginUser.pb + "");
			SharePrefUtil.getInstance().saveLoginUser(loginUser);
			getOrders(0, "", CachePolicy.POLICY_NET_ONLY);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
