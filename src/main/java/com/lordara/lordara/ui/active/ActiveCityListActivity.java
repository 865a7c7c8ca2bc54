/*
 * Lists the cities that have activities, grouped under letter headers taken from the first letter
 * of each name's getSelling form. A side letter bar jumps to a section, and the search box filters
 * the list. The request is parsed in doInBackground, where cityList and showList are built while
 * holding the activity's lock. doInUI then installs a new CityAdapter, and filterData rebuilds the
 * shown list under that same lock. City.type marks the kind of row: 0 for a city, 1 for a section
 * header and 2 for the blank entry put at the top when showHeaderCity is set.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.helper.contact.CharacterParser;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.helper.contact.SideBar;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.City;
import com.lordara.lordara.ui.adapter.CityAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.msg.FriendSearchActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class ActiveCityListActivity extends BaseActionBarActivity {

	private PinnedSectionListView mListView;
	/**
	 * cityList is the raw server list; showList is the sectioned list, with header rows, that is
	 * shown when no filter is typed.
	 */
	private List<City> cityList;
	private List<City> showList;
	private CityAdapter mAdapter;
	private EditText searchEdit;
	private SideBar sideBar;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private TextView cancelButton;
	private String currentCity;
	private boolean showHeaderCity;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		this.currentCity = getIntent().getStringExtra("city");
		// currentCity is passed to every adapter; showHeaderCity defaults to true.
		this.showHeaderCity = getIntent().getBooleanExtra("showHeaderCity",
				true);
		setContentView(R.layout.activity_city_list);
		initView();
		startLoadData();
	}

	public void startLoadData() {
		showLoading();
		// Posting with zero delay runs the request after onCreate returns, once the loading view
		// is up.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// The first load uses POLICY_ON_NET_ERROR, while a retry from the empty view uses
				// POLICY_NET_ONLY.
				getActivieCitys(CachePolicy.POLICY_ON_NET_ERROR);
			}
		}, 0);
	}

	private void initView() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		mListView = (PinnedSectionListView) findViewById(R.id.listview);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		cancelButton = (TextView) findViewById(R.id.cancel_button);
		mListView.setSelector(R.drawable.list_selector_trans);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (s.equals("@")) {
					mListView.setSelection(0);
				} else if (position != -1) {
					mListView.setSelection(position);
				}
			}
		});
		// The adapter starts with a null list until the data arrives.
		mAdapter = new CityAdapter(this, null, currentCity);
		mListView.setAdapter(mAdapter);

		cancelButton.setOnClickListener(onClickListener);
		searchEdit.addTextChangedListener(myTextWatcher);

	}

	/**
	 * Synchronized on the activity, the same lock doInBackground holds, so filtering never sees a
	 * half-built list. An empty query restores showList with its top entry; otherwise a city
	 * matches if its name contains the text or its getSelling form starts with it, and the matches
	 * are regrouped without the top entry.
	 */
	private synchronized void filterData(String filterStr) {
		if (cityList != null) {
			List<City> filterDateList = new ArrayList<City>();
			if (TextUtils.isEmpty(filterStr)) {
				mAdapter.list = showList;
				mAdapter.notifyDataSetChanged();
			} else {
				for (City sortModel : cityList) {
					String name = sortModel.name;
					if (name.indexOf(filterStr.toString()) != -1
							|| characterParser.getSelling(name).startsWith(
									filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}
				mAdapter.list = generateDataset(filterDateList);
				mAdapter.notifyDataSetChanged();
			}

		}
	}

	/** 获取活动城市列表 */
	private void getActivieCitys(CachePolicy cachePolicy) {
		new HttpHelper(this).post(Request.getRequset("/activity/cities"),
				cachePolicy, new AbstractHttpListener() {

					// Carries the row count from the background callback to doInUI.
					int listSize = 0;

					@Override
					public void doInBackground(Request request,
							Response response) {

						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							synchronized (ActiveCityListActivity.this) {
								cityList = response.listFrom(City.class, "cities");
								// A missing list becomes empty, so generateDataset and filterData
								// always get a list.
								if (cityList == null) {
									cityList = new ArrayList<City>();
								}
								showList = generateDataset(cityList);
								if (showHeaderCity) {
									City city = new City();
									city.type = 2;
									city.name = "";
									// The blank type-2 entry is placed ahead of every section
									// header.
									showList.add(0, city);
								}
								listSize = showList.size();
							}

						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							// An empty result shows the empty view, but the new adapter is still
							// installed.
							if (listSize > 0) {
								hideLoading();
							} else {
								showEmpty();
							}
							mAdapter = new CityAdapter(
									ActiveCityListActivity.this, showList,
									currentCity);
							mListView.setAdapter(mAdapter);
						} else {
							showEmpty();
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
	 * 需要显示的集合
	 */
	public List<City> generateDataset(List<City> list) {
		// The first pass sets sortLetters to the upper-case first letter of getSelling(name), or
		// "#" if that is not A–Z. The input list is then sorted in place. The second pass adds a
		// type-1 header before the first city of each letter, so cities lettered B, B, S become [B
		// header, B, B, S header, S].
		for (int i = 0; i < list.size(); i++) {
			City city = list.get(i);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(city.name);
			String sortString = pinyin.substring(0, 1)
					.toUpperCase(Locale.getDefault());

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				city.sortLetters = sortString.toUpperCase(Locale.getDefault());
			} else {
				city.sortLetters = "#";
			}
		}

		// 根据a-z进行排序源数据
		Collections.sort(list, pinyinComparator);

		List<City> newList = new ArrayList<City>();
		List<String> sectionList = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			City city = list.get(i);
			if (!sectionList.contains(city.sortLetters)) {
				City section = new City();
				section.type = 1;
				section.sortLetters = city.sortLetters;
				section.name = city.sortLetters;
				newList.add(section);
				sectionList.add(city.sortLetters);
			}
			city.type = 0;
			newList.add(city);
		}
		return newList;
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search_edit:
				Intent intent = new Intent(ActiveCityListActivity.this, FriendSearchActivity.class);
				startActivity(intent);
				break;
			case R.id.cancel_button:
				// The screen is finished and the keyboard is hidden.
				finish();
				closeInput();
				break;
			default:
				break;
			}
		}
	};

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
			// The list is filtered again after every edit, including one that clears the box.
			filterData(s.toString());
		}

	};

	/**
	 * "@" sorts before everything and "#" after everything; other letters sort alphabetically, so
	 * A, #, C, @ become @, A, C, #.
	 */
	class PinyinComparator implements Comparator<City> {

		@Override
		public int compare(City o1, City o2) {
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
	protected View getLoadingTargetView() {
		return mListView;
	}

	/**
	 * 显示空视图，点击重新加载
	 */
	public void showEmpty() {
		// The empty view's click reloads straight from the network.
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				getActivieCitys(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
}
