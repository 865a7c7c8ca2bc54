/*
 * Builds the scenic-spot list once the activity is created. Each ActiveScenic in
 * active.scenic_info becomes an inflated row appended to scenic_layout, and a row's description or
 * picture is hidden when that field is empty. The Active is handed in by getInstance and is only
 * read here.
 */
package com.lordara.lordara.ui.active;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveScenic;
import com.lordara.lordara.ui.base.BaseFragment;

/**
 * 景点介绍: one row per scenic spot of the activity, with its title, description and picture.
 */
public class ActiveScenicFragment extends BaseFragment {

	/**
	 * Set only through getInstance; when it is null, the fragment shows an empty list.
	 */
	private Active active;

	public static ActiveScenicFragment getInstance(Active active) {
		ActiveScenicFragment fragment = new ActiveScenicFragment();
		fragment.active = active;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_active_scenic, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LinearLayout scenicLayout = (LinearLayout) mainView.findViewById(R.id.scenic_layout);
		// With no active or no scenic list, the inflated layout stays empty, and an empty list
		// leads to the same result through the loop.
		if (active == null || active.scenic_info == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		for (int i = 0; i < active.scenic_info.size(); i++) {
			ActiveScenic as = active.scenic_info.get(i);
			// Inflated against the parent for its layout params but not attached, so addView below
			// appends each row in list order.
			View view = inflater.inflate(R.layout.item_active_scenic, scenicLayout, false);
			((TextView) view.findViewById(R.id.title_text)).setText(as.title);
			TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
			ImageView picImage = (ImageView) view.findViewById(R.id.pic_image);
			if (TextUtils.isEmpty(as.description)) {
				descriptionText.setVisibility(View.GONE);
			} else {
				descriptionText.setText(as.description);
			}
			if (TextUtils.isEmpty(as.pic_url)) {
				picImage.setVisibility(View.GONE);
			} else {
				ImageCacheUtil.bindImage(mActivity, picImage, as.pic_url);
			}
			scenicLayout.addView(view);
		}
	}

	@Override
	protected View getLoadingTargetView() {
		return null;
	}
}
