/*
 * Maps each pager position to the view at the same index of pageViews. The page count comes from
 * imageList, so pageViews must have at least as many entries as imageList has URLs.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over prebuilt image pages, one per URL in imageList; the activity binds each page's
 * image when it is selected.
 */
public class ImagePagerAdapter extends PagerAdapter {
	private Activity mActivity;
	private List<View> pageViews;
	private List<String> imageList;

	public ImagePagerAdapter(Activity activity, List<View> pageViews, List<String> imageList) {
		this.mActivity = activity;
		this.pageViews = pageViews;
		this.imageList = imageList;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = pageViews.get(position);
		// Inserts the page as the container's first child instead of appending it.
		container.addView(view, 0);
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
