/*
 * Shows the user's collections as a pager with one child fragment per CollectTypeInfo entry. The
 * list holds a single entry (type 0) and the radio group is hidden, so only one page is shown. The
 * inner adapter creates each CollectChildFragment once per position and caches it, so page-change
 * callbacks and forwarded activity results reach the same instances. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy, and closes itself when a type 6 user event
 * leaves no logged-in token.
 */
package com.lordara.lordara.ui.collect;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.bean.CollectTypeInfo;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.feed.PublishActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class CollectTabActivity extends BaseBackTextActivity implements ViewPager.OnPageChangeListener {
	private RadioGroup radioGroup;
	private ViewPager pager;
	private CollectPagerAdapter adapter;
	private ArrayList<CollectTypeInfo> collectTypeInfos;
	private SparseArray<RadioButton> radioButtonSparseArray;
	/**
	 * -1 means no page has been selected yet, so the first onPageSelected call has no previous
	 * page to stop.
	 */
	private int currentPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering before the views are built lets user events arrive as soon as the activity
		// exists; the matching unregister is in onDestroy.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_collect_layout);
		initView();
		initListener();
	}

	private void initView() {
		initBackView();
		titleText.setText("我的收藏");
		rightButton.setVisibility(View.GONE);
		radioGroup = (RadioGroup) findViewById(R.id.colllect_radio_group);
		pager = (ViewPager) findViewById(R.id.colllect_pager);
		collectTypeInfos = new ArrayList<>();
		// The entry's type value 0 becomes the "type" argument of the fragment that getItem
		// creates for position 0.
		collectTypeInfos.add(new CollectTypeInfo("", "全部", 0));
		radioGroup.setVisibility(View.GONE);
		adapter = new CollectPagerAdapter(getSupportFragmentManager(), collectTypeInfos);
		// Keeps up to four pages on each side of the current one alive, so cached fragments are
		// not torn down when the user swipes.
		pager.setOffscreenPageLimit(4);
		pager.addOnPageChangeListener(this);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);
	}

	// The listener is built but not attached to any view.
	private void initListener() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.right_button:
						Intent intent = new Intent(CollectTabActivity.this, PublishActivity.class);
						startActivity(intent);
						break;
				}
			}

		};
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Skipped on the first selection, when currentPosition is still -1.
		if (currentPosition > -1) {
			// getItem returns the instance cached in the adapter's SparseArray, so onStop and
			// onResume run on the same fragment objects each time.
			adapter.getItem(currentPosition).onStop();
		}
		currentPosition = position;
		adapter.getItem(currentPosition).onResume();
	}

	public void onEventMainThread(AppBusEvent.UserEvent event) {
		// Only events of type 6 are handled here; every other type is ignored.
		if (event.type == 6) {
			this.loginUser = SharePrefUtil.getInstance().getLoginUser();
			refreshLoginView();
		}
	}

	private void refreshLoginView() {
		// Closes the screen when the reloaded user is null or has an empty token.
		if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int current = pager.getCurrentItem();
		// instantiateItem returns the fragment already held for the current position, or adds one.
		// Wrapping it in startUpdate and finishUpdate commits any pending transaction before the
		// result is forwarded.
		adapter.startUpdate(pager);
		Fragment fragment = (Fragment) adapter.instantiateItem(pager, current);
		adapter.finishUpdate(pager);
		fragment.onActivityResult(requestCode, resultCode, data);
	}

	public class CollectPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<CollectTypeInfo> collectTypeInfos;
		private SparseArray<CollectChildFragment> collectChildFragmentSparseArray;

		public CollectPagerAdapter(FragmentManager fm, ArrayList<CollectTypeInfo> collectTypeInfos) {
			super(fm);
			this.collectTypeInfos = collectTypeInfos;
			this.collectChildFragmentSparseArray = new SparseArray<CollectChildFragment>();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return collectTypeInfos.get(position).getName();
		}

		@Override
		public int getCount() {
			// A null list is reported as zero pages rather than throwing.
			return collectTypeInfos == null ? 0 : collectTypeInfos.size();
		}

		@Override
		public Fragment getItem(int position) {
			int type = collectTypeInfos.get(position).getType();
			// Fragments are made lazily and keyed by position, so each position gets one fragment
			// with its type in the "type" argument.
			CollectChildFragment fragment = collectChildFragmentSparseArray.get(position);
			if (fragment == null) {
				fragment = new CollectChildFragment();
				Bundle args = new Bundle();
				args.putInt("type", type);
				fragment.setArguments(args);
				collectChildFragmentSparseArray.put(position, fragment);
			}
			return fragment;
		}
	}
}
