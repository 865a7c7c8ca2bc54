/*
 * Shows one scenic spot of an activity: a numbered heading, a title, an optional description and
 * picture, and a preview checkbox that shows or hides the details. initData fills everything from
 * an ActiveScenic and its zero-based index, and it also wires the edit button and the checkbox, so
 * neither has a handler before initData runs. The edit button sends the spot and index to
 * AddActiveScenicInfoActivity for a result under Constants.CODE_ADD_SCENIC.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.ActiveScenic;
import com.lordara.lordara.ui.active.AddActiveScenicInfoActivity;

public class ActiveScenicView extends LinearLayout {
	
	private ViewRemoveListener removeListener;
	/**
	 * Set only by the Activity constructor; the edit click wired in initData depends on it.
	 */
	private Activity mActivity; 
	private ActiveScenic as;
	TextView titleText;
	TextView showTitleText;
	ImageView editButton;
	CheckBox previewButton;
	private View scenicLayout;
	private int position;
	TextView descriptionText;
	ImageView picImage;
	
	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}
	
	public void setClickListener(final OnClickListener clickListener) {
		
	}

	public ActiveScenicView(Activity context) {
		super(context);
		mActivity = context;
		initView(context);
	}

	public ActiveScenicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.active_scenic_view, this);
		titleText = (TextView)findViewById(R.id.title_text);
		showTitleText = (TextView)findViewById(R.id.show_title_text);
		editButton = (ImageView)findViewById(R.id.edit_button);
		previewButton = (CheckBox)findViewById(R.id.preview_button);
		scenicLayout = findViewById(R.id.scenic_layout);
		descriptionText = (TextView)findViewById(R.id.description_text);
		picImage = (ImageView)findViewById(R.id.pic_image);
	}
	
	public void setParentView(final LinearLayout parentView) {
		
	}
	
	public void setPosition() {
	}
	
	public void initData(final ActiveScenic as, final int position) {
		this.as = as;
		this.position = position;
		// The parentheses make position+1 a numeric sum before it is joined, so position 0 shows
		// the prefix followed by 1 rather than 01.
		showTitleText.setText("景点" + (position+1));
		previewButton.setText("景点" + (position+1) + "预览");
		titleText.setText(as.title);
		// A null or empty description or picture is hidden so it takes no space; otherwise it is
		// shown, and the picture is loaded through ImageCacheUtil.
		if(TextUtils.isEmpty(as.description)) {
			descriptionText.setVisibility(View.GONE);
		} else {
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(as.description);
		}
		if(TextUtils.isEmpty(as.pic_url)) {
			picImage.setVisibility(View.GONE);
		} else {
			picImage.setVisibility(View.VISIBLE);
			ImageCacheUtil.bindImage(getContext(), picImage, as.pic_url);
		}
		// Registered anew on each initData call, replacing the previous listener, so a click
		// always sends the latest spot and index.
		editButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, AddActiveScenicInfoActivity.class);
				intent.putExtra("scenic", as);
				intent.putExtra("position", position);
				mActivity.startActivityForResult(intent, Constants.CODE_ADD_SCENIC);
			}
		});

		previewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the detail layout; unchecked collapses it with GONE.
				if(isChecked) {
					scenicLayout.setVisibility(View.VISIBLE);
				} else {
					scenicLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public ActiveScenic getScenic() {
		return this.as;
	}
}
