/*
 * Shows the user's albums in a two-column pull-to-refresh grid, with the right button opening
 * MyAlbumCreateActivity. getAlbumList posts the login token to /album/list; doInBackground parses
 * album_array into albumList in reversed order, and doInUI hands that list to the adapter and
 * switches among the loading, empty and error states. A load that may come from cache and yields
 * albums triggers an auto refresh, which fetches a network-only copy. Pull-to-refresh and the
 * error and empty retry handlers always fetch network-only. Load-more is disabled, so the footer
 * only reports whether there is more data.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Album;
import com.lordara.lordara.ui.adapter.AlbumAdapter;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreScollView;
import com.lordara.lordara.view.list.PullMoreGridFrame;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class MyAlbumActivity extends BaseBackImageActivity {

	private PullMoreGridFrame mPullFrame;
	private GridView aGridView;
	private LoadMoreScollView loadMoreView;
	private AlbumAdapter adapter;

	private List<Album> albumList;

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_button:
				finish();
				break;
			case R.id.right_button:
				Intent intent = new Intent(MyAlbumActivity.this,
						MyAlbumCreateActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myalbum);

		Album album = getIntent().getParcelableExtra("album");
		initView();
		showLoading();

		getAlbumList(CachePolicy.POLICY_ON_NET_ERROR);
	}

	private void initView() {
		mPullFrame = (PullMoreGridFrame) findViewById(R.id.pull_frame);
		loadMoreView = mPullFrame.getGridView();
		// Load-more is off; doneMore and doneNoData later only change the footer state.
		loadMoreView.setDoMoreEnable(false);
		aGridView = loadMoreView.getGridView();
		aGridView.setNumColumns(2);
		aGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// The same value spaces cells both ways and pads the grid's bottom edge.
		int padding = AppUtils.getSmallestHeight();
		aGridView.setHorizontalSpacing(padding);
		aGridView.setVerticalSpacing(padding);
		aGridView.setPadding(0, 0, 0, padding);

		adapter = new AlbumAdapter(this, null);

		aGridView.setAdapter(adapter);

		mPullFrame.setPtrHandler(new PtrHandler(){

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// A pull starts a refresh only when the grid is scrolled to its top.
				return loadMoreView.isTop();
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Pull-to-refresh always goes to the network, skipping any cached response.
				getAlbumList(CachePolicy.POLICY_NET_ONLY);
			}
			
		});

		initBackView();

		titleText.setText("我的相册");
		rightButton.setImageResource(R.drawable.top_feed_add_ic);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showLoading();
				getAlbumList(CachePolicy.POLICY_ON_NET_ERROR);
			}
		});

		rightButton.setOnClickListener(buttonOnClickListener);
		leftButton.setOnClickListener(buttonOnClickListener);
	}

	private void getAlbumList(final CachePolicy cachePolicy) {
		HttpHelper mHttpHelper = new HttpHelper(this);
		mHttpHelper.post(Request.getRequset("/album/list"), cachePolicy,
				new AbstractHttpListener() {

					// Set in doInBackground and read in doInUI; stays 0 when the status check
					// there returns early.
					int listSize;

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						return params;
					}

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						// Only statuses below STATUS_SUCCESS count as failure; any other status
						// falls through and is rendered.
						if (status < Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(MyAlbumActivity.this,
									response.getMsg());
							// The pull spinner is stopped on failure too, or it would keep
							// spinning.
							mPullFrame.refreshComplete();
							if (adapter.getCount() == 0) {
								showError();
							}
							return;
						}

						// Reached only when doInBackground passed the same status check, so
						// albumList was assigned there and is never null here.
						adapter.list = albumList;

						// A non-network-only result with albums starts an auto refresh whose
						// network-only reply skips this branch, so it refreshes once rather than
						// looping.
						if (adapter.getCount() > 0
								&& cachePolicy != CachePolicy.POLICY_NET_ONLY) {
							mPullFrame.autoRefresh();
						}

						if (adapter.getCount() == 0) {
							showEmpty();
						} else {
							hideLoading();
						}

						mPullFrame.refreshComplete();

						// Either a no-data status or an empty list marks the footer as having
						// nothing more.
						if (status == Constants.STATUS_NO_DATA || listSize == 0) {
							loadMoreView.doneNoData();
						} else {
							loadMoreView.doneMore();
						}

						adapter.notifyDataSetChanged();
					}

					@Override
					public void doInBackground(Request request,
							Response response) {
						super.doInBackground(request, response);
						if (response.getSuccess() < Constants.STATUS_SUCCESS)
							return;
						albumList = response
								.listFrom(Album.class, "album_array");
						if (albumList == null) {
							albumList = new ArrayList<Album>();
						}
						// The server order is flipped before display: [a, b, c] becomes [c, b, a].
						Collections.reverse(albumList);
						listSize = albumList.size();
					}
				});

	}

	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}

	public void showError() {
		// Retrying shows the loading state and reloads from the network only.
		super.showError(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showLoading();
				getAlbumList(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showLoading();
				getAlbumList(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

}
