package com.lordara.lordara.ui.my;

import android.os.Bundle;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseActionBarActivity;

/**
 * The user centre (MyFragment) as a screen of its own, opened from the old profile feed and the
 * media page. The fragment brings its own title bar.
 */
public class MyActivity extends BaseActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		setSystemBarStyle();
		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_layout, MyFragment.getInstance()).commit();
		}
	}
}
