/*
 * Shows a two-column grid of media items for one column id, fetched page by page from
 * "/outing/media/column/media_list" through HttpHelper. getMedias is the single loader. Direction
 * 0 replaces the list on first load, pull-to-refresh and retry from the error or empty view.
 * Direction 1 appends the page that follows the last item's id. The background callback parses
 * "nodes" into fields that the UI callback then reads to set the loading, empty and error views
 * and the load-more footer. Tapping an item opens IqiyiWebViewActivity with the item's node_video
 * as "iqiyiData".
 */
package com.lordara.lordara.ui.discovery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Media;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.list.LoadMoreScollView;
import com.lordara.lordara.view.list.PullMoreGridFrame;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MediaGridActivity extends BaseBackTextActivity{

	private PullMoreGridFrame mPullFrame;
	private GridView mGridView;
	private LoadMoreScollView loadMoreView;
	private MediaGridAdapter mAdapter;
	private String title;
	private String columnId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_grid);
		title = getIntent().getStringExtra("title");
		columnId = getIntent().getStringExtra("columnId");
		initView();
		showLoading();
		// The first load uses POLICY_ON_NET_ERROR; refresh and retry use POLICY_NET_ONLY, and
		// paging uses POLICY_NOCACHE.
		getMedias(0,"",CachePolicy.POLICY_ON_NET_ERROR);
	}

	protected void initView() {
		initBackView();
		// The title is split on "||" and its first part is shown, so "A||B" shows "A". The array
		// is empty only when the trimmed title consists solely of "||" pairs, such as "||||"; the
		// raw title is then shown.
		String[] titles = title.trim().split("[|][|]");
		if(titles.length >= 1)
			titleText.setText(titles[0]);
		else
			titleText.setText(title);

		rightButton.setVisibility(View.GONE);
		
		mPullFrame = (PullMoreGridFrame)findViewById(R.id.pull_frame);
		loadMoreView = mPullFrame.getGridView();
		mGridView = loadMoreView.getGridView();
		mGridView.setNumColumns(2);
		// One value serves as padding and both spacings, so each row holds three such gaps: left
		// padding, the middle gap and right padding.
		int padding = AppUtils.getMediaHeight();
		mGridView.setPadding(padding, padding, padding, padding);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setVerticalSpacing(padding);
		mGridView.setHorizontalSpacing(padding);
		mGridView.setVerticalScrollBarEnabled(false);
		// Refresh is allowed only when the grid is scrolled to the top. It re-enables load-more,
		// because a previous short page may have switched it off.
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				loadMoreView.setDoMoreEnable(true);
				getMedias(0,"",CachePolicy.POLICY_NET_ONLY);
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return loadMoreView.isTop();
			}
		});
		loadMoreView.setOnMoreListener(new OnLoadMoreListener() {
			public void onLoadMore() {
				// The last loaded item's id acts as the paging cursor.
				getMedias(1,mAdapter.getLastId(),CachePolicy.POLICY_NOCACHE);
			}
		});

		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new MediaGridAdapter(this,null);
		mGridView.setAdapter(mAdapter);
		rightButton.setOnClickListener(buttonOnClickListener);
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.getId();
		}
	};

	private void getMedias(final int direction,final String id,final CachePolicy cachePolicy) {
		HttpHelper helper = new HttpHelper(this);
		helper.post(Request.getRequset("/outing/media/column/media_list"), cachePolicy, new AbstractHttpListener() {
			// These are filled in the background step and read in the UI step. Both steps touch
			// them only on success.
			int listSize;
			List<Media> list;
			@Override
			public void doInBackground(Request mRequest, Response result) {
				if(result.getSuccess() >= Constants.STATUS_SUCCESS){
					list = result.listFrom(Media.class,"nodes");
					if(list == null)
						list = new ArrayList<Media>();
					listSize = list.size();
				}
			}
			@Override
			public void doInUI(Request mRequest, Response result) {
				int success = result.getSuccess();
				if(success >= Constants.STATUS_SUCCESS){
					if(direction == 0){
						// The list reference is swapped out wholesale; the empty view shows only
						// when the first page has no items.
						mAdapter.list = list;
						if(listSize == 0)
							showEmpty();
						else
							hideLoading();
						loadMoreView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					}else{
						mAdapter.list.addAll(list);
					}

					// A page of fewer than 10 items is treated as the last one. For example, 7
					// items calls doneNoData, while 10 items calls doneMore and allows another
					// load.
					if(success == Constants.STATUS_NO_DATA || listSize < 10){
						loadMoreView.doneNoData();
					}else{
						loadMoreView.doneMore();
					}

					mAdapter.notifyDataSetChanged();
				}else{
					AppUtils.showMsgCenter(MediaGridActivity.this, result.getMsg());
					// For the first page, the error view appears only when the grid is empty, so
					// items that were already loaded stay visible after a failed refresh.
					if(direction == 0){
						mPullFrame.refreshComplete();
						if(mAdapter.getCount() == 0)
							showError();
					}else{
						loadMoreView.doneError();
					}
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request mRequest) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("token", loginUser.tk);
				// direction and node_id are sent only when paging; the first page sends just token
				// and column_id.
				if(direction != 0){
					params.put("direction",direction);
					params.put("node_id",id);
				}
				params.put("column_id", columnId);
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
				loadMoreView.setDoMoreEnable(true);
				getMedias(0,"",CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				loadMoreView.setDoMoreEnable(true);
				getMedias(0,"",CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	class MediaGridAdapter extends SimpleBaseAdapter<Media>{

		private int clolumWidth;

		public MediaGridAdapter(Activity context, List<Media> list) {
			super(context, list);
			// Screen width minus three gaps, halved. For example, with a 1080 screen and a gap of
			// 30, (1080 - 90) / 2 gives 495.
			clolumWidth = (AppUtils.getScreenWidth() - AppUtils.getMediaHeight() * 3) / 2;
		}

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
			final Media media = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.item_grid_video, null);
				holder.itemLayout = convertView.findViewById(R.id.item_layout);
				holder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
				holder.itemTitleText = (TextView) convertView.findViewById(R.id.item_title_text);
				holder.itemTimeText = (TextView) convertView.findViewById(R.id.item_time_text);
				// The image width is set only when a row view is created; recycled views keep it.
				holder.itemImage.getLayoutParams().width = clolumWidth;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ImageCacheUtil.bindImage(mActivity, holder.itemImage, media.background, R.drawable.lordara_item_bg);
			holder.itemTitleText.setText(media.title);
			// time_size is multiplied by 1000L to give a long millisecond value, which keeps large
			// sizes from overflowing int.
			holder.itemTimeText.setText(TimeUtil.getVideoShowTime(media.time_size*1000L));
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, IqiyiWebViewActivity.class);
					String iqiyiData = media.node_video;
					intent.putExtra("iqiyiData",iqiyiData);
					mActivity.startActivity(intent);
				}
			});
			return convertView;
		}

		public String getLastId(){
			int size = list.size();
			// Returns "" when the list is empty, the same node id the first-page loads pass.
			return size>0 ? list.get(size-1).id : "";
		}

		class ViewHolder {
			private View itemLayout;
			private ImageView itemImage;
			private TextView itemTitleText;
			private TextView itemTimeText;
		}
	}

}
