/*
 * Shows the user's orders on four swipeable pages: all, awaiting payment, paid and refunded. Each
 * page is an OrderListChildFragment that receives its filter through a "type" argument. A
 * RadioGroup and a ViewPager mirror each other: checking a button moves the pager, and selecting a
 * page checks the matching button. The adapter stores each page's fragment in fragment0 to
 * fragment3, so the activity can refresh those pages on a new intent or pass activity results to
 * them. An EventBus subscription, registered in onCreate and removed in onDestroy, closes the
 * screen when a user event of type 6 leaves no login token.
 */
package com.lordara.lordara.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

import de.greenrobot.event.EventBus;

/**
 * The tab order in the layout, the adapter positions and the TYPE constants must stay aligned,
 * because the switches and getItem all use the raw indices 0 to 3.
 */
public class OrderAllListActivity extends BaseBackTextActivity implements
		ViewPager.OnPageChangeListener {

	/** 所有 */
	public static final int TYPE_ALL = 0;
	/** 需要支付 */
	public static final int TYPE_NEED = 1;
	/** 已经支付 */
	public static final int TYPE_PAYED = 2;
	/** 已经退款 */
	public static final int TYPE_REFUND = 3;

	private RadioGroup radioGroup;
	private RadioButton allButton, waitPayButton, payButton, refundButton;
	private ViewPager pager;
	private MyPagerAdapter adapter;

	/**
	 * Set by the adapter as pages are created or restored, and null until the pager first builds
	 * that page.
	 */
	private OrderListChildFragment fragment0;
	private OrderListChildFragment fragment1;
	private OrderListChildFragment fragment2;
	private OrderListChildFragment fragment3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy, because otherwise the bus would keep a reference to
		// the destroyed activity.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_all_order_layout);
		initView();
		initListener();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The null checks cover a new intent that arrives before the pager has built every page.
		if (fragment0 != null) {
			fragment0.refreshData();
		}

		if (fragment1 != null) {
			fragment1.refreshData();
		}

		if (fragment2 != null) {
			fragment2.refreshData();
		}

		if (fragment3 != null) {
			fragment3.refreshData();
		}
	}

	private void initView() {
		initBackView();
		titleText.setText("订单");
		rightButton.setVisibility(View.GONE);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		allButton = (RadioButton) findViewById(R.id.all_button);
		waitPayButton = (RadioButton) findViewById(R.id.wait_pay_button);
		payButton = (RadioButton) findViewById(R.id.pay_button);
		refundButton = (RadioButton) findViewById(R.id.refund_button);

		pager = (ViewPager) findViewById(R.id.pager);
		// A limit of 4 is more than the three neighbours any of the four pages can have. Once
		// built, every page stays attached and keeps its list when the user switches tabs.
		pager.setOffscreenPageLimit(4);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
	}

	private void initListener() {
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each button id maps to one position from 0 to 3. Any other id leaves the pager
				// where it is.
				switch (checkedId) {
				case R.id.all_button:
					pager.setCurrentItem(0);
					break;
				case R.id.wait_pay_button:
					pager.setCurrentItem(1);
					break;
				case R.id.pay_button:
					pager.setCurrentItem(2);
					break;
				case R.id.refund_button:
					pager.setCurrentItem(3);
					break;
				}
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int index) {
		// The reverse of the radio listener, so a swipe also updates the checked tab.
		switch (index) {
		case 0:
			allButton.setChecked(true);
			break;
		case 1:
			waitPayButton.setChecked(true);
			break;
		case 2:
			payButton.setChecked(true);
			break;
		case 3:
			refundButton.setChecked(true);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the visible page gets the result. Instantiating it through the adapter sets its
		// field, also when the pager restored it or has not laid it out yet.
		int current = pager.getCurrentItem();
		adapter.startUpdate(pager);
		adapter.instantiateItem(pager, current);
		adapter.finishUpdate(pager);
		switch (current) {
		case 0:
			fragment0.onActivityResult(requestCode, resultCode, data);
			break;
		case 1:
			fragment1.onActivityResult(requestCode, resultCode, data);
			break;
		case 2:
			fragment2.onActivityResult(requestCode, resultCode, data);
			break;
		case 3:
			fragment3.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(AppBusEvent.UserEvent event) {
		// Only user events of type 6 matter here. The stored login user is read again from
		// preferences before it is checked.
		if (event.type == 6) {
			loginUser = SharePrefUtil.getInstance().getLoginUser();
			refreshLoginView();
		}
	}

	private void refreshLoginView() {
		// A missing user or an empty token closes the order list.
		if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment for that
	 * position, and otherwise reuses the existing one. That is why instantiateItem also assigns
	 * the fields.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = { "全部", "待支付", "支付成功", "退款" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// TITLES supplies both the titles and the page count, so position must be 0 to 3.
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The item is stored in the field for its position, whether super created it through
			// getItem or found an existing fragment.
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				fragment0 = (OrderListChildFragment) item;
			} else if (position == 1) {
				fragment1 = (OrderListChildFragment) item;
			} else if (position == 2) {
				fragment2 = (OrderListChildFragment) item;
			} else if (position == 3) {
				fragment3 = (OrderListChildFragment) item;
			}
			return item;
		}

		@Override
		public Fragment getItem(int position) {

			// Reuses the field when it is already set and otherwise creates a fragment. For
			// example, position 2 yields fragment2 with type TYPE_PAYED, which is 2.
			OrderListChildFragment fragment = null;
			int type = 0;
			if (position == 0) {
				if (fragment0 == null) {
					fragment0 = new OrderListChildFragment();
				}
				fragment = fragment0;
				type = TYPE_ALL;
			} else if (position == 1) {
				if (fragment1 == null) {
					fragment1 = new OrderListChildFragment();
				}
				fragment = fragment1;
				type = TYPE_NEED;
			} else if (position == 2) {
				if (fragment2 == null) {
					fragment2 = new OrderListChildFragment();
				}
				fragment = fragment2;
				type = TYPE_PAYED;
			} else if (position == 3) {
				if (fragment3 == null) {
					fragment3 = new OrderListChildFragment();
				}
				fragment = fragment3;
				type = TYPE_REFUND;
			}

			// Each page's filter travels as the int argument "type", equal to its TYPE constant.
			Bundle b = new Bundle();
			b.putInt("type", type);
			fragment.setArguments(b);

			return fragment;
		}

	}

}
