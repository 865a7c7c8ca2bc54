/*
 * Hosts four VoucherChildFragment pages in a ViewPager that stays in step with a RadioGroup.
 * Checking a button moves the pager, and swiping the pager checks the matching button. On creation
 * it fetches counts from /voucher/my_voucher_count and writes them into the button labels. When a
 * fragment claims a voucher it calls minusVoucherCount, which updates two labels and flags page 0
 * to reload the next time it is selected. The activity stays registered with EventBus for its
 * lifetime and finishes when a type 6 user event leaves no login token.
 */
package com.lordara.lordara.ui.bear;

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

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.feed.PublishActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class VoucherTabActivity extends BaseBackTextActivity implements
		ViewPager.OnPageChangeListener {

	private MyPagerAdapter adapter;
	private ViewPager pager;

	private RadioGroup radioGroup;
	private RadioButton unusedButton;
	private RadioButton expiredButton;
	private RadioButton usedButton;
	private RadioButton getButton;

	private VoucherChildFragment fragment0;
	private VoucherChildFragment fragment1;
	private VoucherChildFragment fragment2;
	private VoucherChildFragment fragment3;
	/**
	 * Set by minusVoucherCount and cleared once page 0 has been refreshed.
	 */
	private boolean shouldRefresh;
	int voucher_unused_count; //未使用优惠券
	int voucher_expired_count;//过期优惠券
	int voucher_used_count;//已使用优惠券
	int all_voucher_count; //所有优惠券

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy; onEventMainThread receives the events.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_voucher_tab);
		initView();
		initListener();
		getVoucherCount();
	}

	private void initView() {
		initBackView();
		titleText.setText("优惠券");
		rightButton.setVisibility(View.GONE);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		unusedButton = (RadioButton) findViewById(R.id.unused_button);
		expiredButton = (RadioButton) findViewById(R.id.expired_button);
		usedButton = (RadioButton) findViewById(R.id.used_button);
		getButton = (RadioButton) findViewById(R.id.get_button);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(this.getSupportFragmentManager());
		// A limit of 4 is at least the page count minus one, so all four fragments stay alive.
		// Each one loads once, and fragment0 can be refreshed directly.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
	}

	private void initListener() {
		View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.right_button:
					Intent intent = new Intent(VoucherTabActivity.this,
							PublishActivity.class);
					startActivity(intent);
					break;
				case R.id.left_button:
					finish();
					break;
				default:
					break;
				}
			}
		};
		rightButton.setOnClickListener(myClickListener);
		leftButton.setOnClickListener(myClickListener);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				// Button-to-page mapping follows the TITLES order, which is also the position
				// order VoucherChildFragment.onCreate expects.
				switch (checkedId) {
				case R.id.unused_button:
					pager.setCurrentItem(0);
					break;
				case R.id.expired_button:
					pager.setCurrentItem(1);
					break;
				case R.id.used_button:
					pager.setCurrentItem(2);
					break;
				case R.id.get_button:
					pager.setCurrentItem(3);
					break;
				default:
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
	public void onPageSelected(int pos) {
		// 设置当前按钮为选中
		switch (pos) {
		case 0:
			unusedButton.setChecked(true);
			// Only page 0 reacts to shouldRefresh, because claims add to the unused list and that
			// list is on page 0.
			if (shouldRefresh) {
				fragment0.refresh();
				shouldRefresh = false;
			}
			break;
		case 1:
			expiredButton.setChecked(true);
			break;
		case 2:
			usedButton.setChecked(true);
			break;
		case 3:
			getButton.setChecked(true);
			break;
		default:
			break;
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Order must match the position mapping in VoucherChildFragment.onCreate, for example
		 * index 1 is the state 2 list.
		 */
		private final String[] TITLES = { "未使用", "已过期", "已使用", "领取优惠券" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter can return an existing fragment from the FragmentManager
			// instead of calling getItem. Keeping the returned item makes fragment0 point at the
			// page actually shown.
			Object item = super.instantiateItem(container, position);
			if (position == 0)
				fragment0 = (VoucherChildFragment) item;
			return item;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if(position ==0){
				if (fragment0 == null)
					fragment0 = new VoucherChildFragment();
				fragment = fragment0;
			}else if(position ==1){
				if (fragment1 == null)
					fragment1 = new VoucherChildFragment();
				fragment = fragment1;
			}else if(position ==2){
				if (fragment2 == null)
					fragment2 = new VoucherChildFragment();
				fragment = fragment2;
			}else if(position ==3){
				if (fragment3 == null)
					fragment3 = new VoucherChildFragment();
				fragment = fragment3;
			}
			// A fresh arguments bundle carries the page index, which the fragment reads in
			// onCreate.
			Bundle b = new Bundle();
			b.putInt("position", position);
			fragment.setArguments(b);
			return fragment;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	public void onEventMainThread(AppBusEvent.UserEvent event) {
		// For type 6 events the login user is re-read from preferences, and the activity closes if
		// no token remains.
		if (event.type == 6) {
			loginUser = SharePrefUtil.getInstance().getLoginUser();
			refreshLoginView();
		}
	}
	private void refreshLoginView() {
		if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
			finish();
		}
	}
	/**
	 * Each claim raises the unused count by one, lowers the claimable count by one and rewrites
	 * both labels, so 3 and 5 become 4 and 4.
	 */
	public void minusVoucherCount(){
		voucher_unused_count++;
		all_voucher_count--;
		unusedButton.setText("未使用(" + voucher_unused_count + ")");
		getButton.setText("领取优惠券(" + all_voucher_count + ")");
		shouldRefresh = true;
	}
	/**
	 * 获取优惠卷数量
	 */
	private void getVoucherCount() {
		new HttpHelper(this).post(
				Request.getRequset("/voucher/my_voucher_count"),
				new AbstractHttpListener() {
					
					@Override
					public void doInUI(Request r, Response resp) {
						// On success the four counts are read from the response JSON and written
						// into the labels; on failure the labels keep their text and the server
						// message is shown.
						if (resp.getSuccess() == Constants.STATUS_SUCCESS) {
							voucher_used_count=JSONUtil.getInt(resp.jSON(), "voucher_used_count");
							voucher_expired_count=JSONUtil.getInt(resp.jSON(), "voucher_expired_count");
							voucher_unused_count=JSONUtil.getInt(resp.jSON(), "voucher_unused_count");
							all_voucher_count=JSONUtil.getInt(resp.jSON(), "all_voucher_count");
							unusedButton.setText("未使用(" + voucher_unused_count + ")");
							expiredButton.setText("已过期(" + voucher_expired_count + ")");
							usedButton.setText("已使用(" + voucher_used_count + ")");
							getButton.setText("领取优惠券(" + all_voucher_count + ")");
							
						} else {
							AppUtils.showMsgCenter(VoucherTabActivity.this,resp.getMsg());
						}
					}
					
					@Override
					public TreeMap<String, Object> getParams(Request r) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						// The count request needs only the login token, so loginUser must be set
						// before onCreate runs.
						params.put("token", loginUser.tk);
						return params;
					}
				});
	}
}
