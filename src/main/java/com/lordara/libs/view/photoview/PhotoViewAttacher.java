/*
 * Makes an ImageView zoomable by driving its image matrix. baseMatrix fits the drawable into the
 * padded view, suppMatrix holds the user's zoom and pan, and drawMatrix is their product, which
 * apply() gives to the view after clamping the pan. Touches feed a ScaleGestureDetector and a
 * GestureDetector, which change suppMatrix and call apply(). update() needs the view to have a
 * size; the layout listener and PhotoView's setters call it again when the size or image changes.
 */
package com.lordara.libs.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给 ImageView 加上缩放与拖动：双指缩放、双击放大/还原、拖动放大后的图片，单击回调 OnViewTapListener。
 * 图片按 fitCenter 显示，缩放范围 1 到 3 倍。
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	public interface OnViewTapListener {
		/** x, y 为点击处在 View 中的坐标 */
		void onViewTap(View view, float x, float y);
	}

	private static final float MAX_SCALE = 3f;
	private static final float MID_SCALE = 2f;

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	/**
	 * Only this matrix changes during gestures; update() resets it and getScale reads its x scale.
	 */
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF rect = new RectF();
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private OnViewTapListener viewTapListener;

	public PhotoViewAttacher(ImageView view) {
		imageView = view;
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setOnTouchListener(this);
		view.addOnLayoutChangeListener(this);
		scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// The factor is clamped so the total zoom stays between 1 and 3; e.g. at scale 2.5
				// a detector factor of 1.5 is cut to 3 / 2.5 = 1.2.
				float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
				suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (viewTapListener != null)
					viewTapListener.onViewTap(imageView, e.getX(), e.getY());
				else
					imageView.performClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				// Below 2x a double tap zooms to exactly 2x around the tap, e.g. from 1.5 by a
				// factor of about 1.33; at 2x or more it resets to the fitted view.
				if (scale < MID_SCALE) {
					float factor = MID_SCALE / scale;
					suppMatrix.postScale(factor, factor, e.getX(), e.getY());
				} else {
					suppMatrix.reset();
				}
				apply();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Pans are ignored while a pinch is in progress, so the two gestures do not both
				// move the image.
				if (scaleDetector.isInProgress())
					return false;
				RectF before = displayRect();
				// Only the left value is saved because displayRect returns the shared rect, which
				// the following apply() overwrites.
				float left = before == null ? 0 : before.left;
				suppMatrix.postTranslate(-dx, -dy);
				apply();
				RectF after = displayRect();
				// at a horizontal edge the swipe goes to the parent (e.g. a ViewPager)
				ViewParent parent = imageView.getParent();
				// If apply() pushed the image back so its left edge did not move during a mostly
				// horizontal pan, the parent may intercept again.
				if (parent != null && after != null && after.left == left && Math.abs(dx) > Math.abs(dy))
					parent.requestDisallowInterceptTouchEvent(false);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				imageView.performLongClick();
			}
		});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		viewTapListener = listener;
	}

	/** Current zoom, 1 when the image just fits. */
	public float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** Fits the (new) drawable into the view and resets the zoom. */
	public void update() {
		Drawable d = imageView.getDrawable();
		// Sizes exclude padding; before the view is measured they are zero or less, so baseMatrix
		// stays identity until onLayoutChange calls update again.
		int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		baseMatrix.reset();
		suppMatrix.reset();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	private RectF displayRect() {
		Drawable d = imageView.getDrawable();
		if (d == null)
			return null;
		// Intrinsic bounds mapped through drawMatrix give the image's rectangle in view
		// coordinates; the same rect object is returned on every call, so callers must copy values
		// they need to keep.
		rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.mapRect(rect);
		return rect;
	}

	/** Keeps the image covering the view where it is larger, centred where it is smaller. */
	private void apply() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		RectF r = displayRect();
		if (r != null) {
			float vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
			float vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
			// Per axis, a smaller image is centred and a larger one is shifted only to close a gap
			// at an edge; e.g. in a view 100 wide, an image spanning 10 to 250 moves by -10.
			float dx = r.width() <= vw ? (vw - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < vw ? vw - r.right : 0;
			float dy = r.height() <= vh ? (vh - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < vh ? vh - r.bottom : 0;
			// The correction is stored in suppMatrix, so the next gesture starts from the clamped
			// position.
			suppMatrix.postTranslate(dx, dy);
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(suppMatrix);
		}
		imageView.setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null)
			v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Consuming every event keeps the rest of the gesture coming to the detectors.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		// Only a size change refits the image, which also drops any zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			update();
	}
}
