package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.ui.feed.FeedImagePagerActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;

/**
 * Square thumbnails of a feed's pictures for the my-centre and feed detail grids. The grid is
 * two columns at half the screen width for 2 to 4 pictures and three columns at 3/5 of it
 * otherwise, so a cell is a quarter or a fifth of the screen width. With clickable set, a tap
 * opens the full-screen pager at that picture.
 */
public class MyCenterImageGridAdapter extends SimpleBaseAdapter<PicLabel> {
	private boolean clickable;
	private int picWidth;

	public MyCenterImageGridAdapter(Activity context, Feed feed, boolean clickable) {
		super(context, feed.psa);
		this.clickable = clickable;
		int size = getCount();
		picWidth = AppUtils.getScreenWidth() / (size > 1 && size < 5 ? 4 : 5);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_gridimage, null);
			imageView = (ImageView) convertView.findViewById(R.id.image);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(picWidth, picWidth));
			convertView.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}
		ImageCacheUtil.bindImage(mActivity, imageView, list.get(position).pu, "media");
		if (clickable) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, FeedImagePagerActivity.class);
					intent.putExtra("position", position);
					intent.putParcelableArrayListExtra("picLabels", (ArrayList<PicLabel>) list);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
				}
			});
		} else {
			imageView.setOnClickListener(null);
			imageView.setClickable(false);
		}
		return convertView;
	}
}
