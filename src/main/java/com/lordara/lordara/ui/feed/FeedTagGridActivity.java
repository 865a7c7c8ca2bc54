/*
 * Shows the feeds for one label, given by the "lbi" extra, as a three-column grid with
 * pull-to-refresh and load-more paging. Every fetch goes through getFeeds, whose refreshType
 * decides the outcome: 0 replaces the adapter's list and ends the pull animation, and 1 appends a
 * page after the last loaded feed id. The request listener parses the "fsa" list on a worker
 * thread and applies it on the UI thread, switching between the empty, error and loaded states.
 * The error and empty views both retry by reloading the first page from the network.
 */
package com.lordara.lordara.ui.feed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreScollView;
import com.lordara.lordara.view.list.PullMoreGridFrame;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class FeedTagGridActivity extends BaseBackTextActivity {
	FeedTagListAdapter feedAdapter;
	private GridView mGridView;
	private PullMoreGridFrame mPullFrame;
	private LoadMoreScollView loadMoreView;
	private int lbi;
	private String title;
	private HttpHelper mHttpHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0 when the extra is absent and is sent as-is with every request.
		lbi = getIntent().getIntExtra("lbi", 0);
		title = getIntent().getStringExtra("title");
		setContentView(R.layout.activity_pull_grid);
		mHttpHelper = new HttpHelper(this);
		initView();
		showLoading();
		// The first load fetches the first page with no cursor, using a different cache policy
		// from later pull refreshes.
		getFeeds(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
	}

	protected void initView() {
		initBackView();
		titleText.setText("#"+title);
		rightButton.setVisibility(View.GONE);
		mPullFrame = (PullMoreGridFrame) findViewById(R.id.pull_frame);
		loadMoreView = mPullFrame.getGridView();
		mGridView = loadMoreView.getGridView();
		mGridView.setNumColumns(3); // 显示多少列
		// The same media-height value is used for the outer padding and for both spacings, and the
		// adapter's column-width formula assumes this.
		int padding = AppUtils.getMediaHeight();
		mGridView.setPadding(padding, padding, padding, padding); // 设置整个视图的padding值
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); // 设置展示方式
		mGridView.setVerticalSpacing(padding); // 垂直间距
		mGridView.setHorizontalSpacing(padding); // 水平间距
		mGridView.setVerticalScrollBarEnabled(false);
		
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Load-more is turned back on before reloading from the top, so a grid that
				// earlier reached its end can page again.
				loadMoreView.setDoMoreEnable(true);
				getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull refresh can only start when the grid is scrolled to its top.
				return loadMoreView.isTop();
			}
		});

		// 设置更多数据回调
		loadMoreView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The cursor is the id of the last loaded feed. With an empty list, getLastFI
				// returns 0 and getParams then sends no cursor at all.
				getFeeds(1, feedAdapter.getLastFI(), CachePolicy.POLICY_NOCACHE);
			}
		});
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		feedAdapter = new FeedTagListAdapter(this, new ArrayList<Feed>());
		mGridView.setAdapter(feedAdapter);

		rightButton.setOnClickListener(buttonOnClickListener);
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_button:
				
				break;
			default:
				break;
			}
		}
	};


	private void getFeeds(int refreshType, int feedId, CachePolicy cachePolicy) {
		new HttpHelper(this).post(Request.getRequset("/feed/label"), cachePolicy, new AbstractHttpListener() {
			// Per-request state, filled in doInBackground and read in doInUI. Every call builds a
			// new listener, so separate requests never share these fields.
			List<Feed> list;
			int listSize;

			@Override
			public void doInBackground(Request request, Response response) {
				int success = response.getSuccess();
				if (success >= Constants.STATUS_SUCCESS) {
					list = response.listFrom(Feed.class, "fsa");
    				// A missing "fsa" field is treated as an empty page, so listSize and the later
    				// size checks never see null.
    				if(list==null){
    					list = new ArrayList<>();
    				}
					listSize = list.size();
				}
			}

			@Override
			public void doInUI(Request request, Response response) {
				int success = response.getSuccess();
				if (success >= Constants.STATUS_SUCCESS) {
					if(refreshType==0){
						feedAdapter.list = list;
	    				// After a refresh, an empty result shows the empty view instead of the
	    				// grid; otherwise the loading view is hidden.
	    				if (feedAdapter.list.size()==0) {
	    					showEmpty();
						}else{
							hideLoading();
						}
    					mPullFrame.refreshComplete();
    				}else{
    					feedAdapter.list.addAll(list);
    				}
					// End of data is signalled either by the no-data status, which has already
					// passed the success check above, or by an empty page. For example, a page of
					// 0 feeds under a plain success status still stops further load-more.
					if (success == Constants.STATUS_NO_DATA || listSize==0) {
						loadMoreView.doneNoData();
					}else{
						loadMoreView.doneMore();
					}
					feedAdapter.notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(FeedTagGridActivity.this, response.getMsg());
    				// When a refresh fails, the error view replaces the grid only if nothing is
    				// shown, so older results stay visible. A failed load-more only marks the
    				// footer as failed.
    				if(refreshType==0){
    					mPullFrame.refreshComplete();
    					if(feedAdapter.list.size()==0){
    						showError();
    					}
    				}else{
    					loadMoreView.doneError();
    				}
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<>();
				params.put("tk", loginUser.tk);
				params.put("lbi", lbi);
				// Paging parameters: d carries the refreshType (1 for load-more) and fi carries
				// the cursor. Both are left out when feedId is 0, as for first-page loads.
				if (feedId != 0) {
					params.put("d", refreshType);
					params.put("fi", feedId);
				}
				return params;
			}
		});
	}

	class FeedTagListAdapter extends SimpleBaseAdapter<Feed> {
		public boolean allChecked;
		public int selectTotal = 0;
		public FeedTagListAdapter(Activity context, List<Feed> list) {
			super(context, list);
		}
		
		/**
		 * Three columns leave four gaps of media height: two outer paddings and two spacings. For
		 * example, a 1080px screen with 10px gaps gives (1080 - 40) / 3 = 346px per column.
		 */
		private int clolumWidth = (AppUtils.getScreenWidth() - AppUtils.getMediaHeight() * 4) / 3;

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Feed feed = list.get(position);
			return convertView;
		}


		

		public int getLastFI() {
			int size = list.size();
			// Returns 0 for an empty list, which getFeeds treats as no cursor.
			return size > 0 ? list.get(size - 1).fi : 0;
		}
	}

	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}

	/**
	 * The retry shows loading again, re-enables load-more and reloads the first page from the
	 * network only; showEmpty below does the same.
	 */
	public void showError(){
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				loadMoreView.setDoMoreEnable(true);
				getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	
	public void showEmpty(){
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				loadMoreView.setDoMoreEnable(true);
				getFeeds(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	
}
