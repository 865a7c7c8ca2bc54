package com.lordara.lordara.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a data list: each page is built by newView(position) and added to the pager. A
 * page whose newView gives null (its data not there yet) stays empty.
 */
public abstract class AbstractViewPagerAdapter<T> extends PagerAdapter {
	protected List<T> mData;

	public AbstractViewPagerAdapter(List<T> data) {
		mData = data;
	}

	public abstract View newView(int position);

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = newView(position);
		if (view != null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object != null) {
			container.removeView((View) object);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
