/*
 * Shows an about page with four rows. In order, they open the contact screen, a feedback web page,
 * this app's page in the device's app market, and a disclaimer web page. All four share one click
 * listener that switches on the clicked view's id.
 */
package com.lordara.lordara.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.base.WebViewActivity;
import com.lordara.lordara.ui.webview.FeedBackWebViewActivity;
import com.lordara.lordara.utils.AppUtils;

public class AboutUsActivity extends BaseBackTextActivity {
	private View contactLayout;
	private View suggestLayout;
	private View marketLayout;
	private View agreeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initView();
	}

	private void initView() {
		initBackView();
		rightButton.setVisibility(View.GONE);
		titleText.setText("关于我们");
		this.contactLayout = findViewById(R.id.contact_layout);
		this.suggestLayout = findViewById(R.id.suggest_layout);
		this.marketLayout = findViewById(R.id.market_layout);
		this.agreeLayout = findViewById(R.id.agree_layout);
		// The listener field is set when the activity object is built, before onCreate, so it is
		// non-null here.
		suggestLayout.setOnClickListener(buttonOnClickListener);
		agreeLayout.setOnClickListener(buttonOnClickListener);
		marketLayout.setOnClickListener(buttonOnClickListener);
		contactLayout.setOnClickListener(buttonOnClickListener);
	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.contact_layout:
				Intent intent = new Intent(AboutUsActivity.this,
						ContactUsActivity.class);
				startActivity(intent);
				break;
			case R.id.suggest_layout:
				Intent intent1 = new Intent(AboutUsActivity.this,
						FeedBackWebViewActivity.class);
				intent1.putExtra("url",
						"http://www.company.example/h5/web-suggestion-feedback/index.html");
				intent1.putExtra("title", "意见反馈");
				startActivity(intent1);
				break;
			case R.id.market_layout:
				// The market URI is built from getPackageName, so it points at whichever package
				// is running this code.
				Uri uri = Uri.parse("market://details?id="
						+ getPackageName());
				Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
				// If no app can open a market link, startActivity throws. The catch logs the error
				// and shows a centered message saying the app market could not be found, instead
				// of crashing.
				try {
					startActivity(intent2);
				} catch (Exception e) {
					e.printStackTrace();
					AppUtils.showMsgCenter(AboutUsActivity.this,
									"查找本机应用市场出现错误");
				}

				break;
			case R.id.agree_layout:
				Intent intent3 = new Intent(AboutUsActivity.this,
						WebViewActivity.class);
				intent3.putExtra("url",
						"http://text.company.example/register_deal.html");
				intent3.putExtra("title", "免责条款");
				startActivity(intent3);
				break;
			}

		}
	};
}
