/*
 * Shows one outdoors entry as two full-screen pages stacked vertically. Each page is a fragment
 * given the OutdoorsInfo read from the launching intent under "outdoorsInfo". Swiping is blocked
 * at first; the second page's arrow calls setPosition, which moves to a page and lifts the block.
 * The activity listens on the default EventBus between onCreate and onDestroy.
 */
package com.lordara.lordara.ui.outdoors;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.DirectionalViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.ui.base.BaseActionBarActivity;

import de.greenrobot.event.EventBus;

// 户外详情选项卡页
public class OutdoorsInfoActivity extends BaseActionBarActivity {

	private OutdoorsInfo outdoorsInfo;

	private OutdoorsPagerAdapter adapter;
	private DirectionalViewPager pager;

	private OutdoorsInfoTitleFragement outdoorsInfoTitleFragement;
	private OutdoorsInfoBottomFragement outdoorsInfoBottomFragement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);

		setContentView(R.layout.activity_outdoors_info_layout);

		outdoorsInfo = (OutdoorsInfo) getIntent().getSerializableExtra("outdoorsInfo");

		initView();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		pager = (DirectionalViewPager) findViewById(R.id.outdoors_info_viewpager);
		pager.setOrientation(DirectionalViewPager.VERTICAL);
		adapter = new OutdoorsPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// swallow touches until a page is chosen through setPosition
		pager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * The bottom fragment's arrow calls this with page 0; clearing the touch listener lets later
	 * swipes reach the pager, so the lock lasts only until the first call.
	 */
	public void setPosition(int position){
		pager.setCurrentItem(position);
		pager.setOnTouchListener(null);
	}
	
	public void onEventMainThread(AppBusEvent.UserEvent event) {
		// Only type 6 re-reads the stored login user; a null user or empty tk then finishes the
		// activity.
		if(event.type == 6){
			loginUser = SharePrefUtil.getInstance().getLoginUser();
			refreshLoginView();
		}
	}

	private void refreshLoginView(){
		if(loginUser==null||TextUtils.isEmpty(loginUser.tk)){
			finish();
		}
	}
	
	public class OutdoorsPagerAdapter extends FragmentPagerAdapter {

		public OutdoorsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// The base adapter calls getItem only when its FragmentManager has no fragment for the
			// position; each fragment is kept in a field and gets a fresh Bundle holding the same
			// OutdoorsInfo.
			Bundle bundle = null;
			Fragment fragment = null;
			if (position == 0) {
				if (outdoorsInfoTitleFragement == null) {
					outdoorsInfoTitleFragement = new OutdoorsInfoTitleFragement();
				}
				bundle = new Bundle();
				bundle.putSerializable("outdoorsInfo", outdoorsInfo);
				outdoorsInfoTitleFragement.setArguments(bundle);
				fragment = outdoorsInfoTitleFragement;
			} else if (position == 1){
				if (outdoorsInfoBottomFragement == null) {
					outdoorsInfoBottomFragement = new OutdoorsInfoBottomFragement();
				}
				
				bundle = new Bundle();
				bundle.putSerializable("outdoorsInfo", outdoorsInfo);
				
				outdoorsInfoBottomFragement.setArguments(bundle);
				fragment = outdoorsInfoBottomFragement;
			}
			return fragment;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register in onCreate, so the bus stops calling this activity once it is
		// destroyed.
		EventBus.getDefault().unregister(this);
	}
}
