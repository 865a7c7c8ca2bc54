/*
 * Fits the bitmap centred in the view as imageRect and keeps a crop frame, cropRect, in the same
 * view coordinates, starting at 80% of the image and centred. Touches either move the frame or
 * resize it around the opposite corner, and in both cases the frame stays inside imageRect. onDraw
 * dims the image outside the frame. getCropRect maps the frame back to bitmap pixels using the
 * ratio between the bitmap and the displayed image.
 */
package com.lordara.libs.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 显示图片与裁剪框：拖动框内移动，拖动四角改变大小（有宽高比时保持比例）
 */
public class CropImageView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF imageRect = new RectF();
	private final RectF cropRect = new RectF();
	private Bitmap bitmap;
	private float aspect;
	/**
	 * -1 while the frame is being moved; otherwise the dragged corner: 0 top-left, 1 top-right, 2
	 * bottom-right, 3 bottom-left, matching the corners array in onTouchEvent.
	 */
	private int corner = -1;
	private float lastX, lastY;
	private final float touchSlop;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 24dp in pixels: the grab distance around each corner, half the smallest frame side, and
		// four times the handle radius.
		touchSlop = 24 * getResources().getDisplayMetrics().density;
	}

	/** @param aspect 宽/高，0 为自由比例 */
	public void setImage(Bitmap bitmap, float aspect) {
		this.bitmap = bitmap;
		this.aspect = aspect;
		layoutRects();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each size change rebuilds both rects, which also resets the crop frame to its starting
		// size and position.
		layoutRects();
	}

	private void layoutRects() {
		// Before the first layout the width is 0; onSizeChanged lays the rects out later.
		if (bitmap == null || getWidth() == 0)
			return;
		// Fit-centre scale: a 2000x1000 bitmap in a 1000x800 view gives min(0.5, 0.8) = 0.5, so
		// imageRect is (0, 150, 1000, 650).
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
		imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		// The frame starts at 80% of each side, then the side too long for the ratio is cut: with
		// aspect 1, the 800x400 frame becomes 400x400 and is centred at (300, 200, 700, 600).
		float cw = w * 0.8f, ch = h * 0.8f;
		if (aspect > 0) {
			if (cw / ch > aspect)
				cw = ch * aspect;
			else
				ch = cw / aspect;
		}
		cropRect.set(imageRect.centerX() - cw / 2, imageRect.centerY() - ch / 2, imageRect.centerX() + cw / 2,
				imageRect.centerY() + ch / 2);
	}

	/** The crop frame in bitmap pixels. */
	public Rect getCropRect() {
		// Continuing the layout example, scale is 2000 / 1000 = 2, and the frame (300, 200, 700,
		// 600) becomes (600, 100, 1400, 900) in the bitmap.
		float scale = bitmap.getWidth() / imageRect.width();
		Rect r = new Rect(Math.round((cropRect.left - imageRect.left) * scale),
				Math.round((cropRect.top - imageRect.top) * scale), Math.round((cropRect.right - imageRect.left) * scale),
				Math.round((cropRect.bottom - imageRect.top) * scale));
		// Clips rounding overshoot at the image edges so createBitmap stays within the bitmap.
		r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return r;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null)
			return false;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A corner counts as grabbed when the touch lies within touchSlop on both axes; if
			// several corners do, the loop keeps the highest index.
			corner = -1;
			float[][] corners = { { cropRect.left, cropRect.top }, { cropRect.right, cropRect.top },
					{ cropRect.right, cropRect.bottom }, { cropRect.left, cropRect.bottom } };
			for (int i = 0; i < 4; i++)
				if (Math.abs(x - corners[i][0]) < touchSlop && Math.abs(y - corners[i][1]) < touchSlop)
					corner = i;
			// Returning false for a touch outside both the frame and its corners means this
			// gesture's later events are not delivered here.
			if (corner < 0 && !cropRect.contains(x, y))
				return false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (corner < 0)
				move(x - lastX, y - lastY);
			else
				resize(x, y);
			invalidate();
			break;
		default:
			break;
		}
		// Stored for every handled event, so each move applies only the distance since the
		// previous event.
		lastX = x;
		lastY = y;
		return true;
	}

	private void move(float dx, float dy) {
		// Clamps the step so the frame stays in the image: if the frame is 10px right of the
		// image's left edge, dx = -30 becomes -10.
		dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
		dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
		cropRect.offset(dx, dy);
	}

	/** The corner opposite the dragged one stays put; a frame leaving the image is refused. */
	private void resize(float x, float y) {
		// Corners 0 and 3 are on the left, so their fixed x is the right edge; corners 0 and 1 are
		// on top, so their fixed y is the bottom.
		float ox = corner == 0 || corner == 3 ? cropRect.right : cropRect.left;
		float oy = corner == 0 || corner == 1 ? cropRect.bottom : cropRect.top;
		float min = touchSlop * 2;
		// Size comes from the distance to the fixed corner and is never below 2 * touchSlop. The
		// frame stays on its own side of the fixed corner even if the finger crosses it.
		float w = Math.max(min, Math.abs(x - ox)), h = Math.max(min, Math.abs(y - oy));
		// With a ratio, the shorter side grows to match: aspect 1 with w = 100 and h = 60 gives h
		// = 100.
		if (aspect > 0) {
			if (w / h > aspect)
				h = w / aspect;
			else
				w = h * aspect;
		}
		float left = corner == 0 || corner == 3 ? ox - w : ox;
		float top = corner == 0 || corner == 1 ? oy - h : oy;
		RectF next = new RectF(left, top, left + w, top + h);
		if (imageRect.contains(next))
			cropRect.set(next);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null)
			return;
		canvas.drawBitmap(bitmap, null, imageRect, paint);
		// Four bands dim the image around the frame: full width above and below, and left and
		// right only between the frame's top and bottom, so no area is darkened twice.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#99000000"));
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, paint);
		canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, paint);
		canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, paint);
		canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
		canvas.drawRect(cropRect, paint);
		paint.setStyle(Paint.Style.FILL);
		// Handles are a quarter of the grab distance, which is 6dp.
		float r = touchSlop / 4;
		canvas.drawCircle(cropRect.left, cropRect.top, r, paint);
		canvas.drawCircle(cropRect.right, cropRect.top, r, paint);
		canvas.drawCircle(cropRect.right, cropRect.bottom, r, paint);
		canvas.drawCircle(cropRect.left, cropRect.bottom, r, paint);
	}
}
