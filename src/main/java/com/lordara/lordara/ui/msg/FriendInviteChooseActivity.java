/*
 * Lets the user pick friends from an alphabetical list, either to invite them to an existing group
 * or to hand them back to the caller. The intent gives gi (groupId, 0 when absent) and an optional
 * users list of earlier picks. After a 500 ms delay /friend/list is loaded, marked against those
 * picks and turned into header-grouped rows for FollowChooseAdapter. Ticking rows reaches
 * onUserChoose, which keeps chooseUsers and an avatar strip in step. Confirm sends /group/invite
 * when groupId > 0, otherwise posts GroupEvent type 7; the search box filters rows by name.
 */
package com.lordara.lordara.ui.msg;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.contact.CharacterParser;
import com.lordara.lordara.helper.contact.SideBar;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.FollowChooseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.CircularImage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class FriendInviteChooseActivity extends BaseBackTextActivity
		implements FollowChooseAdapter.UserChooseListener {

	private FollowChooseAdapter mAdapter;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	private ListView mListView;
	private EditText searchEdit;
	private LinearLayout searchLayout;
	private SideBar sideBar;
	private LinearLayout chooseView;
	/**
	 * Current picks; with groupId 0 they start from the caller's list, with groupId > 0 they are
	 * emptied once friends load, so only picks made here are sent.
	 */
	private ArrayList<User> chooseUsers;

	private long groupId;
	/**
	 * Sorted friends from the last successful load, without header rows; filterData searches it
	 * and restores it.
	 */
	private List<User> users;

	/**
	 * These fields are only read as request params, and getFriends' own distance and
	 * friendTypeIndex parameters shadow the first two inside the listener.
	 */
	private int distance;
	private int friendTypeIndex;
	private int filterType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendchoose);
		groupId = getIntent().getLongExtra("gi", 0);

		chooseUsers = getIntent().getParcelableArrayListExtra("users");

		if (chooseUsers == null) {
			chooseUsers = new ArrayList<User>();
		}

		initView();
		// The first load waits 500 ms; the retries from the error and empty pages reuse the same
		// arguments.
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				getFriends(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		}, 500);

	}

	private void initView() {
		initBackView();
		titleText.setText("邀请好友");
		rightButton.setText("确定");

		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		chooseView = (LinearLayout) findViewById(R.id.choose_view);
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		mListView = (ListView) findViewById(R.id.listview);
		sideBar = (SideBar) findViewById(R.id.sidrbar);

		mAdapter = new FollowChooseAdapter(this, new ArrayList<User>());

		mAdapter.setUserChooseListener(this);
		mListView.setAdapter(mAdapter);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mListView.setSelection(position);
				}
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent with no picks; groupId > 0 invites through the server, otherwise
				// the picks go on the bus as GroupEvent type 7 and the screen closes.
				if (chooseUsers.size() > 0) {
					if (groupId > 0) {
						doInvite();
					} else {
						EventBus.getDefault().post(
								new AppBusEvent.GroupEvent(7, chooseUsers));
						finish();
					}
				} else {
					AppUtils.showMsgCenter(FriendInviteChooseActivity.this,
							"你还没有选择任何会员");
				}
			}
		});

		searchEdit.addTextChangedListener(myTextWatcher);
	}

	/**
	 * Empty text shows users again. Otherwise a user matches when un contains the text or
	 * getSelling(un) starts with it, both case-sensitive, so "li" matches "Julia". Matches are
	 * regrouped under headers without re-sorting, as users is already sorted. Nothing happens
	 * before the first successful load.
	 */
	private synchronized void filterData(String filterStr) {
		if (users != null) {
			List<User> filterDateList = new ArrayList<User>();

			if (TextUtils.isEmpty(filterStr)) {
				mAdapter.list = users;
				mAdapter.notifyDataSetChanged();
			} else {
				filterDateList.clear();
				for (User sortModel : users) {
					String name = sortModel.un;
					if (name.indexOf(filterStr.toString()) != -1
							|| characterParser.getSelling(name).startsWith(
									filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
				mAdapter.list = generateData(filterDateList);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	TextWatcher myTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			filterData(s.toString());
		}
	};

	private void getFriends(final int distance, final int friendTypeIndex,
			final CachePolicy cachePolicy) {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/friend/list"), cachePolicy,
				new AbstractHttpListener() {
					List<User> serverList;

					@Override
					public void doInBackground(Request request,
							Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							// users is replaced on each success, so filtering works on the latest
							// result; a missing fa array becomes an empty list.
							users = response.listFrom(User.class, "fa");
							if (users == null) {
								users = new ArrayList<User>();
							}
							serverList = generateDataset(users);
							// For a group the caller's picks only mark friends unable in
							// generateDataset above; clearing them afterwards keeps the invite to
							// picks made here.
							if (groupId > 0) {
								chooseUsers.clear();
							}
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							mAdapter.list = serverList;
							if (mAdapter.list.size() == 0) {
								showEmpty();
							} else {
								hideLoading();
							}
							mAdapter.notifyDataSetChanged();
							// Only with groupId 0 are the caller's picks drawn in the avatar strip
							// at load; for a group they were just cleared.
							if(groupId==0){
								initChooseView();
							}
						} else {
							AppUtils.showMsgCenter(
									FriendInviteChooseActivity.this,
									response.getMsg());
							if (mAdapter.list.size() == 0) {
								showError();
							}
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("ui", loginUser.ui);
						params.put("flt", filterType);
						params.put("d", distance);
						// fti is sent only with a non-zero distance, and the calls here always
						// pass 0, so it is left out.
						if (distance != 0) {
							params.put("fti", friendTypeIndex);
						}
						return params;
					}
				});
	}

	private void doInvite() {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/group/invite"), "正在发送邀请...",
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						// Unlike the list load, which accepts any status >= STATUS_SUCCESS, the
						// invite counts only an exact STATUS_SUCCESS; then it posts InviteFinish
						// and GroupEvent type 6 with the picks and closes.
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(
									FriendInviteChooseActivity.this, "邀请已发送");
							EventBus.getDefault().post(
									AppBusEvent.InviteFinish.instance());
							EventBus.getDefault().post(
									new AppBusEvent.GroupEvent(6, chooseUsers));
							finish();
						} else {
							AppUtils.showMsgCenter(
									FriendInviteChooseActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("gi", groupId);
						// gma is a JSON array of the picks' ui values in pick order; picks with ui
						// 12 and 34 give [12,34].
						List<Integer> gma = new ArrayList<Integer>();
						for (int i = 0; i < chooseUsers.size(); i++) {
							gma.add(chooseUsers.get(i).ui);
						}
						params.put("gma", new Gson().toJson(gma));
						return params;
					}
				});
	}

	@Override
	protected View getLoadingTargetView() {
		return mListView;
	}

	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				getFriends(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				getFriends(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	/**
	 * Friends found in chooseUsers, by User.equals, become unable for a group or checked
	 * otherwise. sortLetters is the upper-cased first character of getSelling(un), or "#" when not
	 * A–Z. The input is then sorted in place and grouped into rows.
	 */
	public List<User> generateDataset(List<User> list) {
		for (int i = 0; i < list.size(); i++) {
			User user = list.get(i);

			if ((chooseUsers != null) && (chooseUsers.contains(user))) {

				if (groupId > 0) {
					user.unable = true;
				} else {
					user.checked = true;
				}
			}

			String pinyin = characterParser.getSelling(user.un);
			String sortString = pinyin.substring(0, 1).toUpperCase();

			if (sortString.matches("[A-Z]")) {
				user.sortLetters = sortString.toUpperCase();
			} else {
				user.sortLetters = "#";
			}
		}

		Collections.sort(list, pinyinComparator);
		return generateData(list);

	}

	/**
	 * Expects input already sorted, so each letter's users follow its single type 1 header, which
	 * carries the letter in sortLetters and un; unlike FriendFragment's version it adds no top
	 * row.
	 */
	private List<User> generateData(List<User> list) {
		List<User> newList = new ArrayList<User>();
		List<String> sectionList = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			User user = list.get(i);

			if (!sectionList.contains(user.sortLetters)) {
				User section = new User();
				section.type = 1;
				section.sortLetters = user.sortLetters;
				section.un = user.sortLetters;
				newList.add(section);
				sectionList.add(user.sortLetters);
			}
			user.type = 0;
			newList.add(user);
		}
		// postInvalidate is the View call Android allows off the UI thread, and this runs from
		// doInBackground through generateDataset.
		sideBar.postInvalidate();
		return newList;
	}

	class PinyinComparator implements Comparator<User> {

		@Override
		public int compare(User o1, User o2) {
			if (o1.sortLetters.equals(o2.sortLetters)) {
				return 0;
			} else if (o1.sortLetters.equals("@") || o2.sortLetters.equals("#")) {
				return -1;
			} else if (o1.sortLetters.equals("#")
					|| o2.sortLetters.equals("@")) {
				return 1;
			} else {
				return o1.sortLetters.compareTo(o2.sortLetters);
			}

		}

	}

	/**
	 * The adapter calls this after a row's checked flag changes: checked adds the user and an
	 * avatar, unchecked removes both. With any pick the confirm text gains the count, e.g. (3) for
	 * three, and the avatar strip replaces the search box.
	 */
	@Override
	public void onUserChoose(User follow) {
		if (follow.checked) {
			addChooseView(follow);
			chooseUsers.add(follow);
		} else {
			removeChooseView(follow);
			chooseUsers.remove(follow);
		}

		if (chooseUsers.size() > 0) {
			rightButton.setText("确定(" + chooseUsers.size() + ")");
			chooseView.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
		} else {
			rightButton.setText("确定");
			chooseView.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
		}

	}

	private void addChooseView(User follow) {
		// Avatars are 30 dp square (30 × density pixels, e.g. 90 px at density 3) with a left
		// margin from getMediaHeight. The user is kept under tag_holder for removeChooseView. A ug
		// of 1 picks the womanMedia key, any other value manMedia.
		int width = (int) (30 * AppUtils.getDensity());
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width,
				width);
		ll.setMargins(AppUtils.getMediaHeight(), 0, 0, 0);
		ImageView imageView = new CircularImage(this);
		imageView.setLayoutParams(ll);
		imageView.setTag(R.id.tag_holder, follow);
		chooseView.addView(imageView);
		ImageCacheUtil.bindImage(this, imageView, follow.iu,
				follow.ug == 1 ? "womanMedia" : "manMedia");
	}

	/**
	 * Removes child views whose tag_holder tag equals the user, compared with equals.
	 */
	private void removeChooseView(User follow) {
		for (int i = 0; i < chooseView.getChildCount(); i++) {
			View v = chooseView.getChildAt(i);
			Object o = v.getTag(R.id.tag_holder);
			if (o != null && o.equals(follow)) {
				chooseView.removeView(v);
			}
		}
	}

	/**
	 * Rebuilds the strip from chooseUsers after a load; with no picks it hides the strip and
	 * stops. Unlike onUserChoose it leaves searchLayout as it is.
	 */
	private void initChooseView() {
		if (chooseUsers.size() > 0) {
			rightButton.setText("确定(" + chooseUsers.size() + ")");
			chooseView.setVisibility(View.VISIBLE);
		} else {
			rightButton.setText("确定");
			chooseView.setVisibility(View.GONE);
			return;
		}

		chooseView.removeAllViews();
		int width = (int) (30 * AppUtils.getDensity());
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width,
				width);
		ll.setMargins(AppUtils.getMediaHeight(), 0, 0, 0);
		for (int i = 0; i < chooseUsers.size(); i++) {
			User follow = chooseUsers.get(i);
			ImageView imageView = new CircularImage(this);
			imageView.setTag(R.id.tag_holder, follow);
			imageView.setLayoutParams(ll);
			ImageCacheUtil.bindImage(this, imageView, follow.iu,
					follow.ug == 1 ? "womanMedia" : "manMedia");
			chooseView.addView(imageView);
		}
	}
}
