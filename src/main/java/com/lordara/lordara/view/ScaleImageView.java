/*
 * Sizes an ImageView from its offered width alone and ignores the offered height: the height is
 * the width divided by scaleValue, and setScaleValue requests a new layout so the change takes
 * effect.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width: height = width / scaleValue (width over height,
 * 1 for a square).
 */
public class ScaleImageView extends ImageView {
	private float scaleValue = 1f;

	public ScaleImageView(Context context) {
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public float getScaleValue() {
		return scaleValue;
	}

	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With width 0 or a ratio of zero or less, normal ImageView measuring applies; otherwise
		// width 300 and scaleValue 1.5 give height 200, truncated toward zero.
		if (width == 0 || scaleValue <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(width, (int) (width / scaleValue));
	}
}
