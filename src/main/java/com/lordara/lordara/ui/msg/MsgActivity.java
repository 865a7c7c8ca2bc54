package com.lordara.lordara.ui.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

import de.greenrobot.event.EventBus;

/**
 * Messages screen opened from the my-centre tab: page 0 is ConversationFragment (chats, system
 * messages and notices), page 1 FriendFragment. Each tab has a red dot: the conversation dot
 * shows new chats or system messages, the friend dot new friend requests. The fragments and
 * ConversationAdapter call onEventMainThread directly; other screens post RedIconNew(4).
 */
public class MsgActivity extends BaseBackTextActivity implements ViewPager.OnPageChangeListener {

	private ViewPager pager;
	private View[] lines;
	private View conversationRedView;
	private View friendRedView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_msg);
		initBackView();
		titleText.setText("消息");
		rightButton.setVisibility(View.GONE);
		conversationRedView = findViewById(R.id.conversation_red_view);
		friendRedView = findViewById(R.id.friend_red_view);
		lines = new View[]{findViewById(R.id.conversation_line), findViewById(R.id.friend_line)};
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MsgPagerAdapter(getSupportFragmentManager()));
		pager.addOnPageChangeListener(this);
		View.OnClickListener tabClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(v.getId() == R.id.friend_tab ? 1 : 0);
			}
		};
		findViewById(R.id.conversation_tab).setOnClickListener(tabClickListener);
		findViewById(R.id.friend_tab).setOnClickListener(tabClickListener);
		onPageSelected(0);
		onEventMainThread(new AppBusEvent.RedIconNew(4));
	}

	/**
	 * Type 4 redraws both tab dots from the cached counts; other types are ignored.
	 */
	public void onEventMainThread(AppBusEvent.RedIconNew event) {
		if (event.type == 4) {
			MsgNumCacheUtil cache = MsgNumCacheUtil.getInstance();
			conversationRedView.setVisibility(cache.getChatCount() > 0 || cache.getNewSysMsgConversationCount() > 0
					? View.VISIBLE : View.INVISIBLE);
			friendRedView.setVisibility(cache.getNewFriendCount() > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < lines.length; i++) {
			lines[i].setVisibility(i == position ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	class MsgPagerAdapter extends FragmentPagerAdapter {

		public MsgPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? ConversationFragment.getInstance() : FriendFragment.getInstance();
		}
	}
}
