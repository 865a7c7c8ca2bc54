/*
 * A checkable settings row showing a name, an optional icon and a CheckedTextView. initData fills
 * in the name and shows the icon only when SettingData.icon is non-empty, loading it through
 * ImageCacheUtil. setChecked, changeCheck and isChecked read and write the check mark directly, so
 * the check state lives in the widget and is never written back to the stored SettingData.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.SettingData;

public class SettingImageView extends RelativeLayout {

	TextView nameText;
	ImageView iconImage;
	CheckedTextView checkView;
	private SettingData settingData;
	private Activity mActivity;
	
	
	private ViewRemoveListener removeListener;

	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setClickListener(OnClickListener clickListener) {
	}

	public SettingImageView(Activity context) {
		super(context);
		mActivity = context;
		initView(context);
	}

	public SettingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	private void initView(Context context) {

		LayoutInflater.from(context).inflate(R.layout.setting_image_view, this);
		nameText = (TextView)findViewById(R.id.name_text);
		iconImage = (ImageView)findViewById(R.id.icon_image);
		checkView = (CheckedTextView)findViewById(R.id.check_view);
	}
	public void setParentView(final LinearLayout parentView){
	}
	public void setChecked(boolean isCheck){
		checkView.setChecked(isCheck);
	}
	/**
	 * Flips the current state, so two calls restore the original.
	 */
	public void changeCheck(){
		checkView.setChecked(!checkView.isChecked());
	}
	public boolean isChecked(){
		return checkView.isChecked();
	}
	/**
	 * sd must not be null, because its name is read before any check. A null or empty icon hides
	 * the image view with GONE, which also removes its space from the layout.
	 */
	public void initData(SettingData sd){
		settingData = sd;
		nameText.setText(sd.name);
		if(TextUtils.isEmpty(sd.icon))
			iconImage.setVisibility(View.GONE);
		else
		{
			iconImage.setVisibility(View.VISIBLE);
			ImageCacheUtil.bindImage(getContext(), iconImage, sd.icon);
		}
		
	}
}
