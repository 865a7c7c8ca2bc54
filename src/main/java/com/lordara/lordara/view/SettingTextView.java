/*
 * A settings row whose single CheckedTextView shows the SettingData name and holds the check
 * state. setChecked, changeCheck and isChecked all act directly on that widget.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lordara.lordara.R;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.SettingData;

public class SettingTextView extends RelativeLayout {

	CheckedTextView nameText;
	private SettingData settingData;
	private Activity mActivity;
	
	
	private ViewRemoveListener removeListener;

	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setClickListener(OnClickListener clickListener) {
	}

	public SettingTextView(Activity context) {
		super(context);
		mActivity = context;
		initView(context);
	}

	public SettingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	private void initView(Context context) {

		// The view with id name_text in this layout must be a CheckedTextView, or the cast below
		// throws.
		LayoutInflater.from(context).inflate(R.layout.setting_text_view, this);
		nameText = (CheckedTextView)findViewById(R.id.name_text);
	}
	public void setParentView(final LinearLayout parentView){
	}
	public void setChecked(boolean isCheck){
		nameText.setChecked(isCheck);
	}
	public void changeCheck(){
		nameText.setChecked(!nameText.isChecked());
	}
	public boolean isChecked(){
		return nameText.isChecked();
	}
	/**
	 * sd must not be null. Only its name is shown, and the check state is left as it was.
	 */
	public void initData(SettingData sd){
		settingData = sd;
		nameText.setText(sd.name);
		
	}
}
