/*
 * Shows a CheckBox as a switch. The platform button, background and text are removed, and onDraw
 * paints a pill-shaped track with a round thumb, while checking and clicking remain CheckBox
 * behaviour.
 */
package com.lordara.libs.view.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 开关样式的 CheckBox：选中时滑块在右、底色为绿色
 */
public class CheckSwitchButton extends CheckBox {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public CheckSwitchButton(Context context) {
		this(context, null);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setButtonDrawable(null);
		setBackgroundDrawable(null);
		setText(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 51 by 31 dp; resolveSize keeps an exact size from the parent and shrinks to an
		// at-most limit.
		setMeasuredDimension(resolveSize((int) (51 * density), widthMeasureSpec),
				resolveSize((int) (31 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float r = h / 2;
		// The thumb is inset by h / 16 but at least one pixel; e.g. at h = 62 the radius of 31 and
		// border of 3.875 give a thumb radius of 27.125.
		float border = Math.max(1, h / 16);
		paint.setColor(isChecked() ? Color.parseColor("#4CD964") : Color.parseColor("#E5E5E5"));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(isEnabled() ? Color.WHITE : Color.parseColor("#F2F2F2"));
		float cx = isChecked() ? w - r : r;
		canvas.drawCircle(cx, r, r - border, paint);
	}
}
