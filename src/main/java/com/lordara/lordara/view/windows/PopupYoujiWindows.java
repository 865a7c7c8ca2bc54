/*
 * Sets up a popup on the share popup's layout; the constructor only hands that layout to the
 * parent class. doCollect posts a collect request for a Youji to the server and reports the result
 * in a centered message.
 */
package com.lordara.lordara.view.windows;

import android.app.Activity;
import android.view.View;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

public class PopupYoujiWindows extends PopupAnimWindow {

	private Activity mContext;

	public PopupYoujiWindows(final Activity mContext, View parent,
			final Youji youji) {
		super(mContext, R.layout.popupwindows_youji);
	}

	/**
	 * The request goes to "/youji/collect" and shows a progress text while it runs. getParams
	 * builds the body when the request is sent. The server's response decides the message: the
	 * success status shows a confirmation, and any other status shows the server's msg.
	 */
	private void doCollect(final Youji youji) {
		new HttpHelper(mContext).post(Request.getRequset("/youji/collect"), "正在提交...",
					new AbstractHttpListener() {
						@Override
						public void doInUI(Request request, Response response) {
							if (response.getSuccess() == Constants.STATUS_SUCCESS) {
								AppUtils.showMsgCenter(mContext, "收藏成功");
							}
							else{
								AppUtils.showMsgCenter(mContext, response.getMsg());
							}
						}

						@Override
						public TreeMap<String, Object> getParams(Request request) {
							TreeMap<String, Object> params = new TreeMap<String, Object>();
							// This expects a logged-in user. A null from getLoginUser would throw
							// a NullPointerException when tk is read.
							params.put("token", SharePrefUtil.getInstance()
									.getLoginUser().tk);
							params.put("youji_id", youji.id);
							return params;
						}
					});
	}
}
