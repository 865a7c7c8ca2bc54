/*
 * Lists the activities a user enrolled in, with pull-to-refresh and load-more paging. Every fetch
 * goes through getActivities, which posts to /activity/listUserEnroll. Mode d=0 replaces the list
 * (first load, refresh, retry from the empty or error view), and d=1 appends the page after the
 * adapter's last id. The listener parses the response in doInBackground into its own fields, and
 * doInUI then reads them to update the adapter, the list footer and the loading, empty or error
 * views.
 */
package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.view.View;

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

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ActiveUserListActivity extends BaseBackTextActivity {
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private ActiveAdapter mAdapter;
	private int ui;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		// Defaults to 0 when the extra is absent, and then no ui parameter is sent.
		ui = getIntent().getIntExtra("ui", 0);
		initView();
		showLoading();
		// The first load passes POLICY_ON_NET_ERROR, refresh and retries pass POLICY_NET_ONLY, and
		// paging passes POLICY_NOCACHE.
		getActivities(0,0,CachePolicy.POLICY_ON_NET_ERROR);
	}
	
	private void initView() {
		initBackView();
		titleText.setText("报名的活动");
		rightButton.setVisibility(View.GONE);
		
		mPullFrame = (PullMoreListFrame)findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Re-enables load-more, so a list whose footer was set to no-data can page again
				// after a refresh.
				mListView.setDoMoreEnable(true);
				getActivities(0,0,CachePolicy.POLICY_NET_ONLY);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				// The adapter's last id is the paging cursor and is sent as aci.
				getActivities(1,mAdapter.getLastId(),CachePolicy.POLICY_NOCACHE);
			}
		});
		StatusView statusView = (StatusView)mListView.getMoreView();
		statusView.setStatusStrings("网络错误","没有更多活动","正在加载...");
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mAdapter = new ActiveAdapter(this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
	}
	/**
	 * d selects replace (0) or append (non-zero), and aci is only put into the request when d is
	 * non-zero.
	 */
	private void getActivities(final int d,final int aci,CachePolicy cachePolicy) {
		new HttpHelper(this).post(Request.getRequset("/activity/listUserEnroll"), cachePolicy, new AbstractHttpListener() {
			// These carry the parse result from the background callback to the UI callback, and
			// they stay unset when the status is below success.
			int listSize;
			List<Active> list;
			@Override
			public void doInBackground(Request request, Response response) {
				super.doInBackground(request, response);
				if (response.getSuccess()>=Constants.STATUS_SUCCESS) {
					list = response.listFrom(Active.class,"aca");
					listSize = list.size();
				}
			}
			@Override
			public void doInUI(Request request, Response response) {
				dismissProgressDialog();
				int status = response.getSuccess();
				if (status>=Constants.STATUS_SUCCESS) {
					// A first page replaces the adapter's list reference, and a later page is
					// appended to it. The footer shows "more" only if the status is not
					// STATUS_NO_DATA and the page was non-empty, so a successful page with 0 items
					// ends paging.
					if (d==0) {
						mAdapter.list = list;
						if(mAdapter.list.size()==0)showEmpty();
						else hideLoading();
						mListView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					}
					else mAdapter.list.addAll(list);
					// status 2 means the server has no more data
					if (status!=Constants.STATUS_NO_DATA&&listSize!=0) mListView.doneMore();
					else mListView.doneNoData();
					mAdapter.notifyDataSetChanged();
				} else {
					// On a failed first page the error view appears only if nothing is listed yet,
					// so earlier content stays visible. A failed later page only marks the footer
					// as an error.
					AppUtils.showMsgCenter(ActiveUserListActivity.this, response.getMsg());
					if (d==0) {
						mPullFrame.refreshComplete();
						if(mAdapter.list.size()==0)showError();
					} else mListView.doneError();
				}
			}
			
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				// The token comes from loginUser, which the base class provides.
				params.put("tk", loginUser.tk);
				params.put("d", d);
				if (d!=0) params.put("aci", aci);
				if (ui!=0) {
					params.put("ui", ui);
				}
				return params;
			}
		});
	}
	
	@Override
	protected View getLoadingTargetView() {
		// The loading, empty and error views are shown in place of the pull frame.
		return mPullFrame;
	}
	public void showError() {
		super.showError(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				// Retry shows loading again and refetches the first page from the network only.
				getActivities(0,0,CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0,0,CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
}
