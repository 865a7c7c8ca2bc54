/*
 * Shows the feed list for the user whose id comes in the "requestId" extra, by hosting a
 * FeedChildFragment created with 2 and the same requestId. The add-photo button is shown only when
 * that id is the logged-in user's. The activity registers with EventBus for its lifetime and
 * forwards feed, friend and user events to the fragment.
 */
package com.lordara.lordara.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.ui.base.BaseBackImageActivity;

import de.greenrobot.event.EventBus;

public class FeedListActivity extends BaseBackImageActivity {

	private FeedChildFragment feedChildFragment;
	private String requestId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_feed_list_layout);
		requestId = getIntent().getStringExtra("requestId");
		initView();
	}
	
	private void initView(){
		initBackView();
		titleText.setText( "圈子" );
		// The user id is turned into a string so it can be compared with the requestId extra.
		if(TextUtils.equals(""+loginUser.ui, requestId)){
			rightButton.setImageResource(R.drawable.top_feed_add_ic);
			rightButton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FeedListActivity.this, FeedAddPhotoActivity.class);
					startActivity(intent);
				}
			} );
		}else{
			rightButton.setVisibility(View.GONE);
		}
		feedChildFragment = FeedChildFragment.getInstance(2);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// This relies on getInstance giving the fragment an arguments Bundle; requestId is put in
		// before the fragment is added, so it is there when the fragment starts.
		feedChildFragment.getArguments().putString("requestId", requestId);
		ft.add(R.id.tab_content, feedChildFragment);
		ft.commitAllowingStateLoss();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}	
	
	/**
	 * The handlers below pass each event to the fragment unchanged, so the fragment gets these
	 * events while it is hosted here.
	 */
	public void onEventMainThread(AppBusEvent.FeedFragmentEvent ffe){
		feedChildFragment.onEventMainThread(ffe);
	}
	
	public void onEventMainThread(AppBusEvent.FriendEvent event){
		feedChildFragment.onEventMainThread(event);
	}
	
	public void onEventMainThread(AppBusEvent.UserEvent event){
		feedChildFragment.onEventMainThread(event);
	}
	
}
