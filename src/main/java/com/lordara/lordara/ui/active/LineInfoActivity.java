/*
 * Shows one activity line taken from the intent extra "line" as a header, followed by a paged list
 * of the activities that belong to that line. The header holds the title, the day count, the
 * destination and one row per comma-separated day description. onCreate loads the first page,
 * falling back to cache on a network error. Pull-to-refresh reloads from the network only, and
 * reaching the list's end asks for the page after the last loaded activity id. Every result goes
 * through getActivities, which replaces the adapter list for direction 0 and appends to it
 * otherwise. Tapping an activity opens its detail screen with its aci.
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
import android.widget.LinearLayout;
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
import com.lordara.lordara.view.ActiveLineDescriptionView;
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
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LineInfoActivity extends BaseBackTextActivity {

	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private ActiveAdapter mAdapter;
	/**
	 * Read from the intent in onCreate before initView, because the header and every request's
	 * line_id parameter dereference it.
	 */
	private ActiveLine activeLine;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		activeLine = this.getIntent().getParcelableExtra("line");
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
				// Re-enables load-more, since a previous page may have left the footer in the
				// no-data state, then reloads page one from the network.
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
			@Override
    		public boolean checkCanDoRefresh(PtrFrameLayout frame,
    				View content, View header) {
    			return PtrDefaultHandler.checkContentCanBePulledDown(
    					frame, content, header);
    		}
		});
  		
  		mListView.setOnMoreListener(new OnLoadMoreListener() {
			public void onLoadMore() {
				// The next page is keyed by the aci of the last adapter item; a nonzero direction
				// makes getParams send direction and activity_id.
				getActivities(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
  		
  		mListView.setDividerHeight(0);
  		mListView.setSelector(R.drawable.list_selector_trans);
  		
  		View headerView = View.inflate(this, R.layout.line_info_header, null);
  		TextView lineTitleText = (TextView) headerView.findViewById(R.id.line_title_text);
  		TextView lineDestinationText = (TextView) headerView.findViewById(R.id.line_destination_text);
  		TextView lineScheduleText = (TextView) headerView.findViewById(R.id.line_schedule_text);
  		LinearLayout lineDescriptionLayout = (LinearLayout) headerView.findViewById(R.id.line_description_layout);
  		lineTitleText.setText(activeLine.title);
  		lineScheduleText.setText(activeLine.schedule+"日");
  		syncCity(activeLine.city,activeLine.scenic, lineDestinationText);
  		
  		// Each comma-separated part becomes one day row numbered from 1; for example "a,b,c"
  		// yields days 1, 2 and 3.
  		String[] schedulesArray = activeLine.description.split(",");
		//show schedule
		for(int i=0;i<schedulesArray.length;i++){
			ActiveLineDescriptionView descriptionView = new ActiveLineDescriptionView(LineInfoActivity.this);
			descriptionView.setDay(i+1);
			descriptionView.setDayDesText(schedulesArray[i]);
			lineDescriptionLayout.addView(descriptionView);
		}
	  	// The header takes list position 0, so the item click handler must skip that position.
	  	mListView.addHeaderView(headerView);
		
		mAdapter = new ActiveAdapter(this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Resolves the city name off the main thread and hands it back through a Handler created on
	 * the calling thread, so setText runs there; the text becomes the city name, a space, then the
	 * address.
	 */
	private void syncCity(final int cityId, final String address, final TextView textView) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				String city = msg.getData().getString("city");
				textView.setText(city + " " + address);
			}
		};
		ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
		singleExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String city = CityDataUtil.getInstance().getCity(cityId);
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("city", city);
				msg.setData(data);
				handler.sendMessage(msg); 
			}
		});
		// shutdown lets the already submitted lookup finish but accepts no further tasks, so the
		// thread ends after one use.
		singleExecutor.shutdown();
	}
	
	private void initListener() {
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				
				// Position 0 is the header view; getItemAtPosition allows for the header, so later
				// positions map to adapter items.
				if (position == 0) {
					return;
				}
				
				Active active = (Active) parent.getItemAtPosition(position);
				Intent intent = new Intent(LineInfoActivity.this, ActiveInfoActivity.class);
				intent.putExtra("aci", active.aci);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * direction 0 loads the first page and replaces the list; any other value loads the page after
	 * activityId and appends to it. doInBackground parses into the list and listSize fields, which
	 * doInUI then reads.
	 */
	private void getActivities(final int direction, final int activityId, CachePolicy cachePolicy) {
		new HttpHelper(this).post(Request.getRequset("/activity/activity_of_line"), cachePolicy, new AbstractHttpListener() {
			List<Active> list;
			int listSize;
			@Override
			public void doInBackground(Request request, Response response) {
				super.doInBackground(request, response);
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = response.listFrom(Active.class, "activity_array");
					// A missing array is turned into an empty list so that the later addAll and
					// size calls still work.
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
						mAdapter.list = list;
						// Whether the empty state is shown is decided by the adapter count after
						// the replacement.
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
					
					if (status != Constants.STATUS_NO_DATA && listSize != 0) { //status 2 or an empty page: no more data
						mListView.doneMore();
					} else {
						mListView.doneNoData();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// On failure a first-page load ends the refresh animation and shows the error
					// view only when nothing is listed, so a failed refresh keeps the old items; a
					// failed next page marks the footer as errored.
					AppUtils.showMsgCenter(LineInfoActivity.this, response.getMsg());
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
				// line_id is sent on every request; direction and activity_id are added only for
				// pages after the first.
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("line_id", activeLine.id);
				if (direction != 0) {
					params.put("direction", direction);
					params.put("activity_id", activityId);
				}
				return params;
			}
		});
	}
	
	class ActiveAdapter extends SimpleBaseAdapter<Active> {
		private LayoutInflater inflater;
		private int imageWidth;
		private int imageHeight;
		private SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.getDefault());
		
		public ActiveAdapter(Activity context, List<Active> list) {
			super(context, list);
			inflater = LayoutInflater.from(context);
			imageWidth = AppUtils.getScreenWidth();
			// Integer arithmetic, so a screen width of 1080 gives a height of 810.
			imageHeight = imageWidth * 3 / 4;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Active active = list.get(position);
			ViewHolder holder;
			// A new row is inflated when there is no recycled view or the recycled view carries no
			// holder tag.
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
			holder.moneyText.setText("￥" + active.accs);
			// acst and acet are read as epoch milliseconds, formatted as month and day, and joined
			// with a dash.
			String dayString = sdf.format(new Date(active.acst))+"—"+sdf.format(new Date(active.acet));
			holder.timeText.setText(dayString);
			return convertView;
		}
		
		/**
		 * Returns the aci of the last item, so it expects the list to hold at least one activity.
		 */
		public int getLastId() {
			Active active = list.get(getCount() - 1);
			return active.aci;
		}
		
		final class ViewHolder {
			ImageView activeImage;
			ImageView userHeadImage;
			TextView activeTitleText;
			TextView usernameText;
			TextView moneyText;
			TextView timeText;
		}
	}
	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}
	
	public void showError() {
		// The retry action shows loading, re-enables load-more and reloads page one, falling back
		// to cache on a network error.
		super.showError(new View.OnClickListener() {//重新加载数据
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {//重新加载数据
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}
}
