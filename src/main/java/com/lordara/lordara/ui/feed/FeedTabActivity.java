/*
 * Hosts one feed child fragment under a title bar and relays bus events to it. onCreate registers
 * the activity with the default EventBus, builds the views, adds the fragment and then wires the
 * two title buttons. onDestroy unregisters it. Each event handler passes its event straight to the
 * fragment, so the fragment gets feed, friend and user events only while this activity is
 * registered.
 */
package com.lordara.lordara.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.ui.base.BaseActionBarActivity;

import de.greenrobot.event.EventBus;

public class FeedTabActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener{
	private FeedChildFragment feedChildFragment;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private TextView titleText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_feed);
		EventBus.getDefault().register(this);
		setSystemBarStyle();
		initView();
		initListener();
	}
	private void initView(){
		leftButton = (ImageButton) findViewById(R.id.left_button);
		rightButton = (ImageButton) findViewById(R.id.right_button);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("圈子");
		rightButton.setImageResource(R.drawable.top_feed_add_ic);
		// The fragment is created with argument 1 and added once into tab_content.
		// commitAllowingStateLoss lets the commit go through even after state has been saved, but
		// the change may then be lost on restore.
		feedChildFragment = FeedChildFragment.getInstance(1);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.tab_content, feedChildFragment);
		ft.commitAllowingStateLoss();
	}
	private void initListener(){
		// One listener serves both buttons by switching on the view id. Back closes the screen,
		// and the add button opens the photo-posting screen while this one stays on the back
		// stack.
		View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_button:
					finish();
					break;
				case R.id.right_button:
					Intent intent = new Intent(FeedTabActivity.this, FeedAddPhotoActivity.class);
					startActivity(intent);
					break;

				default:
					break;
				}
			}
		};
		rightButton.setOnClickListener(myClickListener);
		leftButton.setOnClickListener(myClickListener);
	}
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		
	}

	public void onEventMainThread(AppBusEvent.FeedFragmentEvent ffe) {
			feedChildFragment.onEventMainThread(ffe);
	}
	/**
	 * EventBus delivers this variant on a background thread, so the fragment's matching method
	 * must not touch views.
	 */
	public void onEventBackgroundThread(AppBusEvent.FeedFragmentEvent ffe) {
			feedChildFragment.onEventBackgroundThread(ffe);
	}
	 public void onEventMainThread(AppBusEvent.FriendEvent event) {
		 feedChildFragment.onEventMainThread(event);
	 }
	 public void onEventMainThread(AppBusEvent.UserEvent event) {
		 feedChildFragment.onEventMainThread(event);
	 }
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here stops the bus from holding on to a destroyed activity and forwarding
		// events to its fragment.
		EventBus.getDefault().unregister(this);
	}

}
