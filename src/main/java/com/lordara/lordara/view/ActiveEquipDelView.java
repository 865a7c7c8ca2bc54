/*
 * Shows one equipment item, its name and optional icon, with a delete button that setParentView
 * makes visible. setParentView ties the button to the container holding this view: a tap removes
 * the view, then tells the registered ViewRemoveListener. initData fills the name and icon from a
 * SettingData.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.SettingData;

public class ActiveEquipDelView extends RelativeLayout {
	
	private ViewRemoveListener removeListener;
	private Activity mActivity; 
	private SettingData settingData;
	TextView nameText;
	ImageView delButton;
	ImageView iconImage;
	
	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}
	
	public void setClickListener(final OnClickListener clickListener) {
		
	}

	public ActiveEquipDelView(Activity context) {
		super(context);
		mActivity = context;
		initView(context);
	}

	public ActiveEquipDelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.active_equip_del_view, this);
		nameText = (TextView)findViewById(R.id.name_text);
		iconImage = (ImageView)findViewById(R.id.icon_image);
		delButton = (ImageView)findViewById(R.id.del_button);
	}
	
	public void setParentView(final ViewGroup parentView) {
		delButton.setVisibility(View.VISIBLE);
		delButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removal happens before the callback, so the listener already sees the container
				// without this view; with no listener set the view is simply removed.
				parentView.removeView(ActiveEquipDelView.this);
				if(removeListener!=null)
					removeListener.onViewRemove();
			}
		});
	}

	public void initData(SettingData sd) {
		settingData = sd;
		nameText.setText(sd.name);
		// A null or empty icon hides the image so it takes no space; otherwise the image is shown
		// and loaded through ImageCacheUtil.
		if(TextUtils.isEmpty(sd.icon)) {
			iconImage.setVisibility(GONE);
		} else {
			iconImage.setVisibility(VISIBLE);
			ImageCacheUtil.bindImage(getContext(), iconImage, sd.icon);
		}
	}
	
}
