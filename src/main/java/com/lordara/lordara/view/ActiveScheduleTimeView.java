/*
 * Read-only display of one time slot: an "HH:mm-HH:mm" range, an optional description and an
 * optional picture, each hidden when empty. ActiveScheduleDayView creates one per slot and calls
 * setLineImage on every slot after the first.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.ActiveScheduleTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActiveScheduleTimeView extends LinearLayout{
	TextView timeText;
	TextView descriptionText;
	ImageView lineImage;
	ImageView picImage;
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	private ActiveScheduleTime ast;
	private Activity mActivity;
	
	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setClickListener(OnClickListener clickListener) {
		
	}
	public ActiveScheduleTimeView(Activity context) {
		super(context);
		this.mActivity = context;
		initView(context);
	}
	
	public ActiveScheduleTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.active_schedule_time_view, this);
		timeText = (TextView) findViewById(R.id.time_text);
		descriptionText = (TextView) findViewById(R.id.description_text);
		lineImage = (ImageView) findViewById(R.id.line_image);
		picImage = (ImageView) findViewById(R.id.pic_image);
	}
	
	/**
	 * Takes a drawable resource id and replaces the connector line image.
	 */
	public void setLineImage(int drawable){
		lineImage.setImageResource(drawable);
	}

	private ViewRemoveListener removeListener;

	public void setParentView(LinearLayout parentView) {
		
	}
	public void initData(ActiveScheduleTime ast){
		this.ast = ast;
		// Both times are always formatted, so a slot from 09:00 to 11:30 shows "09:00-11:30".
		timeText.setText(sdf.format(new Date(ast.start_time)) + "-" + sdf.format(new Date(ast.end_time)));
		// Setting VISIBLE explicitly in each else branch restores the view if an earlier initData
		// call hid it.
		if(TextUtils.isEmpty(ast.description)){
			descriptionText.setVisibility(View.GONE);
		}else{
			descriptionText.setVisibility(View.VISIBLE);
			descriptionText.setText(ast.description);
		}
		if(TextUtils.isEmpty(ast.pic_url)){
			picImage.setVisibility(View.GONE);
		}else{
			picImage.setVisibility(View.VISIBLE);
			ImageCacheUtil.bindImage(getContext(), picImage, ast.pic_url);
		}
	}
	
}
