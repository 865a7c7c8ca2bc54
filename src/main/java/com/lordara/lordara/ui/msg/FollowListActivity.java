package com.lordara.lordara.ui.msg;

import android.os.Bundle;
import android.view.View;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

/**
 * A user's follow list: extra "ui" is the user, extra "type" 1 the users they follow (关注), 2
 * their followers (粉丝). Both go to FollowListFragment, which sends them as ui and flt.
 */
public class FollowListActivity extends BaseBackTextActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_list);
		initBackView();
		int type = getIntent().getIntExtra("type", 1);
		titleText.setText(type == 2 ? "粉丝" : "关注");
		rightButton.setVisibility(View.GONE);
		// The fragment keeps type and ui in fields, not arguments, so one restored after
		// recreation would have lost them: it is always replaced by a new one.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_layout,
				FollowListFragment.getInstance(type, getIntent().getIntExtra("ui", 0))).commit();
	}
}
