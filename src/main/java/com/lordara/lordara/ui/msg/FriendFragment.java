/*
 * Shows the logged-in user's friends as an alphabetical list with letter headers and a side bar,
 * and keeps it current from bus events. onActivityCreated registers with EventBus, builds the
 * views and defers a /friend/list request. generateDataset turns the parsed list into adapter
 * rows, and a successful load then asks ModelGetHelper for LeaderCheckBean data the adapter lacks.
 * Add, delete and update events edit the field list and rebuild the rows, and onDestroy
 * unregisters from the bus.
 */
package com.lordara.lordara.ui.msg;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.helper.contact.CharacterParser;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.helper.contact.SideBar;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.LeaderCheckInfosGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.adapter.FriendListAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class FriendFragment extends BaseFragment {

	/**
	 * Raw friends from the last successful response, without header rows; addUser, updateUser and
	 * delUser edit it and rebuild the adapter rows from it.
	 */
	private List<User> list = new ArrayList<User>();
	private FriendListAdapter mAdapter;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private PinnedSectionListView mListView;
	private SideBar sideBar;
	private ModelGetHelper modelGetHelper;

	/**
	 * Set by refreshUser and cleared only when a non-cache response reaches doInUI, so a refresh
	 * can't start while one is outstanding.
	 */
	private boolean isLoading;

	public static FriendFragment getInstance() {
		FriendFragment f = new FriendFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friend, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventBus.getDefault().register(this);
		initView();
		showLoading();
		// Posting runs the first load on a later pass of the main looper, after the view setup
		// above; it calls getFriendList directly, so isLoading stays unset for it.
		new Handler().post(new Runnable() {
			public void run() {
				getFriendList(CachePolicy.POLICY_BEFORE_AND_AFTER_NET);
			}
		});

	}

	private void initView() {
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		mListView = (PinnedSectionListView) mainView.findViewById(R.id.listview);
		sideBar = (SideBar) mainView.findViewById(R.id.sidrbar);

		LayoutInflater.from(mActivity);

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				// "@" jumps to the top row; any other letter jumps to its header, and a letter
				// with no friends (position -1) leaves the list where it is.
				if (s.equals("@")) {
					mListView.setSelection(0);
				} else if (position != -1) {
					mListView.setSelection(position);
				}
			}
		});

		modelGetHelper=new ModelGetHelper(mActivity, new Handler());
		mAdapter = new FriendListAdapter(mActivity, null);
		mListView.setAdapter(mAdapter);
	}

	private void getFriendList(final CachePolicy cachePolicy) {

		HttpHelper httpHelper = new HttpHelper(mActivity);
		httpHelper.post(Request.getRequset("/friend/list"), cachePolicy,
				new AbstractHttpListener() {

					List<User> serverList;

					@Override
					public void doInBackground(Request request,
							Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							// The field list is replaced here, so later add, update and delete
							// events work on this server result; a missing fa array becomes an
							// empty list.
							list = response.listFrom(User.class, "fa");
							if(list==null){
								list=new ArrayList<User>();
							}
							serverList = generateDataset(list);
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();

						if (status >= Constants.STATUS_SUCCESS) {
							mAdapter.list = serverList;
							if (mAdapter.getCount() == 0) {
								showEmpty();
							} else {
								hideLoading();
							}
							mListView.setAdapter(mAdapter);
							getLeaderCheckBeans(serverList);
						} else if (status == Constants.STATUS_NO_NET) {
							if (mAdapter.getCount() == 0) {
								showNetError();
							}
						} else {
							AppUtils.showMsgCenter(mActivity, response.getMsg());
							if (mAdapter.getCount() == 0) {
								showError();
							}
						}
						// With POLICY_BEFORE_AND_AFTER_NET a cached response can arrive first, so
						// isLoading stays set until the network answer.
						if (!response.isCache()) {
							isLoading = false;
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {

						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);

						return params;
					}
				});
	}

	/**
	 * Gives each user sortLetters: the upper-cased first character of getSelling(fal, or un when
	 * fal is empty), or "#" when it isn't A–Z. It sorts the input in place and puts a type 1
	 * header, carrying the letter in un, before the first user of each letter. A type 2 row goes
	 * at index 0. Example: Bob, Amy and 9x give B, A and #, which become rows [type 2, A, Amy, B,
	 * Bob, #, 9x].
	 */
	public List<User> generateDataset(List<User> list) {
		for (int i = 0; i < list.size(); i++) {
			User user = list.get(i);
			String pinyin = characterParser
					.getSelling(TextUtils.isEmpty(user.fal) ? user.un
							: user.fal);
			String sortString = pinyin.substring(0, 1).toUpperCase();

			if (sortString.matches("[A-Z]")) {
				user.sortLetters = sortString.toUpperCase();
			} else {
				user.sortLetters = "#";
			}
		}

		// Collections.sort is stable, so users sharing a letter keep their server order.
		Collections.sort(list, pinyinComparator);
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
		User user = new User();
		user.type = 2;
		newList.add(0,user);
		return newList;
	}

	/**
	 * Delivered on the main thread: type 1 adds, 2 deletes, 3 reloads from the network through the
	 * isLoading guard, 4 only redraws, 8 updates fal; other types are ignored.
	 */
	public void onEventMainThread(AppBusEvent.FriendEvent event) {
		if (event.type == 1) {
			addUser(event.user);
		} else if (event.type == 2) {
			delUser(event.user);
		} else if (event.type == 3) {
			refreshUser(CachePolicy.POLICY_NET_ONLY);
		} else if (event.type == 4) {
			mAdapter.notifyDataSetChanged();
		} else if (event.type == 8) {
			updateUser(event.user);
		}
	}

	/**
	 * Orders by sortLetters alone: "@" before everything, "#" after everything, other letters by
	 * String.compareTo.
	 */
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private LeaderCheckInfosGetListener leaderCheckInfosGetListener=new LeaderCheckInfosGetListener() {
		@Override
		public void onGetleaderCheckInfos(List<LeaderCheckBean> leaderCheckBeans) {
			mAdapter.addLeaderCheckInfos(leaderCheckBeans);
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Requests only the ui values, as strings, that have no LeaderCheckBean in the adapter yet;
	 * the listener above adds the results and redraws. Nothing is requested when all are known.
	 */
	private void getLeaderCheckBeans(final List<User> users){
		ArrayList<String> waitGetUserIds=new ArrayList<String>();
		for(User user:users){
			LeaderCheckBean leaderCheckBean= UserUtil.getLeaderCheckBean(mAdapter.getLeaderCheckBeanArrayList(),""+user.ui);
			if(leaderCheckBean==null){
				waitGetUserIds.add(""+user.ui);
			}
		}
		if(!waitGetUserIds.isEmpty()){
			modelGetHelper.getLeaderCheckBeans(waitGetUserIds, loginUser.tk, leaderCheckInfosGetListener);
		}
	}


	public void refreshUser(CachePolicy cachePolicy) {
		if (!isLoading) {
			isLoading = true;
			getFriendList(cachePolicy);
		}
	}

	/**
	 * 添加好友
	 */
	public void addUser(User user) {
		if (mAdapter != null) {
			list.add(user);
			List<User> serverList = generateDataset(list);
			mAdapter.list = serverList;
			mListView.setAdapter(mAdapter);
		}
	}

	public void updateUser(User user) {
		if (mAdapter != null) {
			// Matches on ui and copies only fal, which becomes the sort name when not empty; it
			// stops at the first match, and an unknown ui changes nothing.
			for (int i = 0; i < list.size(); i++) {
				User friend = list.get(i);
				if (friend.ui == user.ui) {
					friend.fal = user.fal;
					List<User> serverList = generateDataset(list);
					mAdapter.list = serverList;
					mAdapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	public void delUser(User delUser) {
		if (mAdapter != null) {
			for (int i = 0; i < list.size(); i++) {
				User friend = list.get(i);
				// Removes only the first friend with the same ui; an unknown ui changes nothing.
				if (friend.ui == delUser.ui) {
					list.remove(i);
					List<User> serverList = generateDataset(list);
					mAdapter.list = serverList;
					mAdapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}

	@Override
	protected View getLoadingTargetView() {
		return mListView;
	}

	/**
	 * The error, net error and empty pages share one retry: show loading and refresh from the
	 * network only.
	 */
	public void showError() {
		super.showError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				refreshUser(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showNetError() {
		super.showNetError(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				refreshUser(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				refreshUser(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

}
