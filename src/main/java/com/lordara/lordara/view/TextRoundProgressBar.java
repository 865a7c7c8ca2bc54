/*
 * Draws a level ring: a faint full circle, a bright arc from the top sweeping clockwise by
 * progress out of max, and the number centred inside; setProgress clamps and redraws, and onDraw
 * rebuilds the geometry from the current size.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top in proportion to progress / max (levels 0 to 5), with
 * the progress number in its centre.
 */
public class TextRoundProgressBar extends View {
	private int max = 5;
	private int progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public TextRoundProgressBar(Context context) {
		this(context, null);
	}

	public TextRoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		// So 7 becomes 5 and -1 becomes 0, keeping the arc within one turn.
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float stroke = 3 * density;
		float size = Math.min(getWidth(), getHeight());
		// The oval is inset by half the stroke so the 3 dp stroke stays inside the square; e.g.
		// 100x60 px at density 2 gives size 60, stroke 6, oval from (23,3) to (77,57).
		float left = (getWidth() - size) / 2 + stroke / 2, top = (getHeight() - size) / 2 + stroke / 2;
		oval.set(left, top, left + size - stroke, top + size - stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(0x66FFFFFF);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size / 2.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(String.valueOf(progress), getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, paint);
	}
}
