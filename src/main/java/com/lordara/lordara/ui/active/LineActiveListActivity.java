/*
 * Shows the activities of one ActiveLine, passed in as the "line" parcelable, in a pull-to-refresh
 * list that loads further pages as the user scrolls, and returns the tapped Active as the "active"
 * result. Every load goes through getActivities. Direction 0 fetches the first page and replaces
 * the adapter's list, while direction 1 sends the last shown activity id and appends. The first
 * load and the retry buttons use POLICY_ON_NET_ERROR, pull-to-refresh uses POLICY_NET_ONLY and
 * paging uses POLICY_NOCACHE.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.CityDataUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LineActiveListActivity extends BaseBackTextActivity {
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private ActiveAdapter mAdapter;
	/**
	 * Read once in onCreate; its id is sent as line_id with every request.
	 */
	private ActiveLine activeLine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		activeLine = getIntent().getParcelableExtra("line");
		initView();
		initListener();
		showLoading();
		getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
	}
	
	private void initView() {
		initBackView();		
		titleText.setText("活动线路");
		rightButton.setVisibility(View.GONE);
		
		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Re-enables paging before fetching page one, since an earlier doneNoData may have
				// stopped further load-more calls.
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			// Pages on from the id of the last loaded item; getLastId reads the final list entry,
			// so this relies on at least one item being shown.
			@Override
			public void onLoadMore() {
				/** Load more data */
				getActivities(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mAdapter = new ActiveAdapter(this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
	}
	
	private void syncCity(final int cid, final String address, final TextView textView) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                String city = msg.getData().getString("city");
                textView.setText(city + " " + address);
            };
        };
        // look up the city name off the UI thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                String city = CityDataUtil.getInstance().getCity(cid);
                Message msg = new Message();
                Bundle data = new Bundle(); 
                data.putString("city", city); 
                msg.setData(data);
                handler.sendMessage(msg);
            }
        });
        executor.shutdown();
	}
	
	private void initListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's Active is returned to the caller and this screen closes.
				Active active = (Active)parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.putExtra("active", active);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void getActivities(final int direction, final int activityId, CachePolicy policy) {
		
		
		new HttpHelper(this).post(Request.getRequset("/activity/activity_of_line"), policy, new AbstractHttpListener() {
			// Fields of this one listener, filled by doInBackground on success and read by doInUI,
			// so each request carries its own list and count.
			int listSize;
			List<Active> list;

			@Override
			public void doInBackground(Request request, Response response) {
				super.doInBackground(request, response);
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = response.listFrom(Active.class, "activity_array");
					// A missing "activity_array" becomes an empty list, so doInUI can assign it or
					// addAll it without a null check.
					if (list == null) {
						list = new ArrayList<Active>();
					}
					listSize = list.size();
				}
			}

			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if (status >= Constants.STATUS_SUCCESS) {
					if (direction == 0) {
						// Page one replaces the whole list, so a refresh drops previously appended
						// pages.
						mAdapter.list = list;
						if (mAdapter.getCount() == 0) {
							showEmpty();
						} else {
							hideLoading();
						}
						mListView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					} else {
						mAdapter.list.addAll(list);
					}
					// An explicit no-data status or an empty page marks the end of paging; any
					// other successful page lets the list ask for more.
					if (status == Constants.STATUS_NO_DATA || listSize == 0) {
						mListView.doneNoData();
					} else {
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// A failed first-page load ends the refresh and shows the error view only when
					// nothing is listed; a failed page instead calls doneError, keeping the rows
					// already loaded.
					AppUtils.showMsgCenter(LineActiveListActivity.this, response.getMsg());
					if (direction == 0) {
						mPullFrame.refreshComplete();
						if (mAdapter.getCount() == 0) {
							showError();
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
				params.put("line_id", activeLine.id);
				// direction and activity_id are sent only for paging, so page one is requested
				// with just tk and line_id.
				if (direction != 0) {
					params.put("direction", direction);
					params.put("activity_id", activityId);
				}
				return params;
			}
		});
	}

	@Override
	protected View getLoadingTargetView() {
		// The pull frame is the view given to the base class for its loading, empty and error
		// states.
		return mPullFrame;
	}
	
	/**
	 * Retry restarts from page one: it shows the loading state, re-enables paging and uses the
	 * same cache policy as the first load.
	 */
	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}
	
	/**
	 * The empty view offers the same restart as the error view.
	 */
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	class ActiveAdapter extends SimpleBaseAdapter<Active> {
		private int imageWidth;
		private int imageHeight;
		private LayoutInflater inflater;
		private SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.getDefault());

		public ActiveAdapter(Activity context, List<Active> list) {
			super(context, list);
			inflater = LayoutInflater.from(context);
			imageWidth = AppUtils.getScreenWidth();
			// Height is three quarters of the screen width, e.g. 1080 px wide gives 810; integer
			// division drops any remainder.
			imageHeight = imageWidth * 3 / 4;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Active active = list.get(position);
			ViewHolder holder;
			// A recycled view without a tag is inflated anew, so only tagged views are reused with
			// their holder.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_line_active, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.activeImage = (ImageView) convertView.findViewById(R.id.active_image);
				holder.userHeadImage = (ImageView) convertView.findViewById(R.id.userhead_image);
				holder.activeTitleText = (TextView) convertView.findViewById(R.id.active_title_text);
				holder.moneyText = (TextView) convertView.findViewById(R.id.active_money_text);
				holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.active_time_text);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ImageCacheUtil.bindImage(mActivity, holder.activeImage, active.acpu, "auto");
			ImageCacheUtil.bindImage(mActivity, holder.userHeadImage, active.acliu, "auto");
			holder.activeTitleText.setText(active.acn);
			holder.usernameText.setText(active.acln);
			// The price gets a fullwidth yen sign in front, e.g. an accs of 120 shows as "￥120".
			holder.moneyText.setText("￥" + active.accs);
			
			// Start and end are read by Date as epoch milliseconds, each is formatted with the
			// month-day pattern, and the two are joined by a long dash.
			String dayString = sdf.format(new Date(active.acst)) + "—" + sdf.format(new Date(active.acet));
			holder.timeText.setText(dayString);
			
			return convertView;
		}
		
		/**
		 * Expects at least one loaded item, since it reads index getCount() - 1; the aci of that
		 * last row is sent as activity_id for the next page.
		 */
		public int getLastId() {
			Active active = list.get(getCount() - 1);
			return active.aci;
		}
		
		final class ViewHolder {
			ImageView activeImage;
			ImageView userHeadImage;
			TextView usernameText;
			TextView activeTitleText;
			TextView moneyText;
			TextView timeText;
		}
		
	}

	
}
