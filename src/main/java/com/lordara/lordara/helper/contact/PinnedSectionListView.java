/*
 * Draws a copy of the current section's header row over the top of the list after the normal rows
 * are drawn. dispatchDraw finds that header, builds or reuses its view from the adapter, measures
 * it and shifts it up when the next header reaches it. The data observer and setAdapter reset the
 * cached position, so changed data makes the next draw build the header again.
 */
package com.lordara.lordara.helper.contact;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that keeps the header row of the section on screen drawn at its top; the next section's
 * header pushes it up as it arrives. Rows are section headers when the adapter says their view
 * type is pinned.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    /**
     * -1 means no header is cached, and the next draw asks the adapter for a new one.
     */
    private int pinnedPosition = -1;

    /**
     * Any data change can move or alter headers, so the cached position is dropped.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter so it no longer resets this list after being replaced.
        if (getAdapter() != null) {
            getAdapter().unregisterDataSetObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        pinnedPosition = -1;
        pinnedView = null;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        // addHeaderView wraps the adapter in a HeaderViewListAdapter. Only the wrapped adapter can
        // say which view types are pinned, while positions and types still come from the wrapper.
        ListAdapter own = adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        int type = adapter.getItemViewType(position);
        // The wrapper gives list header and footer views a negative type; they are never section
        // headers.
        return type >= 0 && own instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) own).isItemViewTypePinned(type);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        if (adapter == null || getChildCount() == 0 || first >= adapter.getCount()) {
            return;
        }
        // Walks back from the first visible row to the nearest header above it, the section now in
        // view.
        int section = first;
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        // Stops when no header lies above, or when the top row is itself a header that is still
        // fully shown below the padding.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            // The old view is passed back as convertView only when its view type matches, as the
            // adapter expects.
            boolean sameType = pinnedPosition >= 0 && pinnedPosition < adapter.getCount()
                    && adapter.getItemViewType(pinnedPosition) == adapter.getItemViewType(section);
            pinnedView = adapter.getView(section, sameType ? pinnedView : null, this);
            pinnedPosition = section;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Exact width of the content area; the header picks its own height.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = pinnedView.getMeasuredHeight();
        pinnedView.layout(0, 0, width, height);
        int offset = 0;
        // Finds the next header on screen. E.g. height 40 and next header top 25 give offset -15,
        // so the pinned header is drawn 15 px higher, as if pushed up.
        for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
            if (isPinned(adapter, first + i)) {
                int top = getChildAt(i).getTop() - getPaddingTop();
                if (top < height) {
                    offset = top - height;
                }
                break;
            }
        }
        canvas.save();
        // Clipping to the header band keeps the pushed-up part from drawing into the top padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
