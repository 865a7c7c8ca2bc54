/*
 * Lists the feed entries of the User passed as the "user" parcelable extra. The list supports
 * pull-to-refresh and load-more, and sits under a header showing that user's avatar, name, gender
 * and cover image. getFeeds is the only loader. Direction 0 replaces the adapter list, and
 * direction 1 appends entries after the adapter's last feed id. Its background callback marks the
 * entries that start a new day, and its UI callback updates the list and the footer state.
 */
package com.lordara.lordara.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.UserFeedAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.FriendApplyActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * 用户足迹
 */
public class UserFeedActivity extends BaseBackTextActivity {


	private LoadMoreListView mListView;
	private PullMoreListFrame mPullFrame;

	/**
	 * Taken from the intent and dereferenced at once in initView, so the extra must be present.
	 */
	private User user;
	private UserFeedAdapter myAdapter;
	private ImageView headerImage,userHeadImage,sexImage;
	private TextView usernameText,addButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EventBus.getDefault().register(this);
		
		user=getIntent().getParcelableExtra("user");
		
		setContentView(R.layout.activity_pull_list);
		initView();

		// The load-more footer shows its busy state before the first request; this first load uses
		// a different cache policy from pull-to-refresh, which is network-only.
		mListView.doMoreUI();
		getFeeds(0,0,CachePolicy.POLICY_ON_NET_ERROR);
	}

	private void initView() {

		initBackView();
		if(user.ui==loginUser.ui)
		titleText.setText("我的足迹");
		else
			titleText.setText((TextUtils.isEmpty(user.fal)?user.un:user.fal)+"的动态");
		rightButton.setVisibility(View.GONE);

		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setDoMoreEnable(true);
		mListView.setSelector(R.drawable.list_selector_trans);
		mListView.setDividerHeight(0);

		/**
		 * 下拉刷新
		 */
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				//下拉刷新
				mListView.setDoMoreEnable(true);
				// Refresh turns load-more back on and reloads the first page.
				getFeeds(0,0,CachePolicy.POLICY_NET_ONLY);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {

				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});

		//上拉加载更多
		mListView.setOnMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore() {

				// Load-more sends direction 1 with the adapter's last feed id as the anchor and
				// uses no cache.
				getFeeds(1,myAdapter.getLastFI(),CachePolicy.POLICY_NOCACHE);
			}
		});

		View headerView=View.inflate(this, R.layout.user_feed_header, null);
		sexImage=(ImageView) headerView.findViewById(R.id.sex_image);
		usernameText=(TextView) headerView.findViewById(R.id.username_text);
		addButton=(TextView) headerView.findViewById(R.id.add_button);
		headerImage=(ImageView) headerView.findViewById(R.id.header_image);
		userHeadImage=(ImageView) headerView.findViewById(R.id.head_image);

		mListView.addHeaderView(headerView);

		myAdapter=new UserFeedAdapter(this, new ArrayList<Feed>());
		mListView.setAdapter(myAdapter);

		//填充user信息
		if(user.ug==0)
			sexImage.setImageResource(R.drawable.user_sex_man_ic);
		else if(user.ug==1)
			sexImage.setImageResource(R.drawable.user_sex_woman_ic);
		else
			sexImage.setVisibility(View.GONE);
		ImageCacheUtil.bindImage(this, userHeadImage, user.iu,"media");
		usernameText.setText(TextUtils.isEmpty(user.fal)?user.un:user.fal);
		//按照比例压缩图片

		int mHeaderHeight=AppUtils.getScreenWidth()*3/5;
		headerImage.getLayoutParams().height=mHeaderHeight;
		// The cover drawable is chosen from the user's ub value.
		headerImage.setImageResource(AppUtils.getImageResourceById(this,user.ub));

		// The add-friend button shows only for another user who is not already a friend (isf 1).
		if(user.ui!=loginUser.ui&&user.isf!=1){
			
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					

					Intent toFriendApplyI=new Intent(UserFeedActivity.this, FriendApplyActivity.class);
					toFriendApplyI.putExtra("ui", user.ui);
					toFriendApplyI.putExtra("name", TextUtils.isEmpty(user.fal)?user.un:user.fal);
					startActivity(toFriendApplyI);
				}
			});
		}
	}


	/**
	 * direction and feedId are sent as d and fi only when feedId is non-zero, so the first-page
	 * request sends neither.
	 */
	private void getFeeds(final int direction, final int feedId, CachePolicy cachePolicy) {

		new HttpHelper(this).post(Request.getRequset("/feed/view"), cachePolicy,
				new AbstractHttpListener() {

			// These carry the parsed page from the background callback to the UI callback.
			List<Feed> list;
			int listSize;

			@Override
			public void doInBackground(Request request, Response response) {

				int state=response.getSuccess();
				if(state >= Constants.STATUS_SUCCESS){

					list = response.listFrom(Feed.class,"fsa");

					if (list == null) {
						list = new ArrayList<Feed>();
					}

					listSize = list.size();

					// A refresh starts from 0, so the first entry always shows its date. An append
					// starts from the last entry already shown, so if that entry is on day D and
					// the new ones fall on D, D and D+1, only the third gets fctShow true.
					long oldCreateTime=direction==0?0:myAdapter.getLastFct();
					
					
					for(int i=0;i<list.size();i++){
						
						Feed feed=list.get(i);
						
						if(oldCreateTime==0||!TimeUtil.isSameDayOfMillis(feed.fct,oldCreateTime))
							feed.fctShow=true;
						else
							feed.fctShow=false;
						
						// Each entry is compared with the one before it.
						oldCreateTime=feed.fct;
					}
				}
			}

			@Override
			public void doInUI(Request request, Response response) {

				int state=response.getSuccess();
				if(state >= Constants.STATUS_SUCCESS){

					if(direction==0){

						// A refresh swaps in the new list in place of the old one and ends the
						// pull animation.
						myAdapter.list=list;
						mListView.setDoMoreEnable(true);
						mPullFrame.refreshComplete();
					}else{

						myAdapter.list.addAll(list);
					}

					// Any state at or above success gets here; STATUS_NO_DATA or an empty page
					// ends load-more with the no-data footer.
					if(state!=Constants.STATUS_NO_DATA&&listSize!=0)
						mListView.doneMore();
					else 
						mListView.doneNoData();

					myAdapter.notifyDataSetChanged();
				}else{

					AppUtils.showMsgCenter(UserFeedActivity.this, response.getMsg());

					// On failure a refresh only stops its animation, while load-more shows the
					// error footer.
					if(direction==0) mPullFrame.refreshComplete();
					else mListView.doneError();
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {

				TreeMap<String, Object> params=new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("ui", user.ui);
				
				if(feedId != 0){

					params.put("d", direction);
					params.put("fi", feedId);
				}

				return params;
			}
		});
	}

	@Override
	protected View getLoadingTargetView() {
		// Loading, error and empty overlays cover the pull frame.
		return mPullFrame;
	}

	public void showError() {

		super.showError(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showLoading();
				mListView.setDoMoreEnable(true);
				// Retry re-enables load-more and reloads the first page from the network.
				getFeeds(0,0,CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				getFeeds(0,0,CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	
	public void onEventMainThread(AppBusEvent.FeedMyDel myDel) {
		
		// Positions at or beyond the list size are ignored; the position indexes the adapter list,
		// which does not include the header.
		if(myDel.position<myAdapter.list.size()){
			
			myAdapter.list.remove(myDel.position);
			
			myAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Pairs with the register call in onCreate.
		EventBus.getDefault().unregister(this);
	}
}
