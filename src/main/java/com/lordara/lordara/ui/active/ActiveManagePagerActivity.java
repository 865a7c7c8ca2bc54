/*
 * Hosts a four-tab pager of event lists under the title 活动管理, with a SmartTabLayout bound to the
 * ViewPager for tab titles and switching. MyPagerAdapter takes the tab titles from TITLES and
 * builds each page as an ActiveListManageFragment for one status value. The back button finishes
 * the screen and the right button opens FriendSearchActivity.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.FriendSearchActivity;

/**
 * 活动管理
 */
public class ActiveManagePagerActivity extends BaseBackTextActivity implements ViewPager.OnPageChangeListener{

    private ViewPager pager;
    private SmartTabLayout viewPagerTab;
    private MyPagerAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_manage_pager);
        initView();
        initListener();
    }

    protected void initView(){
        initBackView();
        titleText.setText("活动管理");
        pager = (ViewPager) findViewById(R.id.pager);
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Called after setAdapter because the tab strip reads its titles from the pager's adapter.
        viewPagerTab.setViewPager(pager);
        // The tab layout forwards page-change callbacks to this activity's three listener methods
        // below.
        viewPagerTab.setOnPageChangeListener(this);
    }
    private void initListener(){
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_button:
                        finish();
                        break;
                    case R.id.right_button:
                        Intent intent = new Intent(ActiveManagePagerActivity.this,FriendSearchActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };
        leftButton.setOnClickListener(myClickListener);
        rightButton.setOnClickListener(myClickListener);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Tab count and tab order come from this array, so getItem's switch must follow the same
         * order.
         */
        private final String[] TITLES = { "报名中","报名截止" ,"活动中","待发布"};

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

        /**
         * FragmentPagerAdapter calls this only for pages the FragmentManager does not already
         * hold. Status values are not in tab order: tab 2 (活动中) uses 4 and tab 3 (待发布) uses 3, and
         * any other position falls back to 1.
         */
        @Override
        public Fragment getItem(int position) {
            ActiveListManageFragment fragment;
            switch (position){
                case 0:
                    fragment = ActiveListManageFragment.getInstance(1);
                    break;
                case 1:
                    fragment = ActiveListManageFragment.getInstance(2);
                    break;
                case 2:
                    fragment = ActiveListManageFragment.getInstance(4);//活动中
                    break;
                case 3:
                    fragment = ActiveListManageFragment.getInstance(3);//待发布
                    break;
                default:
                    fragment = ActiveListManageFragment.getInstance(1);
                    break;
            }
            return fragment;
        }
    }

}
