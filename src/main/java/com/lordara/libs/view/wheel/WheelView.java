/*
 * Shows an adapter's items on a vertical wheel, with the current item centred between two lines.
 * Drags move offset through scrollItems, which turns each item height passed into a change of
 * currentItem. Flings and snapping run a Scroller, and computeScroll feeds its position changes
 * into the same scrollItems. setCurrentItem notifies the listeners whenever the index changes,
 * whether from code or from touch.
 */
package com.lordara.libs.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.lordara.libs.view.wheel.adapter.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下拖动或快速滑动选择，停下时对齐到中间一项
 */
public class WheelView extends View {
	private NumericWheelAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private boolean cyclic;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	/**
	 * Fixed at 40 dp; measuring, scrolling and drawing all step by this height.
	 */
	private final int itemHeight;
	/** Pixels the items are moved down from their rest position. */
	private float offset;
	private final Scroller scroller;
	/**
	 * The Scroller position already applied, so computeScroll passes on only the change; it is
	 * zeroed before each fling or snap because both start at 0.
	 */
	private int lastScrollY;
	private final GestureDetector detector;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * density);
		textPaint.setTextSize(17 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.parseColor("#DDDDDD"));
		linePaint.setStrokeWidth(Math.max(1, density));
		scroller = new Scroller(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling or snap, so the finger takes over at once.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollItems(-dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				lastScrollY = 0;
				// The fling starts at 0 with bounds of a thousand items in each direction; the
				// scroller's y is a distance travelled, not a position in the list.
				scroller.fling(0, 0, 0, (int) vy, 0, 0, -itemHeight * 1000, itemHeight * 1000);
				invalidate();
				return true;
			}
		});
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// a shorter list keeps the selection inside it
		if (currentItem >= count())
			currentItem = Math.max(0, count() - 1);
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Out-of-range indexes wrap on a cyclic wheel and are clamped otherwise. */
	public void setCurrentItem(int index) {
		int count = count();
		if (count == 0)
			return;
		// E.g. with 12 items, a cyclic wheel turns -1 into 11 and 13 into 1, while a non-cyclic
		// one turns them into 0 and 11.
		index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// Iterating over a copy lets a listener add listeners during its callback.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners))
				listener.onChanged(this, old, index);
		}
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** Moves the items by dy pixels, changing the current item each half item passed. */
	private void scrollItems(float dy) {
		int count = count();
		if (count == 0)
			return;
		offset += dy;
		// Rounding changes the item once the offset reaches half an item; e.g. with 120 px items
		// an offset of 70 gives one step, currentItem drops by one and -50 is left.
		int steps = Math.round(offset / itemHeight);
		if (steps != 0) {
			int target = currentItem - steps;
			if (!cyclic && (target < 0 || target >= count)) {
				target = Math.max(0, Math.min(target, count - 1));
				steps = currentItem - target;
				// At an end of a non-cyclic wheel the move stops at the last valid item and the
				// leftover offset is held within half an item, so the list stops at its edge.
				offset = Math.max(-itemHeight / 2f, Math.min(offset - steps * itemHeight, itemHeight / 2f));
			} else {
				offset -= steps * itemHeight;
			}
			setCurrentItem(target);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || count() == 0)
			return false;
		// Stops scrolling parents from taking over the drag while the wheel is touched.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		boolean handled = detector.onTouchEvent(event);
		int action = event.getActionMasked();
		// If a fling has just started, snapping waits; computeScroll snaps when the fling ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished())
			justify();
		return handled || action == MotionEvent.ACTION_UP;
	}

	private void justify() {
		// Less than one pixel is simply cleared instead of animated.
		if (Math.abs(offset) < 1) {
			offset = 0;
		} else {
			lastScrollY = 0;
			// Scrolls by -offset over 300 ms; as computeScroll applies the deltas, the offset
			// returns to zero.
			scroller.startScroll(0, 0, 0, (int) -offset, 300);
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scrollItems(y - lastScrollY);
			lastScrollY = y;
			if (scroller.isFinished())
				justify();
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (80 * density), widthMeasureSpec),
				resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = count();
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (count == 0)
			return;
		// One item beyond each visible half is drawn, so items sliding in at the edges appear
		// without a gap.
		int half = visibleItems / 2 + 1;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			float y = centerY + i * itemHeight + offset;
			// Items fade with their distance from the centre, down to one fifth of full alpha at
			// the limit.
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (half + 0.5f)));
			textPaint.setColor(i == 0 ? Color.parseColor("#222222") : Color.parseColor("#888888"));
			textPaint.setAlpha((int) (255 * (1f - distance * 0.8f)));
			// Subtracting the mean of ascent and descent centres the glyphs vertically on y.
			canvas.drawText(adapter.getItemText(index), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, textPaint);
		}
	}
}
