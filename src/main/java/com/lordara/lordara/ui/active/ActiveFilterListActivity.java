/*
 * Lists the activities returned by the /activity/search endpoint for filter values taken from the
 * launching Intent, one page at a time. onCreate reads the extras, builds the list and its
 * adapter, shows the loading state and requests the first page. The load-more listener then
 * requests each further page, passing the adapter's current count as pgi. getActives posts the
 * request and parses the "aca" list in doInBackground into fields of its listener. doInUI then
 * replaces or appends the adapter data and updates the refresh, empty, error and footer states.
 * Tapping a row opens ActiveInfoActivity with that Active.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.ui.adapter.ActiveAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;
import com.lordara.lordara.view.list.StatusView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ActiveFilterListActivity extends BaseBackTextActivity {

	private LoadMoreListView mListView;
	private ActiveAdapter  mAdapter;
	private HttpHelper mHttpHelper;
	private PullMoreListFrame mPullFrame;

	private String actad;
	private String actg;
	private long acst;

	private int pgi;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);

		mHttpHelper = new HttpHelper(this);

		actad = getIntent().getStringExtra("actad");
		actg = getIntent().getStringExtra("actg");
		// Defaults to 0 when the extra is missing, and getParams then leaves acst out of the
		// request.
		acst = getIntent().getLongExtra("acst", 0);
		
		initView();
		initListener();

		showLoading();
		// pgi 0 marks a first page, so doInUI replaces the list and settles the loading view.
		getActives(0, CachePolicy.POLICY_NET_ONLY);
	}

	private void initView() {
		initBackView();
		titleText.setText("筛选活动列表");
		rightButton.setVisibility(View.GONE);


		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Load-more is turned back on before the list reloads from offset 0.
				mListView.setDoMoreEnable(true);
				getActives(0, CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Returning false means a pull gesture never starts a refresh, so pulling does not
				// reach onRefreshBegin.
				return false;
			}
		});
		
		mListView.setOnMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// The offset is the number of rows already in the adapter; after two pages of 10
				// it is 20, so the next request starts at row 20.
				getActives(mAdapter.getCount(), CachePolicy.POLICY_NOCACHE);
			}
		});

		((StatusView) mListView.getMoreView()).setStatusStrings("网络错误", "没有更多活动",
				"正在加载...");
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		// Starting with an empty list lets getCount return 0 before the first response arrives.
		mAdapter = new ActiveAdapter(this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
	}

	private void initListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				Active active = (Active) parent.getItemAtPosition(position);
				Intent intent = new Intent(ActiveFilterListActivity.this,ActiveInfoActivity.class);
				// The Active goes to the next screen as an Intent extra, so Active has to be a
				// Serializable or Parcelable type.
				intent.putExtra("active", active);
				startActivity(intent);
			}
		});
	}

	private void getActives(final int pgi, CachePolicy cachePolicy) {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/activity/search"), cachePolicy,
				new AbstractHttpListener() {
					// Both are set on the background thread and read later in doInUI; they stay 0
					// and null when the response is not a success, and doInUI reads them only on
					// success.
					int listSize = 0;
					List<Active> pageList;
					@Override
					public void doInBackground(Request request, Response response) {
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							List<Active> list = response.listFrom(Active.class, "aca");
							listSize = list.size();
							pageList = list;
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						if (status == Constants.STATUS_SUCCESS) {
							// pgi 0 replaces the adapter's list and any other value appends to it.
							// This runs on the UI thread, before the list view is notified.
							if (pgi == 0) {
								mAdapter.list = pageList;
							} else {
								mAdapter.list.addAll(pageList);
							}
							// Only a first-page response clears the loading view or shows the
							// empty view, and ends the refresh animation; appended pages leave
							// these states alone.
							if (pgi == 0) {
								if (mAdapter.getCount() == 0) {
									showEmpty(null);
								} else {
									hideLoading();
								}
								mListView.setDoMoreEnable(true);
								mPullFrame.refreshComplete();
							}
							// A page with no rows marks the end of the list, and any other row
							// count lets the footer offer more.
							if(status == Constants.STATUS_NO_DATA || listSize == 0){
								mListView.doneNoData();
							}else {
								mListView.doneMore();
							}
						
							
							// Notifying comes last, after the list reference and footer state are
							// set, so the view redraws from the final data.
							mAdapter.notifyDataSetChanged();
						}else{
							// On failure a first page keeps any rows already shown and shows the
							// error view only when there are none, while a later page only
							// switches the footer to its error state.
							AppUtils.showMsgCenter(ActiveFilterListActivity.this, response.getMsg());
							if (pgi == 0) {
								mPullFrame.refreshComplete();
								if (mAdapter.getCount() == 0) {
									showError(null);
								}
							} else {
								mListView.doneError();
							}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						// A TreeMap keeps the parameters sorted by key; tk is always sent, and the
						// three filters are added only when they are set.
						TreeMap<String, Object> params = new TreeMap<>();
						params.put("tk", loginUser.tk);
						if(acst > 0){
							params.put("acst", acst);
						}
						if(!TextUtils.isEmpty(actad)){
							params.put("actad", actad);
						}
						if(!TextUtils.isEmpty(actg)){
							params.put("actg", actg);
						}
						// This pgi is the method argument, which shadows the field of the same
						// name.
						params.put("pgi", pgi);
						params.put("pgs", Constants.PAGE_SIZE);
						return params;
					}
				});
	}

	@Override
	protected View getLoadingTargetView() {
		// Gives the pull frame to the base class as the view its loading, empty and error states
		// apply to.
		return mPullFrame;
	}

}
