package com.lordara.lordara.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.helper.LoginHelper;
import com.lordara.lordara.ui.base.BaseActionBarActivity;

/**
 * Login screen opened by every login gate (it slides in from the bottom). Tab 0 is the SMS quick
 * login run by LoginHelper on this layout's own views; tab 1 (LoginFragment, password and
 * third-party login) and tab 2 (RegistFragment) go into content_layout. Both fragments and the
 * helper look up scroll_view in this activity.
 */
public class LoginActivity extends BaseActionBarActivity {
	private LoginHelper loginHelper;
	private View codeLoginLayout;
	private TextView[] tabs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setSystemBarStyle();
		// Built before any fragment view exists, so its phone_edit, code_edit and login_button are
		// the ones of login_code_layout.
		loginHelper = new LoginHelper(this);
		codeLoginLayout = findViewById(R.id.code_login_layout);
		tabs = new TextView[]{(TextView) findViewById(R.id.code_tab),
				(TextView) findViewById(R.id.password_tab), (TextView) findViewById(R.id.regist_tab)};
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_button:
					finish();
					break;
				case R.id.code_tab:
					showTab(0);
					break;
				case R.id.password_tab:
					showTab(1);
					break;
				case R.id.regist_tab:
					showTab(2);
					break;
				}
			}
		};
		findViewById(R.id.left_button).setOnClickListener(onClickListener);
		for (TextView tab : tabs) {
			tab.setOnClickListener(onClickListener);
		}
		showTab(0);
	}

	private void showTab(int index) {
		if (tabs[index].isSelected()) {
			return;
		}
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
		}
		closeInput();
		codeLoginLayout.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_layout);
		if (index == 0) {
			if (current != null) {
				ft.remove(current);
			}
		} else {
			ft.replace(R.id.content_layout, index == 1 ? LoginFragment.getInstance() : RegistFragment.getInstance());
		}
		ft.commitAllowingStateLoss();
	}

	/**
	 * The Weibo SSO result comes back to this activity; LoginFragment passes it to its handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_layout);
		if (current instanceof LoginFragment) {
			current.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.alpha_in_enter, R.anim.out_from_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		loginHelper.onDestroy();
	}
}
