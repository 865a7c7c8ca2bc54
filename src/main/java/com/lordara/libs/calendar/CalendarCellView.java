/*
 * Adds nothing to FrameLayout except the two-argument constructor that layout inflation calls.
 */
package com.lordara.libs.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 日历中的一个日期格，由 CalendarCellDecorator 定制外观
 */
public class CalendarCellView extends FrameLayout {

	public CalendarCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
