/*
 * Hosts five order pages in a ViewPager, each an OrderChildFragment whose status argument is
 * chosen by position (0, 1, 3, 7, 8), with a radio group kept in step with the pager. Checking a
 * radio button moves the pager, and selecting a page checks its button. The adapter keeps the
 * fragments in fields so onActivityResult can forward a result to the fragment of the page now
 * shown; after recreation restoreFragments refills those fields from the fragments the manager
 * brought back.
 */
package com.lordara.lordara.ui.bear;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.helper.link.Link;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderTabActivity extends BaseBackTextActivity implements ViewPager.OnPageChangeListener{
	private ViewPager pager;
	private RadioGroup radioGroup;
	private RadioButton allButton;
	private RadioButton payButton;
	private RadioButton waitPayButton;
	private RadioButton refundingButton;
	private RadioButton refundedButton;
	private MyPagerAdapter adapter;
	
	/**
	 * Filled by getItem on first creation or by restoreFragments after recreation;
	 * onActivityResult reads them.
	 */
	private OrderChildFragment fragment0;
	private OrderChildFragment fragment1;
	private OrderChildFragment fragment2;
	private OrderChildFragment fragment3;
	private OrderChildFragment fragment4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_tab);
		initView();
		// On recreation the FragmentManager restores the old fragments and FragmentPagerAdapter
		// reuses them without calling getItem, so the fields would stay null unless fetched here.
		if (savedInstanceState != null) {
			restoreFragments();
		}
		initListener();
	}

	private void restoreFragments() {
		// instantiateItem finds each existing fragment by its pager tag, or calls getItem when
		// none exists; startUpdate and finishUpdate bracket the transaction it opens.
		adapter.startUpdate(pager);
		fragment0 = (OrderChildFragment) adapter.instantiateItem(pager, 0);
		fragment1 = (OrderChildFragment) adapter.instantiateItem(pager, 1);
		fragment2 = (OrderChildFragment) adapter.instantiateItem(pager, 2);
		fragment3 = (OrderChildFragment) adapter.instantiateItem(pager, 3);
		fragment4 = (OrderChildFragment) adapter.instantiateItem(pager, 4);
		adapter.finishUpdate(pager);
	}

	private void initView() {
		initBackView();
		titleText.setText("订单");
		rightButton.setVisibility(View.GONE);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		allButton = (RadioButton) findViewById(R.id.all_button);
		waitPayButton = (RadioButton) findViewById(R.id.wait_pay_button);
		payButton = (RadioButton) findViewById(R.id.pay_button);
		refundingButton = (RadioButton) findViewById(R.id.refunding_button);
		refundedButton = (RadioButton) findViewById(R.id.refunded_button);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter=new MyPagerAdapter(getSupportFragmentManager());
		// A limit of 5 covers the four other pages, so all five fragments are created and kept,
		// which fills every fragment field once the pager lays out.
		pager.setOffscreenPageLimit(5);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
	}
	
	/**
	 * Sets the text and returns one link over enrollString: the start string is 8 characters long,
	 * so the span runs from 8 to 10.
	 */
	private List<Link> getClickableLinks(TextView textView) {
		List<Link> links = new ArrayList<Link>();
		
		String startString="还想去哪?快来 ";
		String endString=" 吧";
		String enrollString="报名";
		String allString=startString+enrollString+endString;
		textView.setText(allString);
		Link link = new Link(enrollString);
		int spanDefaultColor = getResources().getColor(R.color.blue);
		link.setStart(startString.length()).setEnd(startString.length()+enrollString.length())
		 .setTextColor(spanDefaultColor)
		 .setHighlightAlpha(.4f);
		link.setOnClickListener(new Link.OnClickListener() {
			
			@Override
			public void onClick(String clickedText) {
			}
		});
		
		links.add(link);
		return links;
	}
	
	private void initListener() {
		// Radio ids map to pages 0 to 4, and onPageSelected maps them back. Checking a button that
		// is already checked fires no change, so the two listeners do not keep calling each other.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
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
				case R.id.refunding_button:
					pager.setCurrentItem(3);
					break;
				case R.id.refunded_button:
					pager.setCurrentItem(4);
					break;
				default:
					break;
				}
			}
		});
	}
	
	public class MyPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Its length sets the page count; the order matches the radio buttons and the positions in
		 * getItem.
		 */
		private final String[] TITLES = { "全部", "待支付", "支付成功", "退款中", "已退款" };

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
		public Fragment getItem(int position) {
			// Each call reuses the field's fragment if set and gives it fresh status arguments;
			// for example, position 2 returns fragment2 with status 3.
			OrderChildFragment fragment=null;
			int status = 0;
			if(position==0){
				if(fragment0==null){
					fragment0 = new OrderChildFragment();
				}
				fragment=fragment0;
				status=0;
			}else if(position==1){
				if(fragment1==null){
					fragment1 = new OrderChildFragment();
				}
				fragment=fragment1;
				status=1;
			}else if(position==2){
				if(fragment2==null){
					fragment2 = new OrderChildFragment();
				}
				fragment=fragment2;
				status=3;
			}else if(position==3){
				if(fragment3==null){
					fragment3 = new OrderChildFragment();
				}
				fragment=fragment3;
				status=7;
			}else if(position==4){
				if(fragment4==null){
					fragment4 = new OrderChildFragment();
				}
				fragment=fragment4;
				status=8;
			}
			Bundle b = new Bundle();
			b.putInt("status", status);
			fragment.setArguments(b);
			return fragment;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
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
			refundingButton.setChecked(true);
			break;
		case 4:
			refundedButton.setChecked(true);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the page now shown gets the result. It relies on the fragment fields being filled,
		// as the offscreen limit or restoreFragments ensures.
		int current = pager.getCurrentItem();
		switch (current) {
		case 0:
			fragment0.onActivityResult(requestCode,resultCode,data);
			break;
		case 1:
			fragment1.onActivityResult(requestCode,resultCode,data);
			break;
		case 2:
			fragment2.onActivityResult(requestCode,resultCode,data);
			break;
		case 3:
			fragment3.onActivityResult(requestCode,resultCode,data);
			break;
		case 4:
			fragment4.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

}
