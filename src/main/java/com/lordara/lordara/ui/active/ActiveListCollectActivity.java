/*
 * Shows the user's subscribed activities in a pull-to-refresh, load-more list, always loaded from
 * /activity/listUserSubscribe. onCreate builds the views, shows the loading state, and queues
 * listener setup and the first page. getActivities either replaces the rows (d = 0) or appends
 * rows after the last row's id (d = 1). A tapped row opens ActiveInfoActivity with that Active as
 * an extra. The inner ActiveAdapter draws each row and supplies the last row's id as the paging
 * cursor.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Active;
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

public class ActiveListCollectActivity extends BaseBackTextActivity {
	
	private PullMoreListFrame mPullFrame;
	
	private LoadMoreListView mListView;

	private ActiveAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pull_list);
        
        initView();
		showLoading();
		// Deferred through the title view's queue so the first load runs after onCreate has
		// returned.
		titleText.post(new Runnable() {
			
			@Override
			public void run() {
				initListener();
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
    }
    
    private void initView() {
		initBackView(); 
		titleText.setText("我的收藏");
		rightButton.setVisibility(View.GONE);

		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		
		mPullFrame.setPtrHandler(new PtrHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				getActivities(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mAdapter = new ActiveAdapter(ActiveListCollectActivity.this, new ArrayList<Active>());
		mListView.setAdapter(mAdapter);
	}
	
	private void initListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition goes through the list view, so the position is resolved
				// against the adapter in use.
				Active active = (Active) parent.getItemAtPosition(position);
				Intent intent = new Intent(ActiveListCollectActivity.this, ActiveInfoActivity.class);
				// Passing the Active as an extra compiles only because Active is Serializable or
				// Parcelable; the detail screen receives it under the key "active".
				intent.putExtra("active", active);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Same page flow as the other list screen, but it always uses the subscribe endpoint and
	 * builds its parameters in a different way.
	 */
	private void getActivities(final int d, final int aci, CachePolicy cachePolicy) {
		new HttpHelper(ActiveListCollectActivity.this).post(Request.getRequset("/activity/listUserSubscribe"), cachePolicy, new AbstractHttpListener() {
			List<Active> list;
			int listSize;
			@Override
			public void doInBackground(Request req, Response res) {
				super.doInBackground(req, res);
				// Success is any status at or above STATUS_SUCCESS; a null "aca" list is replaced
				// by an empty one so listSize is 0.
				if (res.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = res.listFrom(Active.class, "aca");
					if (list == null) {
						list = new ArrayList<Active>();
					}
					listSize = list.size();
				}
			}

			@Override
			public void doInUI(Request req, Response res) {
				int status = res.getSuccess();
				if (status >= Constants.STATUS_SUCCESS) {
					// First page replaces the rows, shows the empty view when there are none, and
					// re-enables load-more after every successful first page.
					if (d == 0) {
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
					// A no-data status or an empty page ends paging; otherwise the footer is reset
					// so the list can load again.
					if (status == Constants.STATUS_NO_DATA || listSize == 0) {
						mListView.doneNoData();
					} else {
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					AppUtils.showMsgCenter(ActiveListCollectActivity.this, res.getMsg());
					// A failed first page keeps any rows and shows the error view only when the
					// list is empty; a failed next page marks only the footer.
					if (d == 0) {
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
			public TreeMap<String, Object> getParams(Request req) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				// The first page sends only tk; a later page with last id 57 sends {aci=57, d=1,
				// tk}.
				if (d != 0) {
					params.put("d", d);
					params.put("aci", aci);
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
		super.showError(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}});
	}
	
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getActivities(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}});
	}
	
	/**
	 * Row adapter for this screen only; rows are held in the inherited list, which getActivities
	 * replaces or extends.
	 */
	class ActiveAdapter extends SimpleBaseAdapter<Active> {
		
		/**
		 * Dates only, with no time part, in the device's default locale.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		private LayoutInflater inflater;
		private int imageWidth;
		private int imageHeight;
		
		public ActiveAdapter(Activity context, List<Active> list) {
			super(context, list);
			inflater = LayoutInflater.from(context);
			imageWidth = AppUtils.getScreenWidth();
			imageHeight = imageWidth * 3 / 4;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Active active = list.get(position);
			ViewHolder holder;
			// A recycled view is reused only if it carries a ViewHolder tag; otherwise a new row
			// is inflated and its child views are looked up once and cached on the tag.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_active_list_collect, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.dayText = (TextView) convertView.findViewById(R.id.day_text);
				holder.activeImage = (ImageView) convertView.findViewById(R.id.active_image);
				holder.userHeadImage = (ImageView) convertView.findViewById(R.id.userhead_image);
				holder.activeTitleText = (TextView) convertView.findViewById(R.id.active_title_text);
				holder.moneyText = (TextView) convertView.findViewById(R.id.active_money_text);
				holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
				holder.leaderNameText = (TextView) convertView.findViewById(R.id.leader_name_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.active_time_text);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Cover and leader avatar are bound from the acpu and acliu URL fields, with "auto"
			// passed through to ImageCacheUtil.
			ImageCacheUtil.bindImage(mActivity, holder.activeImage, active.acpu, "auto");
			ImageCacheUtil.bindImage(mActivity, holder.userHeadImage, active.acliu, "auto");
			holder.activeTitleText.setText(active.acn);
			holder.leaderNameText.setText(active.acln);
			holder.usernameText.setText("领队：" + active.acln);
			holder.moneyText.setText("￥" + active.accs);
			// acst and acet are read as epoch milliseconds by Date(long), giving text of the form
			// yyyy/MM/dd—yyyy/MM/dd.
			String dayString = sdf.format(new Date(active.acst)) + "—" + sdf.format(new Date(active.acet));
			holder.timeText.setText(dayString);
			return convertView;
		}
		
		/**
		 * Paging cursor: the aci of the final row, so the list must hold at least one row when
		 * this is called.
		 */
		public int getLastId() {
			Active active = list.get(getCount()-1);
			return active.aci;
		}
		
		/**
		 * Caches the row's child views so getView avoids repeated findViewById calls on recycled
		 * rows.
		 */
		final class ViewHolder {
			ImageView activeImage;
			ImageView userHeadImage;
			TextView activeTitleText;
			TextView moneyText;
			TextView usernameText;
			TextView leaderNameText;
			TextView timeText;
			TextView dayText;
		}
	}
}
