/*
 * Fills a flow layout with views from a TagAdapter and reports taps by position. setAdapter
 * registers this layout as the adapter's data listener, so notifyDataChanged rebuilds every tag
 * view from scratch through changeAdapter.
 */
package com.lordara.lordara.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A FlowLayout whose tags come from a TagAdapter; a tap on a tag is reported with its position.
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {
	private TagAdapter mTagAdapter;
	private OnTagClickListener mOnTagClickListener;

	public interface OnTagClickListener {
		boolean onTagClick(View view, int position, FlowLayout parent);
	}

	public TagFlowLayout(Context context) {
		super(context);
	}

	public TagFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
		mOnTagClickListener = onTagClickListener;
	}

	public void setAdapter(TagAdapter adapter) {
		mTagAdapter = adapter;
		mTagAdapter.setOnDataChangedListener(this);
		changeAdapter();
	}

	public TagAdapter getAdapter() {
		return mTagAdapter;
	}

	@SuppressWarnings("unchecked")
	private void changeAdapter() {
		// All children are dropped first, so each rebuild mirrors the adapter's current count and
		// order.
		removeAllViews();
		for (int i = 0; i < mTagAdapter.getCount(); i++) {
			View tagView = mTagAdapter.getView(this, i, mTagAdapter.getItem(i));
			// An adapter may hand back a view that already sits in a parent, such as one reused
			// from an earlier rebuild; addView would throw on it, so it is detached first.
			if (tagView.getParent() != null) {
				((ViewGroup) tagView.getParent()).removeView(tagView);
			}
			final int position = i;
			tagView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnTagClickListener != null) {
						mOnTagClickListener.onTagClick(v, position, TagFlowLayout.this);
					}
				}
			});
			addView(tagView);
		}
	}

	@Override
	public void onChanged() {
		changeAdapter();
	}
}
