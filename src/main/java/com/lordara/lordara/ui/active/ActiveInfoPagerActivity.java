/*
 * Shows one activity's details as eight swipeable tabs under a tab strip, titled with the
 * activity's name. The Active parcel and the starting tab index both come from the launching
 * Intent. The pager adapter builds each tab's fragment from that same Active according to
 * position. Two tabs reuse a generic text fragment that shows the cancel and other-info texts.
 * onCreate reads the extras before initView, because initView uses active for the title, and
 * selects the starting page only once the adapter is attached.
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
import com.lordara.lordara.model.Active;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.msg.FriendSearchActivity;

public class ActiveInfoPagerActivity extends BaseBackTextActivity implements ViewPager.OnPageChangeListener{

    private ViewPager pager;
    private MyPagerAdapter adapter;
    private SmartTabLayout viewPagerTab;

    private Active active;
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_info_pager);

        // initView reads active.acn, so the Intent must carry an Active under "active".
        active=getIntent().getParcelableExtra("active");
        // Without a "position" extra, the first tab (scenic introduction) is shown.
        position=getIntent().getIntExtra("position", 0);

        initView();
        initListener();
        // Runs after the adapter is set in initView so the pager has pages to select.
        pager.setCurrentItem(position);
    }


    protected void initView() {
        initBackView();
        titleText.setText(active.acn);

        pager=(ViewPager) findViewById(R.id.pager);
        viewPagerTab=(SmartTabLayout) findViewById(R.id.viewpagertab);

        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        //指定tab布局
        viewPagerTab.setViewPager(pager);
        // Page-change callbacks are taken from the tab layout, which drives the pager. The
        // callbacks below do nothing.
        viewPagerTab.setOnPageChangeListener(this);
    }


    private void initListener() {
        View.OnClickListener myClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.left_button:
                        finish();
                        break;
                    case R.id.right_button:
                        Intent intent=new Intent(ActiveInfoPagerActivity.this,FriendSearchActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        };
        // The left button closes the screen and the right button opens friend search.
        leftButton.setOnClickListener(myClickListener);
        rightButton.setOnClickListener(myClickListener);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * TITLES fixes both the tab count and the tab order, and the cases in getItem must follow
         * the same order. For example, index 4 is the cancellation text and index 7 is the
         * comments tab.
         */
        private final String[] TITLES = { "景点介绍", "行程安排", "装备建议", "费用说明", "退改说明", "其他说明", "免责协议", "活动评价" };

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
            // The pager asks only for positions 0 to 7, so the default branch only covers calls
            // outside that range, which get the scenic tab.
            BaseFragment fragment;
            switch (position) {
                case 0:
                    fragment=ActiveScenicFragment.getInstance(active);
                    break;
                case 1:
                    fragment=ActiveScheduleFragment.getInstance(active);
                    break;
                case 2:
                    fragment=ActiveEquipFragment.getInstance(active);
                    break;
                case 3:
                    fragment=ActiveCostFragment.getInstance(active);
                    break;
                case 4:
                    // Cancellation and other notes need no special layout, so each passes a title
                    // and a text field of active to the shared text fragment.
                    fragment=ActiveTextFragment.getInstance("退改说明",active.cancel_info);
                    break;
                case 5:
                    fragment=ActiveTextFragment.getInstance("其他说明",active.other_info);
                    break;
                case 6:
                    fragment=ActiveResponsibilityFragment.getInstance(active);
                    break;
                case 7:
                    fragment=ActiveCommentFragment.getInstance(active);
                    break;
                default:
                    fragment=ActiveScenicFragment.getInstance(active);
                    break;
            }
            return fragment;
        }
    }

    /**
     * The three ViewPager.OnPageChangeListener methods are required by the interface and are left
     * empty.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }


}
