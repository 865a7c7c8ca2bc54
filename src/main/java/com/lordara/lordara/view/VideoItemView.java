/*
 * One grid cell for a video entry: it inflates the cell layout, sizes the thumbnail and the cell
 * to a column size, and initData fills the thumbnail, duration, title and play count from a
 * Discovery.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Discovery;
import com.lordara.lordara.utils.TimeUtil;

public class VideoItemView extends LinearLayout {

	ImageView imageView;
	TextView timeText;
	TextView titleText;
	TextView desText;

	/**
	 * This constructor gives the cell AbsListView layout params, so it is meant to be returned
	 * from a list or grid adapter, with the image fixed to the column's width and height.
	 */
	public VideoItemView(Context context, int clolumWidth, int columHeight) {
		super(context);
		initView(context);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(clolumWidth, columHeight));
		setLayoutParams(new AbsListView.LayoutParams(clolumWidth, LayoutParams.WRAP_CONTENT));
	}

	public VideoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Resizes the existing params instead of creating new ones, so the view must already have
	 * layout params and the image's params must be RelativeLayout ones, as the sized constructor
	 * sets them; the cell's height always stays wrap-content.
	 */
	public void setLayoutParam(int clolumWidth, int columHeight) {
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		ViewGroup.LayoutParams ll = getLayoutParams();
		rl.width = clolumWidth;
		rl.height = columHeight;
		ll.width = clolumWidth;
		ll.height = LayoutParams.WRAP_CONTENT;
		imageView.setLayoutParams(rl);
		setLayoutParams(ll);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.item_video_grid, this);
		imageView = (ImageView) findViewById(R.id.video_image_view);
		timeText = (TextView) findViewById(R.id.video_time_text);
		titleText = (TextView) findViewById(R.id.video_title_text);
		desText = (TextView) findViewById(R.id.video_des_text);
	}

	public void initData(Discovery discovery) {
		ImageCacheUtil.bindImage(getContext(), imageView, discovery.vtu, "media");
		timeText.setText(TimeUtil.getShowTime(discovery.vl * 1000));
		titleText.setText(discovery.dit);
		desText.setText("播放：" + discovery.dipc);
	}

	public void setClickListener(View.OnClickListener clickListener) {
	}
}
