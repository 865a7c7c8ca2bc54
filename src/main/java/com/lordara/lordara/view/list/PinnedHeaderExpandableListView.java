/*
 * Keeps the header of the first visible group drawn over the top of the list. The view is its own
 * base scroll listener and forwards to a caller's listener; every scroll with rows and every
 * layout run refreshHeader, which places the header, pushing it up when the next group's row
 * reaches it, and asks OnHeaderUpdateListener to show that group. The header is never added as a
 * child: it is measured, laid out and drawn here by hand, and touches over it are consumed and
 * turned into a group toggle.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the header of the first visible group pinned at its top; the
 * next group's row pushes it up as it arrives. The listener builds the header and sets its text.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	public interface OnHeaderUpdateListener {
		/** The view pinned at the top, built once. */
		View getPinnedHeader();

		/** Shows the group at firstVisibleGroupPos in the pinned header. */
		void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
	}

	private View headerView;
	private int headerWidth;
	private int headerHeight;
	private OnScrollListener scrollListener;
	private OnHeaderUpdateListener headerUpdateListener;
	private OnGroupClickListener groupClickListener;
	/**
	 * When false, touches over the header are still swallowed but do not toggle the group.
	 */
	private boolean headerGroupClickable = true;

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
		super.setOnScrollListener(this);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	/**
	 * Overridden so callers cannot replace this view as the base listener; their listener is only
	 * stored and called from the two scroll callbacks below.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	/**
	 * isHeaderGroupClickable false makes a tap on the pinned header collapse or expand nothing.
	 */
	public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener, boolean isHeaderGroupClickable) {
		groupClickListener = onGroupClickListener;
		headerGroupClickable = isHeaderGroupClickable;
		super.setOnGroupClickListener(onGroupClickListener);
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
		headerUpdateListener = listener;
		if (listener == null) {
			headerView = null;
			headerWidth = headerHeight = 0;
			return;
		}
		headerView = listener.getPinnedHeader();
		// measureChild reads the header's layout params, so a header without any gets full width
		// and wrapped height.
		if (headerView.getLayoutParams() == null) {
			headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Without an adapter there is no group to show yet; the header is filled on a later layout
		// or scroll.
		if (getExpandableListAdapter() != null) {
			listener.updatePinnedHeader(headerView, getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition())));
		}
		requestLayout();
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView == null) {
			return;
		}
		// Not being a child, the header is measured here with the list's own specs on each pass;
		// its size drives the layout and push-up maths.
		measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
		headerWidth = headerView.getMeasuredWidth();
		headerHeight = headerView.getMeasuredHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView == null) {
			return;
		}
		int delta = headerView.getTop();
		headerView.layout(0, delta, headerWidth, headerHeight + delta);
		refreshHeader();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerView != null && getCount() > 0 && headerView.getVisibility() == VISIBLE) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch between the header's top and bottom is consumed whole, so rows beneath it never
		// get it; only ACTION_UP may toggle the group.
		if (headerView != null && getExpandableListAdapter() != null && ev.getY() >= headerView.getTop() && ev.getY() <= headerView.getBottom()
				&& getCount() > 0 && headerView.getVisibility() == VISIBLE) {
			if (ev.getAction() == MotionEvent.ACTION_UP && headerGroupClickable) {
				int groupPosition = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
				// The group listener gets the first chance; returning true from it skips the
				// toggle and setSelectedGroup.
				if (groupPosition >= 0 && (groupClickListener == null
						|| !groupClickListener.onGroupClick(this, headerView, groupPosition, getExpandableListAdapter().getGroupId(groupPosition)))) {
					if (isGroupExpanded(groupPosition)) {
						collapseGroup(groupPosition);
					} else {
						expandGroup(groupPosition);
					}
					setSelectedGroup(groupPosition);
				}
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	protected void refreshHeader() {
		if (headerView == null || getExpandableListAdapter() == null) {
			return;
		}
		int firstVisiblePos = getFirstVisiblePosition();
		// Looks one flat row below the first visible one: if that row is the next group's header,
		// the pinned header may need pushing up.
		int pos = firstVisiblePos + 1;
		int firstVisibleGroupPos = getPackedPositionGroup(getExpandableListPosition(firstVisiblePos));
		int group = getPackedPositionGroup(getExpandableListPosition(pos));
		if (group == firstVisibleGroupPos + 1) {
			// The next group's row pushes the pinned header up as it reaches it.
			View view = getChildAt(1);
			if (view == null) {
				return;
			}
			// Example: headerHeight 40 and the next group's row at top 25 give delta 15, so the
			// header is laid out from -15 to 25 and its bottom meets that row.
			if (view.getTop() <= headerHeight) {
				int delta = headerHeight - view.getTop();
				headerView.layout(0, -delta, headerWidth, headerHeight - delta);
			} else {
				headerView.layout(0, 0, headerWidth, headerHeight);
			}
		} else {
			headerView.layout(0, 0, headerWidth, headerHeight);
		}
		if (headerUpdateListener != null) {
			headerUpdateListener.updatePinnedHeader(headerView, firstVisibleGroupPos);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0) {
			refreshHeader();
		}
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
