/*
 * Shows one of four user lists (likes, following, fans or suggested users), chosen by the "type"
 * intent extra, and pages it through a pull-to-refresh frame with a load-more list. Each load goes
 * through getUsers, which posts the chosen path, parses the user array on a background thread and
 * then either replaces or extends the adapter's list on the UI thread. The first load may fall
 * back to the cache on a network error, pull-down always goes to the network, and load-more skips
 * the cache. EventBus events mark rows whose friend request was sent and close the screen once the
 * login token is gone.
 */
package com.lordara.lordara.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.FriendApplyActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class UserListActivity extends BaseBackTextActivity {
	private LoadMoreListView mListView;
	private PullMoreListFrame mPullFrame;
	private UserListAdapter userAdapter;
	/**
	 * Only the likes list uses this; it is sent as "fi" on every likes request.
	 */
	private int fromId;
	/**
	 * Cursor copied from the last row just before a load-more; getParams reads it for the likes
	 * list.
	 */
	private int lastLi;
	/**
	 * Only the following and fans lists use this; it defaults to the logged-in user's ui when the
	 * extra is absent.
	 */
	private int targetUserId;
	// 0: likes, 1: following, 2: fans, 3: suggested users
	private int type;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Registered before any request starts, so an event that arrives during the first load
		// still reaches this screen; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_pull_list);
		type = getIntent().getIntExtra("type", 0);
		if (type != 0) {
			targetUserId = getIntent().getIntExtra("ui", loginUser.ui);
		}else {
			fromId = getIntent().getIntExtra("fi",0);
		}
		initView();
		initListener();
		showLoading();
		if (type == 0) {
			getUsers("/like/list",0, 0,CachePolicy.POLICY_ON_NET_ERROR);
		}else if(type == 3){
			getUsers("/feed/suggestUser",0, 0,CachePolicy.POLICY_ON_NET_ERROR);
		}else {
			getUsers("/follow/list",0, 0,CachePolicy.POLICY_ON_NET_ERROR);
		}
	}
	
	private void initView() {
		initBackView();
		if (type == 0) {
			titleText.setText("赞列表");	
		}else if(type == 1){
			titleText.setText("关注的人");	
		}else if(type == 2){
			titleText.setText("粉丝");
		}else if(type == 3){
			titleText.setText("可能感兴趣的人");
		}
		rightButton.setVisibility(View.GONE);
		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);
		// A pull-down re-enables load-more for every list except suggested users, then reloads the
		// first page.
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				mListView.setDoMoreEnable(type!=3);
				onPullDownToRefresh();
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		
		mListView.setOnMoreListener(new OnLoadMoreListener(){
			@Override
			public void onLoadMore() {
				onPullUpToRefresh();
			}
		});
		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		userAdapter = new UserListAdapter(this, new ArrayList<User>());
		mListView.setAdapter(userAdapter);
	}
	private void initListener() {
		mListView.setMyScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	/**
	 * loadMore is 0 to replace the list and 1 to append to it, and that value is also sent as "d".
	 * lastId is the paging cursor. The listener fields list and listSize are filled in
	 * doInBackground and read later in doInUI.
	 */
	private void getUsers(final String task,final int loadMore,final int lastId,CachePolicy cachePolicy){
		new HttpHelper(this).post(Request.getRequset(task), cachePolicy, new AbstractHttpListener() {
			List<User> list = null;
			int listSize;
			@Override
			public void doInBackground(Request request, Response response) {
				// On failure list stays null and listSize stays 0; doInUI handles that case in its
				// own failure branch.
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					// Each path returns its users under a different key ("la", "fa" or "sua"), so
					// the task string picks the key.
					if (task.equals("/like/list")) {
						list = response.listFrom(User.class,"la");
					}else if (task.equals("/follow/list")) {
						list = response.listFrom(User.class,"fa");
					}else if (task.equals("/feed/suggestUser")) {
						list = response.listFrom(User.class,"sua");
					}
					// A missing array becomes an empty list, so doInUI can assign or append it
					// without a null check.
					if (list == null) {
						list = new ArrayList<User>();
					}
					// fill in a missing role from the cached user
					for (User user : list) {
						int role = UserUtil.getUserRole(user);
						if (role == 0) {
							User userTem = ModelCacheUtil.getInstance().getUser(""+user.ui);
							if(userTem != null){
								user.role = userTem.role;
							}
						}
					}
					listSize = list.size();
				}
			}
			@Override
			public void doInUI(Request request, Response response) {
				int responseState = response.getSuccess();
				if (responseState >= Constants.STATUS_SUCCESS) {
					if (task.equals("/like/list") || task.equals("/follow/list")|| task.equals("/feed/suggestUser")) {
						// A first page replaces the adapter's list wholesale, so rows loaded from
						// the cache are dropped when the network reply arrives.
						if (loadMore == 0) {
							userAdapter.list = list;
							if (userAdapter.list.size() == 0) 	showEmpty();
							else hideLoading();
							mListView.setDoMoreEnable(type!=3);
							mPullFrame.refreshComplete();
						}else {
							userAdapter.list.addAll(list);
						}
						// A short but non-empty page still counts as "more". Only the no-data
						// status or an empty page ends paging.
						if (responseState == Constants.STATUS_NO_DATA || listSize == 0){
							mListView.doneNoData();
						}else {
							mListView.doneMore();
						}
						userAdapter.notifyDataSetChanged();
					}
				}else {
					AppUtils.showMsgCenter(UserListActivity.this, response.getMsg());
					// A failed first page shows the error view only when no rows are on screen, so
					// cached rows stay visible. A failed load-more marks only the footer.
					if (loadMore == 0 ) {
						mPullFrame.refreshComplete();
						if (userAdapter.list.size() ==0) {
							showError();
						}
					}else {
						mListView.doneError();
					}
				}
			}
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				// TreeMap keeps the parameters sorted by key.
				TreeMap<String, Object> map = new TreeMap<String, Object>();	
				if (task.equals("/like/list")) {
					map.put("tk", loginUser.tk);
					map.put("fi", fromId);
					// For example, with 20 likes loaded and the last row's li at 57, a load-more
					// sends li=57 and d=1 along with tk and fi.
					if (loadMore!=0) {
						map.put("li", lastLi);
						map.put("d", loadMore);
					}
				}else if (task.equals("/follow/list")) {
					map.put("tk", loginUser.tk);
					map.put("ui", targetUserId);
					// flt is the screen type itself, 1 for following and 2 for fans.
					map.put("flt", type);
					if (loadMore!=0) {
						map.put("fti", lastId);
						map.put("d", loadMore);
					}
				}else if (task.equals("/feed/suggestUser")) {
					map.put("tk", loginUser.tk);
				}
				return map;
			}
			
		});
	}
	public void onPullDownToRefresh() {
		if (type == 0) {
			getUsers("/like/list",0, 0, CachePolicy.POLICY_NET_ONLY);
		}else if(type == 3){
			getUsers("/feed/suggestUser",0, 0,CachePolicy.POLICY_NET_ONLY);
		}else {
			getUsers("/follow/list",0, 0, CachePolicy.POLICY_NET_ONLY);
		}
	}
	/**
	 * Suggested users have no cursor, so a load-more there reloads the whole first page instead of
	 * appending.
	 */
	public void onPullUpToRefresh() {
		if (type == 0) {
			// The cursor is stored in lastLi before the call because the likes request reads the
			// field, not the lastId argument.
			lastLi = userAdapter.getLastLi();
			getUsers("/like/list",1, lastLi,CachePolicy.POLICY_NOCACHE);
		}else if(type == 3){
			getUsers("/feed/suggestUser",0, 0,CachePolicy.POLICY_NOCACHE);
		}else {
			// For following and fans, the last row's li is passed as lastId and sent as "fti".
			lastLi = userAdapter.getLastLi();
			getUsers("/follow/list",1, lastLi, CachePolicy.POLICY_NOCACHE);
		}
	}
	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}
	public void showError(){
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				// Load-more is turned back on even for suggested users; the next successful first
				// page turns it off again for them.
				mListView.setDoMoreEnable(true);
				onPullDownToRefresh();
			}
		});
	}
	public void showEmpty(){
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				onPullDownToRefresh();
			}
		});
	}
	
	public void onEventMainThread(AppBusEvent.FriendEvent event) {
		if (event.type == 5) {
			// Rows are matched by event.ui, the user the request went to, since the event also
			// reaches screens that did not send it. isf 3 hides the add button for that row.
			for (User user : userAdapter.list) {
				if (user.ui == event.ui) {
					user.isf = 3;
				}
			}
			userAdapter.notifyDataSetChanged();
		}
	};
	public void onEventMainThread(AppBusEvent.UserEvent event) {
		if (event.type == 6) {
			// The login user is read again from shared preferences, and the screen closes when no
			// user or token remains.
			loginUser = SharePrefUtil.getInstance().getLoginUser();
			refreshLoginView();
		}
	};
	private void refreshLoginView() {
		if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
			finish();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	class UserListAdapter extends SimpleBaseAdapter<User> {
		/**
		 * A separate snapshot taken when the adapter is built; it decides only which row is the
		 * viewer's own.
		 */
		private User loginUser;
		public UserListAdapter(Activity context, List<User> list) {
			super(context, list);
			loginUser = SharePrefUtil.getInstance().getLoginUser();
		}
		final class ViewHolder {
			ImageView userImage;
			ImageView userImageIco;
			TextView usernameText;
			TextView contentText;
			TextView timeText;
			ImageView addFriendButton;
			TextView sexText;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final User user = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				// The ViewHolder is stored on a new row once, so a recycled row skips the
				// findViewById lookups.
				convertView = inflater.inflate(R.layout.item_new_user, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.userImage = (ImageView) convertView.findViewById(R.id.user_item_image);
				holder.userImageIco = (ImageView) convertView.findViewById(R.id.user_head_small_iv);
				holder.usernameText = (TextView) convertView.findViewById(R.id.user_name_text);
				holder.contentText = (TextView) convertView.findViewById(R.id.user_info_text);
				holder.addFriendButton = (ImageView) convertView.findViewById(R.id.add_friend_button);
				holder.sexText = (TextView) convertView.findViewById(R.id.user_sex_text);
				holder.timeText = (TextView) convertView.findViewById(R.id.user_time_text);
			}else {
				 holder = (ViewHolder) convertView.getTag();
			}
			// The placeholder follows gender: ug 1 gets the women's default, and every other value
			// gets the men's.
			ImageCacheUtil.bindImage(mActivity, holder.userImage, user.iu, user.ug == 1?"womanSmall":"manSmall");
			holder.usernameText.setText(user.un);
			holder.contentText.setText(user.usd);
			holder.userImageIco.setImageResource(UserUtil.getUserHeadSmallIcoRes(UserUtil.getUserRole(user)));
			// ug 0 and 1 map to the two sexes, and any other value shows the undisclosed label.
			switch (user.ug) {
			case 0:
				holder.sexText.setText("男");
				break;
			case 1:
				holder.sexText.setText("女");
				break;
			default:
				holder.sexText.setText("保密");
				break;
			}
			// The viewer's own row is checked first, so it never shows the add button, whatever
			// its isf value.
			if (user.ui == loginUser.ui) {
				holder.addFriendButton.setVisibility(View.GONE);
			}else if(user.isf == 1){
				holder.addFriendButton.setVisibility(View.GONE);
			}else if(user.isf == 2){
				holder.addFriendButton.setVisibility(View.VISIBLE);
				holder.addFriendButton.setEnabled(true);
				
				holder.addFriendButton.setVisibility(View.VISIBLE);
				// The listener is set again on every bind because the row and its position change
				// when a view is recycled.
				holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, FriendApplyActivity.class);
						intent.putExtra("name", user.un);
						intent.putExtra("ui", user.ui);
						// The FriendEvent carries the user's ui, so the matching row can be marked.
						intent.putExtra("position", position);
						mActivity.startActivity(intent);
					}
				});
			}else if(user.isf == 3){
				holder.addFriendButton.setVisibility(View.VISIBLE);
				holder.addFriendButton.setVisibility(View.GONE);
				holder.addFriendButton.setEnabled(false);
				
			}
			// Tapping anywhere on the row opens that user's profile by ui.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, UserInfoActivity.class);
					intent.putExtra("ui", user.ui);
					mActivity.startActivity(intent);
				}
			});
			return convertView;
		}
		public int getLastLi(){
			int size = list.size();
			// Returns 0 for an empty list. For example, with three rows whose li values are 12, 9
			// and 4, it returns 4.
			return size > 0 ? list.get(size-1).li : 0;
		}
		public int getLastUi() {
			int size = list.size();
			// Like getLastLi, but it returns the last row's ui, or 0 when the list is empty.
			return size > 0 ? list.get(size-1).ui : 0;
		}
	}
}
