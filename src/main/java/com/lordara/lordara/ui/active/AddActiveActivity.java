/*
 * Runs a three-step flow for publishing an activity in a ViewPager holding three step fragments.
 * onCreate builds the Active being edited and its ActiveDraft. Through AddActiveListener they are
 * exposed with getActive and getActiveDraft, and backStep and forwardStep move the pager one page.
 * The back key steps back until the first page and then asks for confirmation, like the right
 * button. The left button closes at once. Activity results go to the fragment of the current page.
 */
package com.lordara.lordara.ui.active;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.lordara.R;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.ui.base.BaseActionBarActivity;

import java.util.ArrayList;
import java.util.List;

public class AddActiveActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener,AddActiveListener {
	
	private ViewPager pager;
	private MyPagerAdapter adapter;
	public List<Fragment> fragments = new ArrayList<Fragment>();
	private AddActiveStep1Fragment step1Fragment;
	private AddActiveStep2Fragment step2Fragment;
	private AddActiveStep3Fragment step3Fragment;
	
	private Active pubActive;
	private ActiveDraft activeDraft;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_active);
		// With an "active" extra, that object is edited with a new draft. Otherwise the
		// "activeDraft" extra supplies draft_info, a new Active is made if there is none, and a
		// "line" extra overrides line_info.
		pubActive = getIntent().getParcelableExtra("active");
		if (pubActive != null) {
			activeDraft = new ActiveDraft();
		} else {
			ActiveLine line = getIntent().getParcelableExtra("line");
			activeDraft = getIntent().getParcelableExtra("activeDraft");
			if (activeDraft != null) {
				pubActive = activeDraft.draft_info;
			}
			if (pubActive == null) {
				pubActive = new Active();
			}
			if (line != null) {
				pubActive.line_info = line;
			}
		}
		if (activeDraft == null) {
			activeDraft = new ActiveDraft();
		}
		// In every case the draft is marked status 1 and points at pubActive, so getActive and
		// getActiveDraft().draft_info are the same object.
		activeDraft.status = 1;
		activeDraft.draft_info = pubActive;
		
		initView();
		initListener();
	}
	
	protected void initView() {
		pager = (ViewPager)findViewById(R.id.pager);
		// With three pages, a limit of 3 keeps all step fragments and their views alive while
		// another page is shown.
		pager.setOffscreenPageLimit(3);
		step1Fragment = AddActiveStep1Fragment.getInstance();
		step2Fragment = AddActiveStep2Fragment.getInstance();
		step3Fragment = AddActiveStep3Fragment.getInstance();
		fragments.add(step1Fragment);
		fragments.add(step2Fragment);
		fragments.add(step3Fragment);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
	}
	private void initListener() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_button:
					AddActiveActivity.this.finish();
					break;
				case R.id.right_button:
					showExitDialog();
					break;
				default:
					break;
				}
			}
		};
		findViewById(R.id.left_button).setOnClickListener(onClickListener);
		findViewById(R.id.right_button).setOnClickListener(onClickListener);
	}
	/**
	 * The page count comes from TITLES.length and getItem indexes fragments, so the two must keep
	 * the same size (3).
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter{

		private final String[] TITLES = { "关注", "粉丝", "粉丝"};  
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
			// Returns the instance built in initView. FragmentPagerAdapter only asks for an item
			// when the manager does not already hold one for that position.
			return fragments.get(position);
		}
	}
	@Override
	public void onPageSelected(int position) {
		
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	} 
	@Override
	public void onBackPressed() {
		// Example: on page 2 the back key moves to page 1, and on page 0 it opens the exit dialog.
		if (pager.getCurrentItem()>0) backStep();
		else showExitDialog();
	}
	protected void showExitDialog(){
		DialogImpl.getInstance().showDialog(this, null, "确定退出发布", new DialogCallBack() {
			
			@Override
			public void onClick(int what) {
				switch (what) {
				case DialogInterface.BUTTON_POSITIVE:
					AddActiveActivity.this.finish();
					break;
				default:
					break;
				}
			}
		});
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the fragment on the current page receives the result. Example: a result arriving
		// while page 1 is shown goes to step2Fragment.
		if(pager.getCurrentItem()==0)step1Fragment.onActivityResult(requestCode, resultCode, data);
		else if(pager.getCurrentItem()==1)step2Fragment.onActivityResult(requestCode, resultCode, data);
		else if(pager.getCurrentItem()==2)step3Fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Active getActive() {
		return pubActive;
	}
	@Override
	public ActiveDraft getActiveDraft() {
		return activeDraft;
	}

	@Override
	public void backStep() {
		// Callers move one page at a time, and onBackPressed only calls this when the current page
		// is above 0.
		pager.setCurrentItem(pager.getCurrentItem()-1);
	}

	@Override
	public void forwardStep() {
		pager.setCurrentItem(pager.getCurrentItem()+1);
	}
	
}
