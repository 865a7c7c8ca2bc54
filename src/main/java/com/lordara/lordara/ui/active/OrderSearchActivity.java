/*
 * Searches the user's orders by keyword through "/order/order_search" and shows them in a
 * load-more list backed by OrderManageAdapter. Typing non-blank text shows a search row labelled
 * with that text. Tapping the row or the keyboard's search action runs doSearch, which stores the
 * trimmed keyword and loads page one. Load-more and the retry buttons call getOrders: page one
 * replaces the list and later pages append to it. Every request uses the stored keyword.
 */
package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.adapter.OrderManageAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class OrderSearchActivity extends BaseBackTextActivity {


	private View searchView;
	private TextView searchButton;
	private EditText searchEdit;
	private LoadMoreListView mListView;
	private OrderManageAdapter mAdapter;
	/**
	 * Set only by doSearch and read when the request parameters are built, so load-more and
	 * retries reuse the last searched keyword even if the field has changed since.
	 */
	private String keyword;//搜索关键词

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activesearch);
		initView();
		initListener();
	}

	private void initView() {
		initBackView();
		titleText.setText("搜索订单");
		rightButton.setVisibility(View.GONE);

		searchButton = (TextView)findViewById(R.id.search_button);
		searchView = findViewById(R.id.search_layout);
		searchEdit = (EditText)findViewById(R.id.search_edit);

		mListView = (LoadMoreListView)findViewById(R.id.list_view);
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Passes the adapter's last id as the ori cursor for the next page.
				getOrders(1, mAdapter.getLastId());
			}
		});

		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mAdapter = new OrderManageAdapter(this, new ArrayList<Order>());
		mListView.setAdapter(mAdapter);
	}

	private void initListener() {
		View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.search_layout:
						doSearch();
						break;
				}
			}
		};

		searchView.setOnClickListener(myClickListener);

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
				}
				// Returning false leaves the event unconsumed after the search runs.
				return false;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
				// Whitespace-only text hides the search row, so no search can start from it; the
				// label shows the untrimmed text.
				if (str.length() > 0) {
					searchView.setVisibility(View.VISIBLE);
					searchButton.setText("搜索: " + s.toString());
				} else {
					searchView.setVisibility(View.GONE);
				}

			}
		});
	}

	private void doSearch() {
		keyword = searchEdit.getText().toString().trim();
		// A blank keyword does nothing: no loading view and no request.
		if (keyword.length() > 0) {
			closeInput();
			showLoading();
			getOrders(0, "");
		}
	}

	/**
	 * For page one ori is "" and is not sent; any other direction adds d and ori, so getOrders(1,
	 * "x") posts tk, d=1, ori=x and keyword.
	 */
	private void getOrders(final int direction, String ori) {
		Request request = Request.getRequset("/order/order_search");
		new HttpHelper(this).post(request, new AbstractHttpListener() {
			List<Order> list;
			int listSize;

			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = response.listFrom(Order.class, "ora");
					if (list == null) {
						list = new ArrayList<>();
					}
					listSize = list.size();
				}
			}

			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if (status >= Constants.STATUS_SUCCESS) {
					if (direction == 0) {
						mAdapter.list = list;
						if (mAdapter.getCount() == 0) {
							showEmpty();
						} else {
							hideLoading();
							// The search row is hidden only once a first page returns rows; an
							// empty result leaves it visible.
							searchView.setVisibility(View.GONE);
						}
						mListView.setDoMoreEnable(true);
					} else {
						mAdapter.list.addAll(list);
					}
					// As with paging elsewhere, the end is reached on STATUS_NO_DATA or on a page
					// with zero orders.
					if (status == Constants.STATUS_NO_DATA || listSize == 0) {
						mListView.doneNoData();
					} else {
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(OrderSearchActivity.this, response.getMsg());
					if (direction == 0) {
						// A failed first-page search keeps earlier results and only hides the
						// loading view; the error view appears only when nothing is listed.
						if (mAdapter.getCount() == 0) {
							showError();
						} else {
							hideLoading();
						}
					} else {
						mListView.doneError();
					}
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				if (direction != 0) {
					params.put("d", direction);
					params.put("ori", ori);
				}
				params.put("keyword", keyword);

				return params;
			}
		});
	}

	@Override
	protected View getLoadingTargetView() {
		return mListView;
	}

	/**
	 * Retry reruns page one with the stored keyword and re-enables load-more.
	 */
	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "");
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOrders(0, "");
			}
		});
	}
}
