package com.lordara.lordara.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The flow layout of the app's label views: children left to right in rows, starting a new row
 * when the next child does not fit; the same layout as com.lordara.libs.flowlayout.FlowLayout.
 */
public class FlowLayout extends com.lordara.libs.flowlayout.FlowLayout {

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
