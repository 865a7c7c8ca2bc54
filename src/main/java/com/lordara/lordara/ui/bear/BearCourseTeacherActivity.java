/*
 * Shows the teachers of the course whose id arrives as the "courseId" intent extra, loading them
 * from "/bearcamp/teachers" with the login token and that id. onCreate registers with EventBus,
 * builds the pull-to-refresh list, shows the loading view and makes the first request; a pull-down
 * repeats the same request from the network only. A successful response replaces the adapter's
 * list. Each row can open a friend request or the teacher's profile. A FriendEvent of type 5 then
 * marks matching teachers as applied, so their button turns checked and disabled.
 */
package com.lordara.lordara.ui.bear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.BearCourseTeacher;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.FriendApplyActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreListView;
import com.lordara.lordara.view.list.PullMoreListFrame;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class BearCourseTeacherActivity extends BaseBackTextActivity {

	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private UserListAdapter userAdapter;
	
	private String courseId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the extra is missing this stays null and is still sent as "course_id".
		this.courseId = getIntent().getStringExtra("courseId");
		
		// Registered before any event can be needed, and unregistered in onDestroy so the bus
		// drops this screen with it.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_pull_list);
		initView();
		initListener();
		
		showLoading();
		// Mode 0 means the result replaces the list. The first load passes POLICY_ON_NET_ERROR,
		// unlike the refresh, which passes POLICY_NET_ONLY.
		getUsers(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
	}

	private void initView() {
		
		initBackView();
		titleText.setText("教练");
		rightButton.setVisibility(View.GONE);
		
		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		mListView.setRefreshFrame(mPullFrame);

		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Refresh starts only when the list content can be pulled down, that is when it is
				// scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				onPullDownToRefresh();
			}
		});
		mListView.setOnMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				onPullUpToRefresh();
			}
		});

		mListView.setDividerHeight(0);
		mListView.setSelector(R.drawable.list_selector_trans);
		
		// The adapter starts empty; in mode 0 the response list replaces this one outright.
		List<BearCourseTeacher> list = new ArrayList<BearCourseTeacher>();
		userAdapter = new UserListAdapter(this, list);
		mListView.setAdapter(userAdapter);
	}

	private void initListener() {
		this.mListView.setMyScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
	}

	private void getUsers(final int mode, int startId, CachePolicy cachePolicy) {
		
		new HttpHelper(this).post(Request.getRequset("/bearcamp/teachers"), cachePolicy,
				new AbstractHttpListener() {

					// Both fields are filled on the background callback and read in doInUI only
					// under the same success check, so list stays null exactly when that check
					// fails.
					int listSize;
					List<BearCourseTeacher> list = null;
					
					@Override
					public void doInBackground(Request request, Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							list = response.listFrom(BearCourseTeacher.class, "teachers");
							listSize = list.size();
						}
					}
					
					@Override
					public void doInUI(Request request, Response response) {
	 
						int status = response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
							if (mode == 0) {
								// The adapter now holds the parsed list itself, so a later addAll
								// in the other mode grows that same object.
								userAdapter.list = list;
								// An empty result swaps the loading view for the empty view, whose
								// click retries; otherwise the overlay is just hidden.
								if (userAdapter.list.size() == 0){
									showEmpty();
								} else {
									hideLoading();
								}
								mListView.setDoMoreEnable(true);
								mPullFrame.refreshComplete();
							} else{
								
								userAdapter.list.addAll(list);
							}
	
							// Reached after every successful load, whichever mode it was.
							mListView.doneNoData();
							userAdapter.notifyDataSetChanged();
						} else {
	
							AppUtils.showMsgCenter(BearCourseTeacherActivity.this, response.getMsg());
							// On failure after a refresh, the error view appears only if no rows
							// are shown yet, so rows from an earlier load stay visible behind the
							// message.
							if (mode == 0) {
								mPullFrame.refreshComplete();
								if (userAdapter.list.size() == 0){
									showError();
								}
							}
							else
								mListView.doneError();
						}
					}
					
					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						// This is the activity's inherited loginUser, not the adapter's field of
						// the same name.
						params.put("tk", loginUser.tk);
						params.put("course_id", courseId);
						return params;
					}
	
				});
	}

	public void onPullDownToRefresh() {
		// Every refresh is a full reload (mode 0) that bypasses the cache.
		getUsers(0, 0, CachePolicy.POLICY_NET_ONLY);
	}

	public void onPullUpToRefresh() {
	}	

	@Override
	protected View getLoadingTargetView() {
		return mPullFrame;
	}
	
	public void showError(){
		// Retrying first re-shows loading and re-enables loading more, then runs the same reload
		// as a pull-down.
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				onPullDownToRefresh();
			}
		});
	}

	public void showEmpty(){
		// Same retry path as the error view.
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				onPullDownToRefresh();
			}
		});
	}
	
	/*
	 * user adapter
	 */
	class UserListAdapter extends SimpleBaseAdapter<BearCourseTeacher> {

		/**
		 * Read once from shared preferences when the adapter is built; it is used only to hide the
		 * button on the viewer's own row.
		 */
		private User loginUser;
		public UserListAdapter(Activity context, List<BearCourseTeacher> list) {
			super(context, list);
			loginUser = SharePrefUtil.getInstance().getLoginUser();
		}

		final class ViewHolder {
			View itemLayout;
			ImageView userImage;
			TextView usernameText;
			TextView contentText;
			TextView ageText;
			CheckedTextView addFriendButton;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final BearCourseTeacher user = list.get(position);
			if (convertView == null) {
				// Inflated without a parent; the holder is tagged on the new row so recycled rows
				// skip the lookups.
				convertView = inflater.inflate(R.layout.item_bear_course_teacher, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.itemLayout = convertView.findViewById(R.id.item_layout);
				holder.userImage = (ImageView) convertView.findViewById(R.id.head_image);
				holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
				holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
				holder.addFriendButton = (CheckedTextView) convertView.findViewById(R.id.add_friend);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ImageCacheUtil.bindImage(mActivity, holder.userImage, user.icon,R.drawable.lordara_item_bg);
			holder.usernameText.setText(user.name);
			holder.contentText.setText(user.introduction);
			
			// Three cases: the viewer's own row hides the button; isf 1 or 3 shows it checked and
			// disabled; any other value shows it unchecked, enabled and clickable. For example isf
			// 3, set after a friend request is sent, makes the row checked and no longer
			// clickable.
			if (user.id == loginUser.ui) {
				holder.addFriendButton.setVisibility(View.GONE);
			} else if (user.isf == 1) {
				holder.addFriendButton.setChecked(true);
				holder.addFriendButton.setVisibility(View.VISIBLE);
				holder.addFriendButton.setEnabled(false);
			} else if (user.isf == 3){
				holder.addFriendButton.setVisibility(View.VISIBLE);
				holder.addFriendButton.setChecked(true);
				holder.addFriendButton.setEnabled(false);
			}
			else{
				holder.addFriendButton.setVisibility(View.VISIBLE);
				holder.addFriendButton.setChecked(false);
				// a recycled row may have been disabled for a friend
				holder.addFriendButton.setEnabled(true);
				holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
						Intent i = new Intent(mActivity, FriendApplyActivity.class);
						i.putExtra("name", user.name);
						// The teacher's id goes out under the key "ui", the same key the profile
						// screen below receives.
						i.putExtra("ui", user.id);
						// The FriendEvent handler below finds the row to update by the user's id.
						i.putExtra("position", position);
						mActivity.startActivity(i);
	   	 			}
	   	 		});
			}
			
			// Bound again on every getView call, so a recycled row always opens the teacher it now
			// shows.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mActivity, UserInfoActivity.class);
					i.putExtra("ui", user.id);
					mActivity.startActivity(i);
				}
			});
			return convertView;
		}

		/**
		 * Returns the id of the last row, or 0 for an empty list; for ids 4 then 9 it gives 9.
		 */
		public int getLastId() {
			int size = list.size();
			return size > 0 ? list.get(size - 1).id : 0;
		}

	}
	
	/**
	 * EventBus calls this on the main thread, so the list and adapter can be touched directly.
	 * Only type 5 is handled; other types change nothing.
	 */
	public void onEventMainThread(AppBusEvent.FriendEvent event) {
		switch (event.type) {
		case 5:
			
			// The row is found by the user's id, not by event.position, since the event also
			// reaches screens that did not send it.
			for (BearCourseTeacher beUser : this.userAdapter.list) {
				if (beUser.id == event.ui) {
					// Every row with a matching id is updated, and the redraw below then shows
					// them checked and disabled.
					beUser.isf = 3;
				}
			}
			this.userAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate.
		EventBus.getDefault().unregister(this);
	}
}
