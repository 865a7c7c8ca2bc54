package com.lordara.lordara.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.user.PassFindActivity;

/**
 * Account screen, opened from SettingActivity for a logged-in user: shows the bound phone number
 * and leads to the SMS password reset.
 */
public class AccountActivity extends BaseBackTextActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		initBackView();
		rightButton.setVisibility(View.GONE);
		titleText.setText("账号管理");
		((TextView) findViewById(R.id.phone_text)).setText(TextUtils.isEmpty(loginUser.p) ? "未绑定" : loginUser.p);
		findViewById(R.id.password_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AccountActivity.this, PassFindActivity.class));
			}
		});
	}
}
