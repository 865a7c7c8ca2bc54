package com.lordara.libs.net;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * XNet 的回调：doInBackground 在后台线程解析数据，doInUI 在主线程显示
 * （transfer：-403 缓存数据，-400 网络数据），出错（-800）时在主线程调用 onError。
 */
public abstract class NetTask {
	public Context mContext;
	/** execuseInDialog 显示的等待框，结果到达时关闭 */
	public Dialog dialog;

	public NetTask(Context context) {
		this.mContext = context;
	}

	public abstract void doInUI(Response response, Integer transfer);

	public void doInBackground(Response response) {
	}

	public void onError(Response response) {
	}

	public void onCancelled() {
		dismissDialog();
	}

	/**
	 * Hands the response to the main thread: the dialog is closed, then -800 goes to onError and
	 * every other code to doInUI.
	 */
	public void transfer(final Response response, final int transfer) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
				if (transfer == -800) {
					onError(response);
				} else {
					doInUI(response, transfer);
				}
			}
		});
	}

	private void dismissDialog() {
		try {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		} catch (Exception e) {
			// the window may already be gone with its activity
		}
	}
}
