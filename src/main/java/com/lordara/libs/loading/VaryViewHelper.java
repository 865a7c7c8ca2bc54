/*
 * Swaps whole layouts into the slot the target view occupies in its parent, keeping the target's
 * index and LayoutParams, and restoreView puts the target back. The slot is found on first use and
 * reused for every later swap.
 */
package com.lordara.libs.loading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 在目标 View 的父容器中，用状态 View 替换目标 View（同一位置、同一 LayoutParams）
 */
public class VaryViewHelper implements IVaryViewHelper {
	private final View view;
	private ViewGroup parentView;
	private int viewIndex;
	private ViewGroup.LayoutParams params;
	private View currentView;

	public VaryViewHelper(View view) {
		this.view = view;
	}

	/**
	 * Runs on the first showLayout rather than in the constructor, because the view may not have a
	 * parent yet; the index and params found then are kept.
	 */
	private void init() {
		params = view.getLayoutParams();
		parentView = (ViewGroup) view.getParent();
		viewIndex = parentView == null ? -1 : parentView.indexOfChild(view);
		currentView = view;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public Context getContext() {
		return view.getContext();
	}

	@Override
	public View inflate(int layoutId) {
		// Inflated without a root, so the XML root's layout params are dropped; showLayout
		// supplies the target's params instead.
		return LayoutInflater.from(view.getContext()).inflate(layoutId, null);
	}

	@Override
	public void restoreView() {
		showLayout(view);
	}

	@Override
	public View getCurrentLayout() {
		return currentView != null ? currentView : view;
	}

	/** Does nothing while the target view has no parent. */
	@Override
	public void showLayout(View layout) {
		if (parentView == null)
			init();
		if (parentView == null || currentView == layout)
			return;
		currentView = layout;
		// A layout can belong to only one parent, so it is taken out of any other parent first.
		if (layout.getParent() != null)
			((ViewGroup) layout.getParent()).removeView(layout);
		// Removes whatever occupies the slot now, whether the target or an earlier layout, before
		// inserting the new one in its place.
		parentView.removeViewAt(viewIndex);
		parentView.addView(layout, viewIndex, params);
	}
}
