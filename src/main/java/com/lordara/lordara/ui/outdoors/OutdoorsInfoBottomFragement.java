/*
 * Runs a four-tab panel: a horizontal ViewPager of child fragments for positions 0 to 3, with one
 * TextView and one ImageView per position held in arrays at the same index. A tab click sets the
 * pager's item. The pager's onPageSelected then calls initData, which moves the highlight and
 * flips isVisibile on the equipment, GPS and QA fragments. The adapter records each fragment the
 * pager instantiates, so those flags reach the attached instances.
 */
package com.lordara.lordara.ui.outdoors;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.ui.base.BaseFragment;

// 户外详情底部Fragment 装备信息标
public class OutdoorsInfoBottomFragement extends BaseFragment implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private OutdoorsInfo outdoorsInfo;

	private ViewPager viewPager;
	private OutdoorsBottomPagerAdapter outdoorsBottomPagerAdapter;
	private OutdoorsBottomEquipmentFragement outdoorsBottomEquipmentFragement;
	private OutdoorsBottomTrafficFragement outdoorsBottomTrafficFragement;
	private OutdoorsBottomGPSFragement outdoorsBottomGPSFragement;
	private OutdoorsBottomQAFragement outdoorsBottomQAFragement;

	/**
	 * Index of the highlighted tab; starts at 0, the pager's first item, and changes only in
	 * initData.
	 */
	private int mPostion = 0;

	/**
	 * Slots 0 to 3 follow pager order: equipment, traffic, GPS, QA.
	 */
	private TextView[] textViews = new TextView[4];
	private ImageView[] imageViews = new ImageView[4];

	@Override
	protected View getLoadingTargetView() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.outdoors_info_bottom_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle argument = getArguments();
		// Arguments are required: the activity's adapter sets them before this fragment is added,
		// and a missing bundle would throw here.
		outdoorsInfo = (OutdoorsInfo) argument.getSerializable("outdoorsInfo");
		initView();
		// Runs after initView because it attaches listeners to the views that initView stored in
		// textViews.
		initListener();
	}

	protected void initView() {
		viewPager = (ViewPager) findViewById(R.id.outdoors_info_bottom_viewpager);
		outdoorsBottomPagerAdapter = new OutdoorsBottomPagerAdapter(
				getChildFragmentManager());
		// With four pages, a limit of 4 keeps every page created and retained, so instantiateItem
		// fills all four fragment fields before initData reads them.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(outdoorsBottomPagerAdapter);
		// Clicks do not restyle tabs directly; every change arrives through onPageSelected.
		viewPager.addOnPageChangeListener(this);
		
		textViews[0] = (TextView) findViewById(R.id.outdoors_info_bottom_equipment_tv);
		textViews[1] = (TextView) findViewById(R.id.outdoors_info_bottom_traffic_tv);
		textViews[2] = (TextView) findViewById(R.id.outdoors_info_bottom_gps_tv);
		textViews[3] = (TextView) findViewById(R.id.outdoors_info_bottom_qa_tv);
		
		imageViews[0] = (ImageView) findViewById(R.id.outdoors_info_bottom_equipment_iv);
		imageViews[1] = (ImageView) findViewById(R.id.outdoors_info_bottom_traffic_iv);
		imageViews[2] = (ImageView) findViewById(R.id.outdoors_info_bottom_gps_iv);
		imageViews[3] = (ImageView) findViewById(R.id.outdoors_info_bottom_qa_iv);
		
	}

	private void initListener() {
		textViews[0].setOnClickListener(this);
		textViews[1].setOnClickListener(this);
		textViews[2].setOnClickListener(this);
		textViews[3].setOnClickListener(this);
		findViewById(R.id.outdoors_info_bottom_arrow_down_iv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.outdoors_info_bottom_equipment_tv:
			viewPager.setCurrentItem(0);
			break;
		case R.id.outdoors_info_bottom_traffic_tv:
			viewPager.setCurrentItem(1);
			break;
		case R.id.outdoors_info_bottom_gps_tv:
			viewPager.setCurrentItem(2);
			break;
		case R.id.outdoors_info_bottom_qa_tv:
			viewPager.setCurrentItem(3);
			break;
		// The arrow asks the host to show its first page; the cast holds only while this fragment
		// sits in OutdoorsInfoActivity.
		case R.id.outdoors_info_bottom_arrow_down_iv:
			((OutdoorsInfoActivity)mActivity).setPosition(0);
			break;
		}
	}

	/**
	 * Switches the highlighted tab from the current position to the given one.
	 */
	private void initData(int position) {
		// Selecting the already highlighted tab does nothing. Going from 0 to 2, tab 0 gets the
		// normal shape, black text and a hidden image, and the equipment fragment's isVisibile
		// becomes false. Tab 2 then gets the selected shape, white text and a visible image, and
		// the GPS fragment's isVisibile becomes true. Position 1 is restyled but has no flag.
		if (mPostion != position) {
			textViews[mPostion].setBackgroundResource(R.drawable.outdoors_info_bottom_tab_shape_nor);
			textViews[mPostion].setTextColor(Color.BLACK);
			imageViews[mPostion].setVisibility(View.GONE);
			if (mPostion == 0) {
				outdoorsBottomEquipmentFragement.isVisibile = false;
			} else if (mPostion == 2) {
				outdoorsBottomGPSFragement.isVisibile = false;
			} else if (mPostion == 3) {
				outdoorsBottomQAFragement.isVisibile = false;
			}
			// The old tab must be reset before this assignment, since both halves index by
			// mPostion.
			mPostion = position;
			textViews[mPostion].setBackgroundResource(R.drawable.outdoors_info_bottom_tab_shape_select);
			textViews[mPostion].setTextColor(Color.WHITE);
			imageViews[mPostion].setVisibility(View.VISIBLE);
			if (position == 0) {
				outdoorsBottomEquipmentFragement.isVisibile = true;
			} else if (position == 2) {
				outdoorsBottomGPSFragement.isVisibile = true;
			} else if (position == 3) {
				outdoorsBottomQAFragement.isVisibile = true;
			}
		}
	}

	public class OutdoorsBottomPagerAdapter extends FragmentPagerAdapter {

		public OutdoorsBottomPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class returns the fragment already in the child FragmentManager, for
			// example after recreation, and calls getItem only when none exists. Casting its
			// result keeps the fields on the attached fragments.
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				outdoorsBottomEquipmentFragement = (OutdoorsBottomEquipmentFragement) item;
			} else if (position == 1) {
				outdoorsBottomTrafficFragement = (OutdoorsBottomTrafficFragement) item;
			} else if (position == 2) {
				outdoorsBottomGPSFragement = (OutdoorsBottomGPSFragement) item;
			} else if (position == 3) {
				outdoorsBottomQAFragement = (OutdoorsBottomQAFragement) item;
			}
			return item;
		}

		@Override
		public Fragment getItem(int position) {
			// Each field's fragment is built once and given a new Bundle holding this fragment's
			// OutdoorsInfo under "outdoorsInfo".
			Bundle bundle = null;
			Fragment fragment = null;
			if (position == 0) {
				if (outdoorsBottomEquipmentFragement == null) {
					outdoorsBottomEquipmentFragement = new OutdoorsBottomEquipmentFragement();
				}
				bundle = new Bundle();
				bundle.putSerializable("outdoorsInfo", outdoorsInfo);
				outdoorsBottomEquipmentFragement.setArguments(bundle);
				fragment = outdoorsBottomEquipmentFragement;
			} else if (position == 1) {
				if (outdoorsBottomTrafficFragement == null) {
					outdoorsBottomTrafficFragement = new OutdoorsBottomTrafficFragement();
				}
				bundle = new Bundle();
				bundle.putSerializable("outdoorsInfo", outdoorsInfo);
				outdoorsBottomTrafficFragement.setArguments(bundle);
				fragment = outdoorsBottomTrafficFragement;
			} else if (position == 2) {
				if (outdoorsBottomGPSFragement == null) {
					outdoorsBottomGPSFragement = new OutdoorsBottomGPSFragement();
				}
				bundle = new Bundle();
				bundle.putSerializable("outdoorsInfo", outdoorsInfo);
				outdoorsBottomGPSFragement.setArguments(bundle);
				fragment = outdoorsBottomGPSFragement;
			} else if (position == 3) {
				if (outdoorsBottomQAFragement == null) {
					outdoorsBottomQAFragement = new OutdoorsBottomQAFragement();
				}
				bundle = new Bundle();
				bundle.putSerializable("outdoorsInfo", outdoorsInfo);
				outdoorsBottomQAFragement.setArguments(bundle);
				fragment = outdoorsBottomQAFragement;
			}
			return fragment;
		}
	}

	/**
	 * Scroll callbacks stay empty; only onPageSelected drives the tab state.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		initData(position);
	}
}
