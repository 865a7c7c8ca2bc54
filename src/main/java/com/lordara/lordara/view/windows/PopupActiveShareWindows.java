/*
 * Builds a full-screen share sheet for an Active and shows it at the bottom of the parent as soon
 * as it is constructed. Each of five buttons hands the same data to a share helper: a description
 * from getDes as both title and text, plus active.asu and active.acpu. After the hand-off each
 * button closes the sheet through animDismiss. popView and animDismiss come from PopupAnimWindow.
 */
package com.lordara.lordara.view.windows;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.helper.QQShareHelper;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.helper.WeiboShareHelper;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PopupActiveShareWindows extends PopupAnimWindow {

	public PopupActiveShareWindows(final Activity mContext,
			final View parent, final Active active, User loginUser) {
		super(mContext, R.layout.popupwindows_sharenew);

		// 设置View的一些参数
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setBackgroundDrawable(new BitmapDrawable());
		// 让 popupwindow获取焦点
		setFocusable(true);
		setOutsideTouchable(true);
		// 设置 popupwindow 的View
		setContentView(popView);
		// 设置popupwindow 出现的位置
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);

		// update() applies the window settings to the popup that is already showing.
		update();

		// popupwindow 事件
		TextView bt1 = (TextView) popView
				.findViewById(R.id.item_popupwindows_weixincycle);
		TextView bt2 = (TextView) popView
				.findViewById(R.id.item_popupwindows_weixinfriend);
		TextView bt3 = (TextView) popView
				.findViewById(R.id.item_popupwindows_qq);
		TextView bt4 = (TextView) popView
				.findViewById(R.id.item_popupwindows_qzone);
		TextView bt5 = (TextView) popView
				.findViewById(R.id.item_popupwindows_weibo);

		bt1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The boolean is true for the weixincycle button and false for the weixinfriend
				// button; otherwise the two calls are identical.
				WXShareHelper.getInstance().shareWeb(mContext, active.asu,
						active.acpu, getDes(active), getDes(active), true, null);
				animDismiss();
			}
		});

		bt2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WXShareHelper.getInstance().shareWeb(mContext, active.asu,
						active.acpu, getDes(active), getDes(active), false,
						null);
				animDismiss();
			}
		});
		bt3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				QQShareHelper.getInstance().shareToQQ(mContext, getDes(active),
						getDes(active), active.asu, active.acpu);
				animDismiss();
			}
		});
		bt4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				QQShareHelper.getInstance().shareToQzone(mContext,
						getDes(active), getDes(active), active.asu, active.acpu);
				animDismiss();
			}
		});

		bt5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WeiboShareHelper.getInstance(mContext).shareWeb(
						getDes(active), getDes(active), active.asu,
						active.acpu, null);
				animDismiss();
			}
		});
	}

	/**
	 * 获取描述
	 */
	private String getDes(Active active) {
		// Rounds the span from acst to acet up to whole days by adding one day minus 1 ms before
		// dividing by 86400000. For example, a 36-hour span gives (129600000 + 86399999) /
		// 86400000 = 2, while acet equal to acst gives 0, which Math.max raises to 1.
		int day = Math.max(1,
				(int) ((active.acet - active.acst + 24 * 3600000 - 1) / 24 / 3600000));
		// The month and day are formatted in the default time zone and joined with the day count.
		String des = new SimpleDateFormat("MM-dd").format(new Date(active.acst))
				+ " " + "玩" + day + "天";
		return des;
	}

}
