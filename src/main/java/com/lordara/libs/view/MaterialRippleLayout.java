/*
 * Draws a touch ripple over a wrapped child. The builder copies its colour, alpha and hover
 * settings into a new layout and puts that layout in the child's slot in the parent. At runtime
 * the layout records the touch point on ACTION_DOWN, animates a radius from zero, and paints over
 * its children while the animation runs or the finger is down.
 */
package com.lordara.libs.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 点击水波纹：on(view)...create() 用本布局包住 view（取代它在父容器中的位置），
 * 按下时从触点画出扩散的圆，rippleHover 时按住期间整体罩上浅色。
 */
public class MaterialRippleLayout extends FrameLayout {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int rippleColor = Color.BLACK;
	private float rippleAlpha = 0.2f;
	private boolean rippleHover;
	private float x, y, radius;
	private boolean pressed;
	private ValueAnimator animator;

	public MaterialRippleLayout(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public static RippleBuilder on(View view) {
		return new RippleBuilder(view);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Touch coordinates are local to this layout, so the circle is centred where the
			// finger landed.
			x = event.getX();
			y = event.getY();
			pressed = true;
			startRipple();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			invalidate();
			break;
		default:
			break;
		}
		// Forwarding after recording keeps the event reaching the child, so its own click handling
		// still works.
		return super.dispatchTouchEvent(event);
	}

	private void startRipple() {
		// A new press cancels the previous ripple, so only one circle animates at a time.
		if (animator != null)
			animator.cancel();
		// The end radius is the distance to the farthest corner, so the circle ends up covering
		// the whole layout; e.g. a touch at (10, 10) in a 100 by 50 layout gives hypot(90, 40),
		// about 98.5.
		float max = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
		animator = ValueAnimator.ofFloat(0, max);
		animator.setDuration(350);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				radius = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Once the ripple has finished and the finger is up nothing extra is painted, so the
		// layout looks exactly like its child.
		boolean animating = animator != null && animator.isRunning();
		if (!animating && !pressed)
			return;
		paint.setColor(rippleColor);
		if (rippleHover && pressed) {
			// The hover overlay uses half the ripple alpha; with the default 0.2 that is 25 out of
			// 255.
			paint.setAlpha((int) (255 * rippleAlpha / 2));
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
		if (animating) {
			paint.setAlpha((int) (255 * rippleAlpha));
			canvas.drawCircle(x, y, radius, paint);
		}
	}

	public static class RippleBuilder {
		private final View child;
		private int color = Color.BLACK;
		private float alpha = 0.2f;
		private boolean hover;

		RippleBuilder(View child) {
			this.child = child;
		}

		public RippleBuilder rippleColor(int color) {
			this.color = color;
			return this;
		}

		public RippleBuilder rippleAlpha(float alpha) {
			this.alpha = alpha;
			return this;
		}

		public RippleBuilder rippleHover(boolean hover) {
			this.hover = hover;
			return this;
		}

		/** Wraps the view; a view without a parent is wrapped but left for the caller to add. */
		public MaterialRippleLayout create() {
			MaterialRippleLayout layout = new MaterialRippleLayout(child.getContext());
			layout.rippleColor = color;
			layout.rippleAlpha = alpha;
			layout.rippleHover = hover;
			// The child's parent, layout params and index are read before it is removed, so the
			// wrapper can take the same slot and size while the child fills the wrapper.
			ViewGroup parent = (ViewGroup) child.getParent();
			ViewGroup.LayoutParams params = child.getLayoutParams();
			int index = 0;
			if (parent != null) {
				index = parent.indexOfChild(child);
				parent.removeView(child);
			}
			layout.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			if (parent != null)
				parent.addView(layout, index, params);
			return layout;
		}
	}
}
