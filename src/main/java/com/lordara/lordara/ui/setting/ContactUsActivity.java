/*
 * Shows a contact page with three rows. One opens the phone dialer with a fixed number filled in.
 * The other two each open an image screen, passing it the drawable resource id of a bundled
 * picture.
 */
package com.lordara.lordara.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.photo.ImageActivity;

public class ContactUsActivity extends BaseBackTextActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
		initView();
	}

	private void initView() {
		initBackView();
		rightButton.setVisibility(View.GONE);
		titleText.setText("联系我们");
        findViewById(R.id.phone_layout).setOnClickListener(buttonOnClickListener);
        findViewById(R.id.weixin_layout).setOnClickListener(buttonOnClickListener);
        findViewById(R.id.weibo_layout).setOnClickListener(buttonOnClickListener);
	}
	/**
	 * Set when the activity object is built, before onCreate, so initView can attach it.
	 */
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.phone_layout:
				// ACTION_DIAL only fills the number into the dialer; the user still places the
				// call, so no call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + "4000123456"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case R.id.weixin_layout:
				Intent intent1=new Intent(ContactUsActivity.this,
						ImageActivity.class);
                intent1.putExtra("drawableId", R.drawable.lordara_weixin_code_bg);
                ContactUsActivity.this.startActivity(intent1);
                // Called right after startActivity so the image screen fades in and this one fades
                // out, instead of the default transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case R.id.weibo_layout:
				Intent intent2=new Intent(ContactUsActivity.this,
						ImageActivity.class);
				intent2.putExtra("drawableId", R.drawable.lordara_weibo_code_bg);
                ContactUsActivity.this.startActivity(intent2);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			}
		}
	};
}
