/*
 * Draws the image clipped to a circle centred in the view, with a radius of half the shorter side.
 * A ring of borderWidth px in the border colour is then drawn on top, outside the clip.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView cropped to the largest centred circle, with an optional ring of borderWidth px
 * drawn in the border colour.
 */
public class CircularImage extends ImageView {
	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth;

	public CircularImage(Context context) {
		this(context, null);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Center crop is the default unless the XML sets android:scaleType itself.
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xFFFFFFFF);
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		invalidate();
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderColorResId(int colorResId) {
		setBorderColor(getResources().getColor(colorResId));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// For example, a 200×100 view gives a centre of (100, 50) and a radius of 50.
		float radius = Math.min(cx, cy);
		clipPath.reset();
		clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
		// Saving and restoring confines the clip to the image, so the ring is drawn unclipped.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
		if (borderWidth > 0) {
			borderPaint.setStrokeWidth(borderWidth);
			// The stroke is centred on its path, so shrinking the radius by half the width keeps
			// the ring inside the circle. For example, a width of 4 draws at r-2 and covers r-4 to
			// r.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
