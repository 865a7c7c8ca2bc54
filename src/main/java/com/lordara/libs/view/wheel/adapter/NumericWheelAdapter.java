/*
 * Supplies one item for each integer from minValue to maxValue inclusive, with index 0 as
 * minValue; e.g. 1 to 12 gives 12 items and index 3 shows 4. Without a format the number is shown
 * as plain digits.
 */
package com.lordara.libs.view.wheel.adapter;

import android.content.Context;

/**
 * 数字滚轮的数据：minValue 到 maxValue，按 format（如 "%d月"）显示
 */
public class NumericWheelAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public String getItemText(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
