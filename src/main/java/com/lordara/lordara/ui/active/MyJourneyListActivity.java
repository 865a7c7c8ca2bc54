/*
 * Shows a paged list of activities the logged-in user has enrolled in, posted to
 * "/activity/list_my_enroll", in one of two modes picked by the "type" extra: mode 1 has a right
 * button that opens a second instance in mode 2, while mode 2 hides that button. getActivities is
 * the single fetch path. The first load, pull-to-refresh and the retry buttons of the empty and
 * error views call it with direction 0 to replace the list, and load-more passes direction 1 with
 * the last item's id to append. The adapter binds each row and looks up city names on a shared
 * single-thread executor. The results come back through a Handler that checks a per-TextView
 * token, so a recycled row drops stale results.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.CityDataUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveSet;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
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

/*
 * 我的行程 / 历史行程
 */
public class MyJourneyListActivity extends BaseBackImageActivity {

	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private ActiveAdapter mAdapter;
	private int type;
	/**
	 * Static, so one worker serves every instance of this screen and every syncCity call; lookups
	 * run one at a time in the order they were submitted.
	 */
	private static final ExecutorService CITY_EXECUTOR = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list_top_image);
		// Without the extra the screen falls back to mode 1, the current list.
		type = getIntent().getIntExtra("type", 1);// type为1是我的行程，type为2是历史行程
		initView();
		showLoading();
		// The three callers differ only in cache policy: the first load and the retries pass
		// POLICY_ON_NET_ERROR, pull-to-refresh passes POLICY_NET_ONLY and load-more passes
		// POLICY_NOCACHE.
		getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
	}

	private void initView() {
		initBackView();
		if (type == 1) {
			titleText.setText("我的行程");
			rightButton.setImageResource(R.drawable.top_journey_history_ic_normal);
			// Only mode 1 gets the right-button listener, so the history screen cannot open
			// another history screen.
			initListener();
		} else {
			rightButton.setVisibility(View.GONE);
			titleText.setText("历史行程");
		}

		mPullFrame = (PullMoreListFrame)findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Load-more is re-enabled before every page-one reload; the retry handlers do the
				// same before calling getActivities.
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_NET_ONLY);
			}

			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// getLastId reads the last row, so this call needs at least one item already in
				// the adapter.
				getActivities(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});

		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		// Starts with an empty list; a direction-0 result replaces this list object and a
		// direction-1 result appends to whichever list is current.
		mAdapter = new ActiveAdapter(this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
	}

	private void initListener() {
		View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.right_button:
						Intent intent = new Intent(MyJourneyListActivity.this, MyJourneyListActivity.class);
						intent.putExtra("type", 2);
						startActivity(intent);
						break;

				}
			}
		};
		rightButton.setOnClickListener(myClickListener);
	}
	/***************************************************************************************
	 ********************************获取活动列表*************************************************
	 ***************************************************************************************/

	/**
	 * 获取已报名的活动列表
	 */
	private void getActivities(final int direction, final int aci, CachePolicy cachePolicy) {
		// Direction 0 reloads from the start and ignores aci; any other direction appends and
		// sends aci as activity_id, so getActivities(1, 57, ...) posts tk, direction=1, type and
		// activity_id=57.
		Request request = Request.getRequset("/activity/list_my_enroll");
		new HttpHelper(this).post(request, cachePolicy, new AbstractHttpListener() {
			// Filled in doInBackground and read in doInUI; they stay null and 0 when the status is
			// below success, and doInUI reads them only under that same status check.
			List<Active> list;
			int listSize;

			@Override
			public void doInBackground(Request request, Response response) {
				super.doInBackground(request, response);
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = response.listFrom(Active.class, "activity_array");
					if (list == null) {
						// A missing array becomes an empty list, so doInUI can assign it or call
						// addAll without a null check, and listSize is then 0.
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
						}
						mListView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					} else {
						mAdapter.list.addAll(list);
					}
					// The end of the list is signalled either by the STATUS_NO_DATA status or by a
					// page with no items, so a load-more that returns 0 rows calls doneNoData even
					// on plain success.
					if (status == Constants.STATUS_NO_DATA || listSize == 0) {
						mListView.doneNoData();
					} else {
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(MyJourneyListActivity.this, response.getMsg());
					// A failed reload keeps the current rows on screen and shows the error view
					// only when nothing is loaded; a failed load-more is reported through
					// doneError instead.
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
				// TreeMap keeps the parameters sorted by key; type sends this screen's mode, 1 or
				// 2.
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("direction", direction);
				params.put("type", type);
				if (direction != 0) {
					params.put("activity_id", aci);
				}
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
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	/**
	 * Tapping the empty view retries exactly as the error view does: it shows loading, re-enables
	 * load-more and reloads page one.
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

		/**
		 * Two-digit month and day with Chinese unit characters; it is used only from getView, on
		 * the UI thread.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.getDefault());
		private LayoutInflater inflater;

		public ActiveAdapter(Activity context, List<Active> list) {
			super(context, list);
			inflater = LayoutInflater.from(context);
			loginUser = SharePrefUtil.getInstance().getLoginUser();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Active active = list.get(position);
			ViewHolder holder = null;
			// A recycled view without a holder tag is inflated fresh, and its holder is stored as
			// the tag before the lookups so later binds reuse it.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_my_journey, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.itemLayout = convertView.findViewById(R.id.item_layout);
				holder.activeImage = (ImageView)convertView.findViewById(R.id.active_image);
				holder.headImage = (ImageView)convertView.findViewById(R.id.active_head_image);
				holder.titleText = (TextView)convertView.findViewById(R.id.active_title_text);
				holder.moneyText = (TextView)convertView.findViewById(R.id.active_money_text);
				holder.dayText = (TextView)convertView.findViewById(R.id.active_day_text);
				holder.startDayText = (TextView)convertView.findViewById(R.id.start_day_text);
				holder.usernameText = (TextView)convertView.findViewById(R.id.username_text);
				holder.setTimeText = (TextView)convertView.findViewById(R.id.set_time_text);
				holder.setPlaceText = (TextView)convertView.findViewById(R.id.set_place_text);
				holder.activePlaceText = (TextView)convertView.findViewById(R.id.active_place_text);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			ImageCacheUtil.bindImage(mActivity, holder.headImage, active.acliu, "head");
			ImageCacheUtil.bindImage(mActivity, holder.activeImage, active.acpu, "large", R.drawable.lordara_item_bg);
			holder.titleText.setText(active.acn);
			holder.usernameText.setText(active.acln);
			holder.moneyText.setText("" + active.accs);
			// acst and acet are treated as epoch milliseconds and shown as "start-end".
			holder.dayText.setText(sdf.format(new Date(active.acst)) + "-"
				+ sdf.format(new Date(active.acet)));

			// Only the first entry of set_info is shown: the days between its time and now from
			// TimeUtil.daysOfTwo followed by 天, its date, and its city plus address.
			if (active.set_info != null && active.set_info.size() > 0) {
				ActiveSet as = active.set_info.get(0);
				holder.startDayText.setText(TimeUtil.daysOfTwo(new Date(as.time), new Date()) + "天");
				holder.setTimeText.setText(sdf.format(new Date(as.time)));
				syncCity(as.city, as.address, holder.setPlaceText);
			} else {
				holder.startDayText.setText("");
				holder.setTimeText.setText("");
				// Clearing the tag invalidates any pending syncCity token, so a late lookup from
				// this view's earlier row cannot overwrite the cleared text.
				holder.setPlaceText.setTag(null);
				holder.setPlaceText.setText("");
			}
			if (active.line_info != null) {
				syncCity(active.line_info.city, active.line_info.scenic, holder.activePlaceText);
			} else {
				holder.activePlaceText.setTag(null);
				holder.activePlaceText.setText("");
			}

			// A new listener on each bind captures this row's active and position; the item layout
			// opens ActiveInfoActivity with both, and the head image opens UserInfoActivity with
			// acli as "ui".
			View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					switch (v.getId()) {
						case R.id.item_layout:
							intent = new Intent(mActivity, ActiveInfoActivity.class);
							intent.putExtra("active", active);
							intent.putExtra("position", position);
							mActivity.startActivity(intent);
							break;
						case R.id.active_head_image:
							intent = new Intent(mActivity, UserInfoActivity.class);
							intent.putExtra("ui", active.acli);
							mActivity.startActivity(intent);
							break;
						default:
							break;
					}
				}
			};

			holder.headImage.setOnClickListener(buttonOnClickListener);
			holder.itemLayout.setOnClickListener(buttonOnClickListener);

			return convertView;
		}

		/**
		 * The city lookup runs off the UI thread. The no-argument Handler is bound to the calling
		 * thread's Looper, which here is the UI thread, so setText runs there. All calls share
		 * one single-thread executor.
		 */
		private void syncCity(final int cid, final String address, final TextView textView) {

			// A fresh token is set on the view before the task is queued; if the view is rebound
			// first, its tag changes and this handler drops its result.
			final Object token = new Object();
			textView.setTag(token);
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (textView.getTag() != token) {
						return;
					}
					String city = msg.getData().getString("city");
					textView.setText(city + " " + address);
				}
			};

			CITY_EXECUTOR.execute(new Runnable() {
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

		}

		/**
		 * Returns the aci of the last row, which load-more sends as its paging cursor; it needs a
		 * non-empty list.
		 */
		public int getLastId() {
			Active active = list.get(getCount() - 1);
			return active.aci;
		}

		/**
		 * Caches the row's views so findViewById runs once per inflated row and not on every bind.
		 */
		final class ViewHolder {
			View itemLayout;

			ImageView activeImage;
			ImageView headImage;

			TextView titleText;
			TextView moneyText;
			TextView dayText;
			TextView startDayText;

			TextView usernameText;
			TextView setTimeText;
			TextView setPlaceText;
			TextView activePlaceText;
		}
	}
}
