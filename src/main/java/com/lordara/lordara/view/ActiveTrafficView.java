/*
 * Shows one transport option from a SettingData entry: its name and, when an icon URL is present,
 * the icon loaded through ImageCacheUtil.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.SettingData;

public class ActiveTrafficView extends RelativeLayout{
	TextView nameText;
	ImageView iconImage;
	private Activity mActivity;
	private SettingData settingData;
	
	public void setClickListener(OnClickListener clickListener) {
		
	}

	public ActiveTrafficView(Activity context) {
		super(context);
		this.mActivity = context;
		initView(context);
	}
	
	public ActiveTrafficView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.active_traffic_view, this);
		nameText = (TextView) findViewById(R.id.name_text);
		iconImage = (ImageView) findViewById(R.id.icon_image);
	}
	
	/**
	 * settingData must not be null. An empty or null icon hides the image. getContext is used for
	 * loading, so this works with either constructor.
	 */
	public void initData(SettingData settingData){
		this.settingData = settingData;
		nameText.setText(settingData.name);
		if(TextUtils.isEmpty(settingData.icon)){
			iconImage.setVisibility(View.GONE);
		}else{
			iconImage.setVisibility(View.VISIBLE);
			ImageCacheUtil.bindImage(getContext(), iconImage, settingData.icon);
		}
	}
	
}
