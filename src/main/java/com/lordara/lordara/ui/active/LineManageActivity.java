/*
 * Lists the user's activity lines page by page, with a right-hand header button that starts
 * AddLineActivity. onCreate builds the views and shows loading, then posts the listener setup and
 * the first load to a Handler, so both run only after onCreate returns. All loads go through
 * getLines, which replaces the adapter list for direction 0 and appends the lines after a given
 * line id otherwise. Each row has two buttons, and the row itself is clickable; the three actions
 * start AddArrangeActivity, LineInfoActivity and AddActiveActivity, each with the row's line under
 * "line". A RESULT_OK from line creation reloads the list.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ActiveLineDescriptionView;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class LineManageActivity extends BaseBackTextActivity {
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private LineManageAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_line_manage);
		initView();
		showLoading();
		// Posted to the main thread's queue, so it runs in a later message once onCreate has
		// finished.
		new Handler().post(new Runnable() {
            public void run() {
            	initListener();
        		getLines(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
            }
        });
		
	}

	private void initView() {
		initBackView();
		titleText.setText("选择线路");
		rightButton.setText("创建线路");
		
		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mListView.setDoMoreEnable(true);
				// Here a pull refresh bypasses the cache entirely, whereas the first load may fall
				// back to it.
				getLines(0, 0, CachePolicy.POLICY_NOCACHE);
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
				// getLastId yields the id of the last loaded line, or 0 when the list is empty.
				getLines(1, mAdapter.getLastId(), CachePolicy.POLICY_NOCACHE);
			}
		});
		
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		mAdapter = new LineManageAdapter(this, new ArrayList<ActiveLine>());
		mListView.setAdapter(mAdapter);
	}
	
	private void initListener() {
		
		// Only the right button is handled; its request code comes back through onActivityResult.
		View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				switch (v.getId()) {
				
				case R.id.right_button: //创建线路
					intent = new Intent(LineManageActivity.this, AddLineActivity.class);
					startActivityForResult(intent, Constants.CODE_ADD_LINE);
					break;
				}
			}
		};
		rightButton.setOnClickListener(myClickListener);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				Order order = (Order) parent.getItemAtPosition(position);
				Intent intent = new Intent(LineManageActivity.this, OrderApproveActivity.class);
				intent.putExtra("order", order);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
	}
	
	
	/**
	 * Same flow as the other list screens: results are parsed in doInBackground, applied in
	 * doInUI, and a null array becomes an empty list.
	 */
	private void getLines(final int direction, final int id, CachePolicy cachePolicy) {
		new HttpHelper(this).post(Request.getRequset("/activity/list_line"), cachePolicy, new AbstractHttpListener() {
			List<ActiveLine> list;
			int listSize;
			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					list = response.listFrom(ActiveLine.class, "line_array");
					if (list == null) {
						list = new ArrayList<ActiveLine>();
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
						// The empty state depends on the size of the fetched page rather than on
						// the adapter count.
						if (listSize == 0) {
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
					// A failed first page keeps any lines already shown and shows the error view
					// only when the list is empty; a failed next page marks the footer as errored.
					AppUtils.showMsgCenter(LineManageActivity.this, response.getMsg());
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
				// For later pages line_id carries the last loaded line id, which the server pages
				// after.
				if (direction != 0) {
					params.put("direction", direction);
					params.put("line_id", id);
				}
				return params;
			}
		});
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// After a line is created, a non-empty list lets the pull frame run its refresh, which
		// goes through onRefreshBegin; an empty list shows loading and fetches from the network
		// only.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
			case Constants.CODE_ADD_LINE://创建线路返回
				if (mAdapter.getCount() > 0) {
					mPullFrame.autoRefresh();
				} else {
					showLoading();
					getLines(0, 0, CachePolicy.POLICY_NET_ONLY);
				}
				break;
			}
		}
	}
	
	class LineManageAdapter extends SimpleBaseAdapter<ActiveLine>{
		
		public LineManageAdapter(Activity context, List<ActiveLine> list) {
			super(context, list);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			final ActiveLine line = list.get(position);
			ViewHolder holder;
			// A holder is built once per inflated row and kept as its tag for recycled binds.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_linemanage, null);
				
				holder = new ViewHolder();
				
				holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
				holder.dayText = (TextView) convertView.findViewById(R.id.day_text);
				holder.lineLayout = (LinearLayout)convertView.findViewById(R.id.line_layout);
				holder.detailButton = (TextView) convertView.findViewById(R.id.detail_button);
				holder.addButton = (TextView) convertView.findViewById(R.id.add_button);
				
				convertView.setTag(holder);
				
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleText.setText(line.title);
			holder.dayText.setText(line.schedule+"日活动");

			String[] schedulesArray = line.description.split(",");
			// Recycled rows still hold the previous line's day rows, so they are cleared before
			// the new ones are added.
			holder.lineLayout.removeAllViews();
			if(schedulesArray != null){
				//show schedule
				for(int i=0;i<schedulesArray.length;i++){
					ActiveLineDescriptionView descriptionView = new ActiveLineDescriptionView(mActivity);
					descriptionView.setDay(i+1);
					descriptionView.setDayDesText(schedulesArray[i]);
					holder.lineLayout.addView(descriptionView);
				}
			}
			// The listeners are set again on every bind so that they capture this row's line, not
			// the line a recycled view showed before.
			holder.addButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, AddArrangeActivity.class);
					intent.putExtra("line", line);
					mActivity.startActivity(intent);
				}
			});
			holder.detailButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, LineInfoActivity.class);
					intent.putExtra("line", line);
					mActivity.startActivity(intent);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, AddActiveActivity.class);
					intent.putExtra("line", line);
					mActivity.startActivity(intent);
				}
			});
			return convertView;
		}
		/**
		 * For example, lines with ids 5 and 9 give 9, and an empty list gives 0.
		 */
		public int getLastId() {
			int size = list.size();
			return  size>0?list.get(size-1).id:0;
		}
		
		final class ViewHolder {
			TextView titleText; 
			TextView dayText; 
			LinearLayout lineLayout;
			TextView detailButton;
			TextView addButton; 
		}
	}
	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}
	
	public void showError() {
		// The retry actions here reload page one from the network only and re-enable load-more
		// first.
		super.showError(new View.OnClickListener() {//重新加载数据
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getLines(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {//重新加载数据
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getLines(0, 0, CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	
}
