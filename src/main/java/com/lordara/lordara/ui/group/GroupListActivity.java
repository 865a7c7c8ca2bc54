/*
 * Shows the user's groups as a list sorted by the first letter of each group name's spelling. A
 * letter header row comes before each run of letters, and a side bar jumps to a header. onCreate
 * registers with EventBus and starts a POST to /group/list. doInBackground writes fresh results to
 * ModelCacheUtil, keeps the raw groups in list and gives the adapter the rows built by
 * generateDataset; doInUI then picks the empty, loaded or error state. Later GroupEvent messages
 * add, remove or reload groups, and each change rebuilds the raw list and the adapter rows
 * together.
 */
package com.lordara.lordara.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.helper.contact.CharacterParser;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.helper.contact.SideBar;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.ui.adapter.GroupAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.FriendSearchActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * 群组列表
 */
public class GroupListActivity extends BaseBackTextActivity {
	/**
	 * Raw groups without header rows. generateDataset sorts it in place, so after any rebuild it
	 * follows the same order as the adapter's group rows.
	 */
	List<Group> list;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private GroupAdapter mAdapter;
	private PinnedSectionListView mListView;
	private SideBar sideBar;
	/**
	 * Only refreshGroup sets this, and doInUI clears it, so event-driven reloads never overlap;
	 * the first load and the retry buttons don't set it.
	 */
	private boolean isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so onEventMainThread receives GroupEvent
		// only while the activity exists.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_group_list);
		startLoadData();
	}

	/* 开启加载数据 */
	public void startLoadData() {
		initBackView();
		titleText.setText("群组");
		// initView must run before the request, because the response handlers write to mAdapter
		// and mListView.
		initView();
		showLoading();
		// This is called from onCreate on the UI thread, so runOnUiThread runs the request at once
		// instead of queueing it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getGroupList(CachePolicy.POLICY_ON_NET_ERROR);
			}
		});

	}

	private void initView() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		mListView = (PinnedSectionListView) findViewById(R.id.listview);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				// '@' always scrolls to the top. Any other letter scrolls to its header only when
				// the adapter finds one; -1 means no group starts with that letter.
				if (s.equals("@")) {
					mListView.setSelection(0);
				} else {
					if (position != -1) {
						mListView.setSelection(position);
					}
				}

			}
		});
		mAdapter = new GroupAdapter(this, null);
		mListView.setAdapter(mAdapter);
	}

	private void getGroupList(CachePolicy cachePolicy) {
		HttpHelper httpHelper = new HttpHelper(this);
		Request request = Request.getRequset("/group/list");

		httpHelper.post(request, cachePolicy, new AbstractHttpListener() {

			@Override
			public TreeMap<String, Object> getParams(Request r) {
				TreeMap<String, Object> p = new TreeMap<String, Object>();
				// The login token is the only parameter sent.
				p.put("tk", loginUser.tk);
				return p;
			}

			@Override
			public void doInBackground(final Request request,
					final Response response) {
				// Any status at or above STATUS_SUCCESS counts as success. A missing "gsa" array
				// becomes an empty list, so an empty result still replaces the adapter rows.
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					List<Group> groups = response.listFrom(Group.class, "gsa");
					if (groups == null) {
						groups = new ArrayList<>();
					}
					// Only network results are written to the model cache; cached replies are not
					// saved again.
					if (!response.isCache()) {// 存储群组缓存
						for (int i = 0; i < groups.size(); i++) {
							Group g = groups.get(i);
							ModelCacheUtil.getInstance().saveGroup(g);
						}
					}
					// The header-expanded rows replace the adapter data on the UI thread; the
					// setAdapter call in doInUI makes the list show them.
					final List<Group> loaded = groups;
					final List<Group> dataset = generateDataset(groups);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							list = loaded;
							mAdapter.list = dataset;
						}
					});
				}
			}

			@Override
			public void doInUI(final Request request, final Response response) {
				isLoading = false;
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					// The count includes header rows, so a single group makes it nonzero.
					if (mAdapter.getCount() == 0) {
						showEmpty();
					} else {
						hideLoading();
					}
					mListView.setAdapter(mAdapter);
				} else {
					// The message always shows on failure, but the error view with its retry
					// replaces the list only when no rows are loaded.
					AppUtils.showMsgCenter(GroupListActivity.this,
							response.getMsg());
					// 服务器请求错误
					if (mAdapter.getCount() == 0) {
						showError();
					}
				}
			}
		});
	}

	/**
	 * Sets each group's sortLetters from the upper-cased first character of its name's spelling,
	 * using '#' for anything outside A–Z. It then sorts the given list in place, adds a type 1
	 * header row (gn holding the letter) before the first group of each letter, and marks groups
	 * type 0. For example, spellings starting with b, a and 9 give B, A and #, and the rows
	 * become: header A, its group, header B, its group, header #, its group.
	 */
	public List<Group> generateDataset(List<Group> data) {
		for (int i = 0; i < data.size(); i++) {
			Group bean = data.get(i);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(bean.gn);
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				bean.sortLetters = sortString.toUpperCase();
			} else {
				bean.sortLetters = "#";
			}

		}

		Collections.sort(data, pinyinComparator);
		List<Group> list = new ArrayList<>();
		List<String> sortLetterList = new ArrayList<>();
		for (int i = 0; i < data.size(); i++) {
			Group g = data.get(i);
			// 加上首字母 domain
			if (!sortLetterList.contains(g.sortLetters)) {
				Group domain = new Group();
				domain.type = 1;
				domain.sortLetters = g.sortLetters;
				domain.gn = g.sortLetters;
				list.add(domain);
				sortLetterList.add(g.sortLetters);
			}
			g.type = 0;
			list.add(g);
		}
		// postInvalidate works from any thread and asks the side bar to redraw.
		sideBar.postInvalidate();
		return list;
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
				getGroupList(CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				getGroupList(CachePolicy.POLICY_ON_NET_ERROR);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	///群组变化事件
	public void onEventMainThread(AppBusEvent.GroupEvent event) {
		// Types 1 and 2 change the local list without a request, 3 and 4 both reload from the
		// network only, 5 redraws the current rows, and other types are ignored.
		if (event.type == 1) {
			addGroup(event.group);
		} else if (event.type == 2) {
			delGroup(event.group);
		} else if (event.type == 3) {
			refreshGroup(CachePolicy.POLICY_NET_ONLY);
		}else if (event.type == 4){
			refreshGroup(CachePolicy.POLICY_NET_ONLY);

		}else if (event.type == 5){
			mAdapter.notifyDataSetChanged();
		}
	}

	public void refreshGroup(CachePolicy cachePolicy) {
		if (!isLoading) {
			isLoading = true;
			getGroupList(cachePolicy);
		}
	}

	/* 增加群 */
	public void addGroup(Group group) {
		if (mAdapter != null) {
			// Starts an empty list when no load has succeeded yet.
			if (list == null) {
				list = new ArrayList<>();
			}
			list.add(group);
			// The new group goes through generateDataset with the rest, so it lands under its
			// letter, and gets a new header if no other group has that letter.
			mAdapter.list = generateDataset(list);
			mListView.setAdapter(mAdapter);
		}
	}

	/* 删除群 */
	public void delGroup(Group group) {
		if (mAdapter != null) {
			// Walks the adapter rows by index. At each index, a raw-list group with the same gi is
			// removed. When the adapter row at that index has the gi, the rows are rebuilt from
			// the shortened raw list and the loop stops.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// The raw list has no header rows and so can be shorter than the adapter's rows;
				// the index is checked against its size.
				if (list.size() > i) {
					Group listgroup = list.get(i);
					if (listgroup.gi == group.gi) {
						list.remove(i);
					}
				}
				Group g = mAdapter.list.get(i);
				if (g.gi == group.gi) {
					mAdapter.list = generateDataset(list);
					mListView.setAdapter(mAdapter);
					break;
				}
			}
		}
	}

	/**
	 * Orders groups by sortLetters: equal letters tie, '@' comes before and '#' after every other
	 * letter, and the rest compare as strings. For example, compare("B", "#") returns -1 and
	 * compare("#", "A") returns 1. Collections.sort is stable, so groups with the same letter keep
	 * their server order.
	 */
	class PinyinComparator implements Comparator<Group> {

		@Override
		public int compare(Group o1, Group o2) {
			if (o1.sortLetters.equals(o2.sortLetters)) {
				return 0;
			} else if (o1.sortLetters.equals("@") || o2.sortLetters.equals("#")) {
				return -1;
			} else if (o1.sortLetters.equals("#") || o2.sortLetters.equals("@")) {
				return 1;
			} else {
				return o1.sortLetters.compareTo(o2.sortLetters);
			}
		}

	}


	/* 搜索 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			// Only search_edit opens the friend search screen; clicks on other views do nothing.
			switch (v.getId()) {
			case R.id.search_edit:
				intent = new Intent(GroupListActivity.this,
						FriendSearchActivity.class);
				startActivity(intent);
				break;
			}
		}
	};
}
