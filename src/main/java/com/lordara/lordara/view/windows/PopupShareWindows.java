/*
 * Shows a full-screen popup at the bottom of a parent view with five share targets: WeChat chat,
 * WeChat moments, QQ, Qzone and Weibo. Each button passes the stored title, content, url and icon
 * to a helper singleton and then dismisses the popup. The constructor shows the window at once,
 * but the share fields are read only when a button is tapped. So initData and setTransaction may
 * be called after construction, as long as that happens before a tap.
 */
package com.lordara.lordara.view.windows;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.ShareConfigBean;
import com.lordara.lordara.helper.QQShareHelper;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.helper.WeiboShareHelper;
import com.lordara.lordara.utils.AppUtils;

public class PopupShareWindows extends PopupAnimWindow {

	private Activity mContext;
	
	private String title;
	private String content;
	private String url;
	private String icon;

	/**
	 * Only the WeChat and Weibo helpers receive this. It stays null unless setTransaction is
	 * called.
	 */
	private String transaction;

	public void setTransaction(String transaction) {
		this.transaction = transaction;
	}

	public PopupShareWindows(final Activity mContext, View parent) {
		super(mContext, R.layout.popupwindows_youji);

		this.mContext = mContext;

		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(true);

		this.setContentView(popView);

		// The popup is shown before the listeners are attached. The listeners read the fields only
		// at click time, so data set after this call still applies.
		this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		this.update();

		TextView weixinBtn = (TextView) popView
				.findViewById(R.id.item_popupwindows_weixin);
		TextView wxcicleBtn = (TextView) popView
				.findViewById(R.id.item_popupwindows_wxcircle);
		TextView qqBtn = (TextView) popView.findViewById(R.id.item_popupwindows_qq);
		TextView qzoneBtn = (TextView) popView.findViewById(R.id.item_popupwindows_qzone);
		TextView sinaBtn = (TextView) popView.findViewById(R.id.item_popupwindows_sina);

		// When WeChat is not installed, a toast-style message replaces the share. The popup is
		// dismissed in both branches.
		weixinBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!WXShareHelper.getInstance().isWXAppInstalled()) {
					AppUtils.showMsgCenter(mContext, "您没有安装微信客户端");
				} else {
					WXShareHelper.getInstance().shareWeb(mContext, url, icon,
							title,content, false,transaction);
				}
				dismiss();
			}
		});
		// This matches the WeChat button except that shareWeb gets true instead of false as its
		// boolean argument.
		wxcicleBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!WXShareHelper.getInstance().isWXAppInstalled()) {
					AppUtils.showMsgCenter(mContext, "您没有安装微信客户端");
				} else {
					WXShareHelper.getInstance().shareWeb(mContext, url, icon,
							title, content, true,transaction);
				}
				dismiss();
			}
		});
		
		// The QQ and Qzone buttons make no installed-client check and do not pass the transaction.
		qqBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				QQShareHelper.getInstance().shareToQQ(mContext, title, content, url, icon);
				dismiss();
			}
		});
		
		qzoneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				QQShareHelper.getInstance().shareToQzone(mContext, title, content, url, icon);
				dismiss();
			}
		});
		
		sinaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WeiboShareHelper.getInstance(mContext).shareWeb(title, content, url, icon,transaction);
				dismiss();
			}
		});
	}

	/**
	 * This is the title fallback chain. An empty title takes the description. If that is also
	 * empty, the title is built from the app name. When title and content end up equal, content is
	 * cleared so the text is not shown twice. Example: title "" and desc "Trip" give title "Trip"
	 * and content "".
	 */
	public void initData(ShareConfigBean shareConfigBean) {
		title = shareConfigBean.getTitle();
		content = shareConfigBean.getDesc();
		url = shareConfigBean.getLink();
		icon = shareConfigBean.getImgUrl();
		if (TextUtils.isEmpty(title))
			title = content;
		if (TextUtils.isEmpty(title))
			title = "来自" + mContext.getResources().getString(R.string.app_name)
					+ "的分享";
		if (TextUtils.equals(title, content))
			content = "";
	}

	/**
	 * This applies the same fallback as the bean overload, starting from plain arguments instead
	 * of a ShareConfigBean.
	 */
	public void initData(String title, String content, String url, String icon) {
		this.title = title;
		this.content = content;
		this.url = url;
		this.icon = icon;
		if (TextUtils.isEmpty(this.title))
			this.title = content;
		if (TextUtils.isEmpty(this.title))
			this.title = "来自" + mContext.getResources().getString(R.string.app_name)
					+ "的分享";
		if (TextUtils.equals(this.title, this.content))
			this.content = "";
	}

}
