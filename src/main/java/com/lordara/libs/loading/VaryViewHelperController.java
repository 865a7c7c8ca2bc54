/*
 * Puts a loading, message or empty layout where a target view was, through an IVaryViewHelper, and
 * restore brings the target back. Each show call inflates a fresh layout, fills its text, then
 * hands it to the helper to display. Error, network error and empty all use the same message
 * layout.
 */
package com.lordara.libs.loading;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;

/**
 * 在目标 View 的位置显示加载中、出错、网络错误、空数据等状态，restore 恢复目标 View
 */
public class VaryViewHelperController {
	private final IVaryViewHelper helper;

	public VaryViewHelperController(View view) {
		// Wraps a plain view in the default VaryViewHelper, so callers can pass either a view or
		// their own helper.
		this(new VaryViewHelper(view));
	}

	public VaryViewHelperController(IVaryViewHelper helper) {
		this.helper = helper;
	}

	public void showLoading(String msg) {
		View layout = helper.inflate(R.layout.libs_vary_loading);
		((TextView) layout.findViewById(R.id.libs_vary_text)).setText(msg);
		helper.showLayout(layout);
	}

	public void showError(String msg, View.OnClickListener onClickListener) {
		showMessage(msg, onClickListener);
	}

	public void showNetworkError(View.OnClickListener onClickListener) {
		showMessage("网络不给力，请检查网络设置", onClickListener);
	}

	public void showEmpty(String msg, View.OnClickListener onClickListener) {
		showMessage(msg, onClickListener);
	}

	/** @param resId 空数据时显示的图片 */
	public void showEmpty(String msg, View.OnClickListener onClickListener, int resId) {
		View layout = showMessage(msg, onClickListener);
		ImageView image = (ImageView) layout.findViewById(R.id.libs_vary_image);
		image.setImageResource(resId);
		// A resId of 0 hides the image, so showEmpty(msg, null, 0) shows only the text.
		image.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
	}

	public void restore() {
		helper.restoreView();
	}

	/** The retry button shows only with a listener. */
	private View showMessage(String msg, View.OnClickListener onClickListener) {
		View layout = helper.inflate(R.layout.libs_vary_message);
		((TextView) layout.findViewById(R.id.libs_vary_text)).setText(msg);
		View button = layout.findViewById(R.id.libs_vary_button);
		if (onClickListener != null) {
			button.setOnClickListener(onClickListener);
		} else {
			button.setVisibility(View.GONE);
		}
		helper.showLayout(layout);
		// Returned so that showEmpty can set the image in this same inflated layout.
		return layout;
	}
}
