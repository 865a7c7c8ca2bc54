/*
 * Hands out a fixed list of prebuilt page views. Each page is added to the pager when needed and
 * removed when it leaves, and each page object is its own view.
 */
package com.lordara.lordara.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over prebuilt emoji grid pages.
 */
public class EmoViewPagerAdapter extends PagerAdapter {
	private List<View> views;

	public EmoViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
