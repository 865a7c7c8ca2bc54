/*
 * Forwards each scroll change of this ScrollView to one optional listener, passing only the new
 * vertical offset; the horizontal and old offsets are dropped.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical scroll offset to a listener.
 */
public class MScrollView extends ScrollView {
	/**
	 * Null until setOnScrollListener is called; while it is null, scrolling still works but
	 * nothing is reported.
	 */
	private OnScrollListener onScrollListener;

	public MScrollView(Context context) {
		super(context);
	}

	public MScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScroll(t);
		}
	}

	public interface OnScrollListener {
		void onScroll(int scrollY);
	}
}
