/*
 * Lists the classmates of one camp course, given by the "courseId" intent extra, with a friend
 * button on each row. getUsers posts /bearcamp/classmates and parses the students array in
 * doInBackground. In doInUI it either replaces the adapter list (direction 0, used for the first
 * load and for pull-to-refresh) or appends to it, switching among the loading, empty and error
 * states. Tapping an enabled friend button opens FriendApplyActivity; a later FriendEvent of type
 * 5 on the EventBus sets is_friend to 3 for that user in the adapter list and redraws. The
 * activity registers with the bus in onCreate and unregisters in onDestroy.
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
import com.lordara.lordara.model.BearCourseStudent;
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

public class BearCourseStudentActivity extends BaseBackTextActivity {
	private PullMoreListFrame mPullFrame;
	private LoadMoreListView mListView;
	private UserListAdapter userAdapter;
	private String courseId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		courseId = getIntent().getStringExtra("courseId");
		// Registered before the first load so that FriendEvents posted while this screen is alive
		// reach onEventMainThread; onDestroy pairs it with unregister.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_pull_list);
		initView();
		initListener();
		// The loading state covers mPullFrame (see getLoadingTargetView) until doInUI swaps in the
		// list, empty or error state. The first load uses POLICY_ON_NET_ERROR, whereas
		// pull-to-refresh uses POLICY_NET_ONLY.
		showLoading();
		getUsers(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
	}

	private void initView() {
		initBackView();
		titleText.setText("学友");
		rightButton.setVisibility(View.GONE);

		mPullFrame = (PullMoreListFrame) findViewById(R.id.pull_frame);
		mListView = mPullFrame.getListView();
		// Links the list to its pull frame; the PtrHandler below starts a full reload on pull-down
		// only when PtrDefaultHandler reports that the content can be pulled down.
		mListView.setRefreshFrame(mPullFrame);
		mPullFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				onPullDownToRefresh();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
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
		// Starts with an empty list, so a failed first load sees size 0 and shows the error view.
		List<BearCourseStudent> list = new ArrayList<BearCourseStudent>();
		userAdapter = new UserListAdapter(this, list);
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

	@SuppressWarnings("unchecked")
	private void getUsers(final int direction, final int firstIndex,
			CachePolicy cachePolicy) {
		new HttpHelper(this).post(
				Request.getRequset("/bearcamp/classmates"), cachePolicy, new AbstractHttpListener() {
					int listSize;
					List<BearCourseStudent> list = null;

					@Override
					public void doInBackground(Request request, Response response) {
						int status = response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
							list = response.listFrom(BearCourseStudent.class, "students");
							listSize = list.size();
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
							// Direction 0 replaces the adapter's list wholesale with the parsed
							// one, so a refresh drops the previous rows; any other direction
							// appends. An empty first page switches to the empty view, which
							// offers a retry.
							if (direction == 0) {
								userAdapter.list = list;
								// 如果是空数据显示空画面
								if (userAdapter.list.size() == 0) {
									showEmpty();
								} else {
									hideLoading();
								}
								mListView.setDoMoreEnable(true);
								mPullFrame.refreshComplete();
							} else {
								userAdapter.list.addAll(list);
							}
							// Runs after every successful load, in both branches, before the
							// adapter is told to redraw.
							mListView.doneNoData();
							userAdapter.notifyDataSetChanged();

						} else {
							// On failure the server message is shown. A refresh with no rows yet
							// falls back to the error view, while a failed append only calls
							// doneError on the list and the existing rows stay.
							AppUtils.showMsgCenter(BearCourseStudentActivity.this,
									response.getMsg());
							if (direction == 0) {
								mPullFrame.refreshComplete();
								// 处理第一次进来时的错误状态
								if (userAdapter.list.size() == 0) {
									showError();
								}
							} else {
								mListView.doneError();
							}
						}

					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {

						// Sent as tk and course_id, sorted by key in the TreeMap.
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("course_id", courseId);
						return params;

					}
				});

	}

	public void onPullDownToRefresh() {
		getUsers(0, 0, CachePolicy.POLICY_NET_ONLY);
	}

	public void onPullUpToRefresh() {

	}

	@Override
	protected View getLoadingTargetView() {
		// Supplies the view that the base activity's loading, empty and error states are applied
		// to.
		return mPullFrame;
	}

	/**
	 * The error and empty views retry the same way: show loading, re-enable load-more, then reload
	 * from the network through onPullDownToRefresh.
	 */
	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				onPullDownToRefresh();
			}
		});
	}

	/**
	 * Shown when a refresh returns zero students.
	 */
	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				mListView.setDoMoreEnable(true);
				onPullDownToRefresh();
			}
		});
	}

	class UserListAdapter extends SimpleBaseAdapter<BearCourseStudent> {
		public UserListAdapter(Activity context, List<BearCourseStudent> list) {
			super(context, list);

		}

		/**
		 * Read once when the adapter is built; getView compares each row's uid against its ui to
		 * hide the friend button on the user's own row.
		 */
		private User loginUser = SharePrefUtil.getInstance().getLoginUser();

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final BearCourseStudent user = list.get(position);
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder stored
			// as the tag, while a reused row takes its holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_bear_course_student, null);
				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.itemLayout = convertView.findViewById(R.id.item_layout);
				holder.userImage = (ImageView) convertView.findViewById(R.id.head_image);
				holder.sexImage = (ImageView) convertView.findViewById(R.id.sex_image);
				holder.usernameText = (TextView) convertView.findViewById(R.id.username_text);
				holder.ageText = (TextView) convertView.findViewById(R.id.age_text);
				holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
				holder.addFriendButton = (CheckedTextView) convertView.findViewById(R.id.add_friend);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ImageCacheUtil.bindImage(mActivity, holder.userImage,
					user.icon, R.drawable.lordara_item_bg);
			holder.usernameText.setText(user.nick_name);
			holder.ageText.setText("年龄：" + user.age);
			holder.contentText.setText("露营次数：" + user.exp);
			// Every branch sets visibility, checked and enabled state explicitly, because a
			// recycled row keeps whatever its previous user left. is_friend 1 and 3 both show a
			// checked, disabled button, so a listener left over on a recycled row cannot fire; any
			// other value shows an unchecked, enabled button.
			if (user.uid == loginUser.ui) {
				holder.addFriendButton.setVisibility(View.GONE);
			} else {
				if (user.is_friend == 1) {
					holder.addFriendButton.setChecked(true);
					holder.addFriendButton.setVisibility(View.VISIBLE);
					holder.addFriendButton.setEnabled(false);
				} else if (user.is_friend == 3) {
					holder.addFriendButton.setChecked(true);
					holder.addFriendButton.setVisibility(View.VISIBLE);
					holder.addFriendButton.setEnabled(false);
				} else {
					holder.addFriendButton.setVisibility(View.VISIBLE);
					holder.addFriendButton.setChecked(false);
					holder.addFriendButton.setEnabled(true);
					holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mActivity, FriendApplyActivity.class);
							intent.putExtra("name", user.nick_name);
							intent.putExtra("ui", user.uid);
							// onEventMainThread later finds the row again by the user's uid.
							intent.putExtra("position", position);
							mActivity.startActivity(intent);
						}
					});
				}
			}
			// Gender 0 and 1 pick the two icons; any other value hides the icon, so a recycled row
			// does not keep its previous user's icon.
			if (user.gender == 0) {
				holder.sexImage.setVisibility(View.VISIBLE);
				holder.sexImage.setImageResource(R.drawable.user_sex_man_ic);
			} else if (user.gender == 1) {
				holder.sexImage.setVisibility(View.VISIBLE);
				holder.sexImage.setImageResource(R.drawable.user_sex_woman_ic);
			} else {
				holder.sexImage.setVisibility(View.GONE);
			}
			holder.itemLayout.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, UserInfoActivity.class);
					intent.putExtra("ui", user.uid);
					mActivity.startActivity(intent);

				}
			});
			return convertView;
		}

		/**
		 * Returns the uid of the last row, or 0 for an empty list; with uids 7, 12 and 30 it
		 * returns 30.
		 */
		public int getLastId() {
			int size = list.size();
			return size > 0 ? list.get(size - 1).uid : 0;
		}

		final class ViewHolder {
			View itemLayout;
			ImageView userImage;
			ImageView sexImage;
			TextView usernameText;
			TextView ageText;
			TextView contentText;
			CheckedTextView addFriendButton;
		}
	}

	public void onEventMainThread(AppBusEvent.FriendEvent event) {
		switch (event.type) {
		case 5:
			// Type 5 sets is_friend to 3 for every row whose uid matches event.ui, which getView
			// then renders as a checked, disabled button. For example, event.ui 42 updates only
			// the row with uid 42; other event types are ignored.
			for (BearCourseStudent user : userAdapter.list) {
				if (user.uid == event.ui) {
					user.is_friend = 3;
				}
			}
			userAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
