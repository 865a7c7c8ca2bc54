/*
 * Lists cities from a bundled JSON asset, grouped under their pinyin initials, with a letter
 * sidebar for jumping and a search box for filtering. Loading parses the asset on a worker thread,
 * builds the sectioned list with generateDataset, and posts message 1 to the main-thread handler,
 * which installs a new adapter. cityList holds the raw cities and showList the sectioned display
 * list. Both are written under the activity's lock, the same lock filterData takes, so filtering
 * never sees them half-built. When showHeaderCity is true, a blank header entry of type 2 is put
 * first.
 */
package com.lordara.lordara.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.helper.contact.CharacterParser;
import com.lordara.lordara.helper.contact.PinnedSectionListView;
import com.lordara.lordara.helper.contact.SideBar;
import com.lordara.lordara.model.City;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.ui.adapter.CityAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.msg.FriendSearchActivity;
import com.lordara.lordara.utils.JsonBeanUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CityListActivity extends BaseActionBarActivity {
	private SideBar sideBar;
	private PinnedSectionListView mListView;
	private List<City> cityList;
	private List<City> showList;
	private CityAdapter mAdapter;
	private boolean showHeaderCity;
	private String currentCity;
	private EditText searchEdit;
	private TextView cancelButton;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	List<Group> list;

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs on the main thread after parsing. An empty result shows the empty view, whose
			// retry reloads the data.
			case 1:
				mAdapter = new CityAdapter(CityListActivity.this, showList,
						currentCity);
				mListView.setAdapter(mAdapter);
				if (mAdapter.getCount() > 0) {
					hideLoading();
				} else {
					showEmpty();
				}

				break;

			default:
				break;
			}
		};

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentCity = getIntent().getStringExtra("city");
		showHeaderCity = getIntent().getBooleanExtra("showHeaderCity", true);
		setContentView(R.layout.activity_city_list);
		initView();
		startLoadData();
	}

	public void startLoadData() {
		showLoading();
		// A zero delay still defers loading to a later pass of the main loop, so onCreate returns
		// and the loading view is up before parsing starts.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				initJsonData();
			}
		}, 0);
	}

	private void initView() {
		this.characterParser = CharacterParser.getInstance();
		this.pinyinComparator = new PinyinComparator();
		this.mListView = (PinnedSectionListView) findViewById(R.id.listview);
		this.sideBar = (SideBar) findViewById(R.id.sidrbar);
		this.searchEdit = (EditText) findViewById(R.id.search_edit);
		this.cancelButton = (TextView) findViewById(R.id.cancel_button);
		mListView.setSelector(R.drawable.list_selector_trans);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			/**
			 * 跳到该字母首次出现的位置，"@"回到列表顶部
			 */
			@Override
			public void onTouchingLetterChanged(String s) {
				// The position is looked up first but used only for letters other than "@", and a
				// -1 result leaves the list where it is.
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (s.equals("@")) {
					mListView.setSelection(0);
				} else if (position != -1) {
					mListView.setSelection(position);
				}
			}

		});
		// A placeholder adapter with no data, so the sidebar and search have an adapter before the
		// cities load.
		this.mAdapter = new CityAdapter(this, null, currentCity);
		mListView.setAdapter(mAdapter);
		this.cancelButton.setOnClickListener(onClickListener);
		this.searchEdit.addTextChangedListener(myTextWatcher);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel_button:
				finish();
				closeInput();
				break;
			case R.id.search_edit:
				Intent intent = new Intent(CityListActivity.this,
						FriendSearchActivity.class);
				startActivity(intent);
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
			filterData(s.toString());
		}
	};

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private synchronized void filterData(String filterStr) {
		// Before the data has loaded there is nothing to filter, so typing is ignored.
		if (cityList == null) {
			return;
		}
		List<City> filterDateList = new ArrayList<City>();

		// Clearing the box restores the full sectioned list, header included.
		if (TextUtils.isEmpty(filterStr)) {
			mAdapter.list = showList;
			mAdapter.notifyDataSetChanged();
		} else {
			for (City sortModel : cityList) {
				String name = sortModel.name;
				// A city matches if its name contains the text anywhere or its pinyin spelling
				// starts with it, so a typed letter prefix finds cities by spelling.
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
			// 根据a-z进行排序
			mAdapter.list = generateDataset(filterDateList);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void initJsonData() {// 解析数据
		// A fresh single-thread executor for each load; calling shutdown right after execute lets
		// the queued task finish and then ends the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {

			@Override
			public void run() {
				JSONObject mJsonObj = JsonBeanUtil.getJoFromAssets(
						CityListActivity.this, "citys.json");
				synchronized (CityListActivity.this) {
					cityList = JsonBeanUtil.listFrom(mJsonObj, City.class, "citys");
					showList = generateDataset(cityList);
					if (showHeaderCity) {
						City city = new City();
						city.type = 2;
						city.name = "";
						// The header is inserted after generateDataset, so it gets no section row
						// and keeps type 2; filtered results never include it.
						showList.add(0, city);
					}
				}
				handler.sendEmptyMessage(1);
			}
		});
		executor.shutdown();
	}

	/**
	 * Gives each city a sortLetters value: the upper-case first pinyin letter, or "#" when that
	 * letter is not A to Z. It sorts by that value and returns a new list with a type 1 section
	 * row before the first city of each letter, marking every city type 0. For example, cities
	 * with initials B, A, B become section A, the A city, section B, then both B cities in their
	 * original order. The passed list's cities are modified and the list is reordered in place.
	 */
	public List<City> generateDataset(List<City> list) {
		// 设置字母对应的位置
		for (int i = 0; i < list.size(); i++) {
			City city = list.get(i);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(city.name);
			String sortString = pinyin.substring(0, 1).toUpperCase(
					Locale.getDefault());

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				city.sortLetters = sortString.toUpperCase();
			} else {
				city.sortLetters = "#";
			}

		}

		// 根据a-z进行排序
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

	class PinyinComparator implements Comparator<City> {

		/**
		 * Orders by sortLetters with "@" before everything and "#" after everything; other letters
		 * compare as strings, so A comes before Z.
		 */
		public int compare(City o1, City o2) {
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

	@Override
	protected View getLoadingTargetView() {
		return mListView;
	}

	public void showEmpty() {
		// The retry skips startLoadData's deferral and starts parsing at once on a new worker
		// thread.
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				initJsonData();
			}
		});
	}
}
