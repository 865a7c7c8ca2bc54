/*
 * Decorates a linear RecyclerView with solid bars between items. getItemOffsets reserves size
 * pixels after each item except the last, and onDraw paints a bar of the same size into that gap,
 * so both must agree on which positions get a divider. Size and colour can be changed and apply
 * from the next layout and draw passes.
 */
package com.lordara.lordara.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A solid divider of size px after every item but the last, for a linear list laid out in the
 * given orientation (LinearLayoutManager.HORIZONTAL puts it to the right of each item,
 * VERTICAL below it).
 */
public class RecycleViewDivider extends RecyclerView.ItemDecoration {
	private final int orientation;
	private int size = 1;
	private final Paint paint = new Paint();

	public RecycleViewDivider(int orientation) {
		this.orientation = orientation;
		paint.setColor(0xFFE5E5E5);
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// NO_POSITION covers a child with no current adapter position; with 5 items, positions 4
		// and up get no gap.
		if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
			outRect.set(0, 0, 0, 0);
		} else if (orientation == LinearLayoutManager.HORIZONTAL) {
			outRect.set(0, 0, size, 0);
		} else {
			outRect.set(0, 0, 0, size);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
				continue;
			}
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (orientation == LinearLayoutManager.HORIZONTAL) {
				// The bar starts past the child's right margin, so it fills the reserved gap
				// rather than overlapping the item.
				int left = child.getRight() + lp.rightMargin;
				c.drawRect(left, child.getTop(), left + size, child.getBottom(), paint);
			} else {
				int top = child.getBottom() + lp.bottomMargin;
				c.drawRect(child.getLeft(), top, child.getRight(), top + size, paint);
			}
		}
	}
}
