/*
 * Shows a paged list of outdoor routes from the line_list endpoint. Pull-to-refresh reloads page
 * 1, and reaching the list end asks for the next page. Every load goes through getOutdoors, whose
 * listener parses the response in doInBackground into fields that doInUI then reads. doInUI either
 * replaces the adapter's list (page 1) or appends to it, then updates the refresh header, the
 * load-more footer and the loading/empty/error views. Tapping a row opens OutdoorsInfoActivity
 * with that row's OutdoorsInfo.
 */
package com.lordara.lordara.ui.outdoors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lordara.libs.flowlayout.FlowLayout;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class OutdoorsActivity extends BaseBackTextActivity{
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private OutdoorsAdapter mAdapter;
	/**
	 * Last page that loaded successfully, starting at 1. Only the success branch of doInUI sets
	 * it, so a failed or still-running load-more leaves it unchanged and the next request repeats
	 * the same number.
	 */
	private int page = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pull_list);
		initView();
		// The loading view covers mPullFrame, the view returned by getLoadingTargetView.
		showLoading();
		initListener();
		// The first load passes POLICY_ON_NET_ERROR, while refresh and load-more pass
		// POLICY_NOCACHE and the empty/error retries pass POLICY_NET_ONLY.
		getOutdoors(1,CachePolicy.POLICY_ON_NET_ERROR);
	}
	
	private void initView(){
		initBackView();
		titleText.setText("山野行");
		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		mListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		mListView.setDividerHeight(AppUtils.dpToPx(7.5f));
		((ViewGroup.MarginLayoutParams)mListView.getLayoutParams()).topMargin = AppUtils.dpToPx(7.5f);
		mListView.setVerticalScrollBarEnabled(false);
		
		mPullFrame.setPtrHandler(new PtrHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Load-more is switched back on before page 1 is fetched again, because an earlier
				// empty page may have ended paging.
				mListView.setDoMoreEnable(true);
				getOutdoors(1,CachePolicy.POLICY_NOCACHE);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				// Requests one past the last successful page, e.g. page 3 after pages 1 and 2 have
				// loaded.
				getOutdoors(page + 1,CachePolicy.POLICY_NOCACHE);
			}
		});
		// The adapter starts with no list. Page 1's success assigns one, and later pages append to
		// it.
		mAdapter = new OutdoorsAdapter(this, null);
		mListView.setAdapter(mAdapter);
	}
	
	private void initListener(){
		
	}

	/**
	 * 查询列表
	 */
	private void getOutdoors(final int page, final CachePolicy cachePolicy) {
		String path = "/outingstrategy/app/line_sys/line_list";
		// The page parameter shadows the field. getParams and doInUI use the parameter, and the
		// retry listeners capture it.
		new HttpHelper(this).post(Request.getRequset(path), cachePolicy, new AbstractHttpListener() {
			
			// Written in doInBackground and read in doInUI, so they carry the parsed page between
			// the two callbacks.
			List<OutdoorsInfo> list;
			int listSize;
			
			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if(status == Constants.STATUS_SUCCESS){
					OutdoorsActivity.this.page = page;
					if(page == 1){
						// Page 1 replaces the list outright. After pages 1–3 were shown, a refresh
						// returning 10 items leaves exactly those 10, and page goes back to 1.
						mAdapter.list = list;
						if(listSize == 0)
							showEmpty();
						else
							hideLoading();
						mListView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					}else{
						// Later pages append, which relies on page 1 having already set a non-null
						// list.
						mAdapter.list.addAll(list);
					}
					// An empty page ends paging with doneNoData, and any other page re-arms the
					// footer with doneMore. This check runs for page 1 as well.
					if(listSize == 0){
						mListView.doneNoData();
					}else{
						mListView.doneMore();
					}
					mAdapter.notifyDataSetChanged();
				}else{
					AppUtils.showMsgCenter(OutdoorsActivity.this, response.getMsg());
					// A failed page-1 load keeps whatever rows are already shown and shows the
					// error view only when the list is empty.
					if(page == 1){
						mPullFrame.refreshComplete();
						if(mAdapter.getCount() == 0)
							showError();
					}else{
						// A failed later page puts a retry in the footer that requests the same
						// page number again.
						mListView.doneError(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								getOutdoors(page,CachePolicy.POLICY_NOCACHE);
							}
						});
					}
				}
			}
			
			@Override
			public void doInBackground(Request request, Response response) {
				int status = response.getSuccess();
				if(status == Constants.STATUS_SUCCESS){
					 list = response.listFrom(OutdoorsInfo.class, "line_list");
					 // A missing line_list counts as an empty page, so doInUI can still read
					 // listSize.
					 if(list == null)
						 list = new ArrayList<OutdoorsInfo>();
					listSize = list.size();
				}
			}
			
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
				// loginUser is inherited from the base activity.
				treeMap.put("token", loginUser.tk);
				treeMap.put("page", page);
				return treeMap;
			}
		});
	}
	
	
	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}
	
	public void showError(){
		// The retry shows the loading view, re-enables load-more and refetches page 1 from the
		// network.
		super.showError(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOutdoors(1,CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	public void showEmpty(){
		// Same retry as showError, attached to the empty view.
		super.showEmpty(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getOutdoors(1,CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	
	
	/**
	 * One card per OutdoorsInfo, with a ViewHolder cached in each row's tag.
	 */
	static class OutdoorsAdapter extends SimpleBaseAdapter<OutdoorsInfo>{

		public OutdoorsAdapter(Activity context, List<OutdoorsInfo> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			final OutdoorsInfo outdoorsInfo = list.get(position);
			
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_outdoors_layout, null);
				((ViewGroup) convertView).getChildAt(0).getLayoutParams().height = (int) (AppUtils.getScreenWidth() / 750.0 * 380);
				
				viewHolder = new ViewHolder();
				viewHolder.itemView = convertView.findViewById(R.id.item_outdoors_item_layout);
				viewHolder.imageImage = (ImageView) convertView.findViewById(R.id.item_outdoors_item_image);
				viewHolder.titleText = (TextView) convertView.findViewById(R.id.item_outdoors_title_text);
				viewHolder.timeText = (TextView) convertView.findViewById(R.id.item_outdoors_time_text);
				viewHolder.addressTv = (TextView) convertView.findViewById(R.id.item_outdoors_address_text);
			    viewHolder.flowLayout = (FlowLayout) convertView.findViewById(R.id.item_outdoors_type_text);
			    viewHolder.levelRb = (RatingBar) convertView.findViewById(R.id.item_outdoors_level_rb);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ImageCacheUtil.bindImage(mActivity, viewHolder.imageImage, outdoorsInfo.getLine_img(), "auto", R.drawable.lordara_item_bg);
			
			viewHolder.titleText.setText(outdoorsInfo.getTitle());
			viewHolder.addressTv.setText(outdoorsInfo.getSub_title());
			// Recycled rows still hold the previous item's tag chips, so they are cleared before
			// new ones are added.
			viewHolder.flowLayout.removeAllViews();
			if(!TextUtils.isEmpty(outdoorsInfo.getTags())){
				// Tags are comma-separated. "hike,camp" gives two white 11sp chips, each with a 3
				// dp left margin.
				String[] tags = outdoorsInfo.getTags().split(",");
				if(tags != null){
					for (int i = 0; i < tags.length; i++) {
						final TextView textView = new TextView(mActivity);
						textView.setText(tags[i]);
						textView.setTextColor(Color.WHITE);
						textView.setTextSize(11);
						textView.setBackgroundResource(R.drawable.outdoors_item_type_bg);
						FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutParams.leftMargin = AppUtils.dpToPx(3);
						viewHolder.flowLayout.addView(textView,layoutParams);
					}
				}
			}
			viewHolder.timeText.setText(outdoorsInfo.getTravel_time());
			viewHolder.levelRb.setProgress(outdoorsInfo.getTotal_level());
			
			// The listener is set on every bind so it captures the item now shown in a recycled
			// row.
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//跳转详情
					Intent intent = new Intent(mActivity, OutdoorsInfoActivity.class);
					intent.putExtra("outdoorsInfo", outdoorsInfo);
					mActivity.startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		final class ViewHolder{
			View itemView;//整个条目
			ImageView imageImage;//图片
			TextView titleText;//名称
			TextView timeText;//时间
			TextView addressTv;//地点
			FlowLayout flowLayout;//标签
			RatingBar levelRb;//难度
		}
		
		/**
		 * Returns the last item's id, or "" when the list is empty.
		 */
		public String getLastId() {
			int count = list.size();
			return count > 0 ? list.get(count-1).getId() : "";
		}
		
	}
	
}
