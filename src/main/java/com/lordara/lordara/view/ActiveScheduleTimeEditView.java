/*
 * Edits one time slot of a schedule day. The start and end times are picked through
 * DateChooseHelper time dialogs and shown as HH:mm, and the description is typed into an EditText.
 * The picture URL is supplied from outside through setPicImageUrl. The times and URL are held in
 * fields until getActiveScheduleTime copies them, with the current description text, into the
 * model. That model is the object given to initData, or a new one if there was none.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.DateChooseHelper;
import com.lordara.lordara.listener.DateChooseListener;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.ActiveScheduleTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActiveScheduleTimeEditView extends RelativeLayout{
	TextView titleText;
	TextView startTimeText;
	TextView endTimeText;
	EditText descriptionEdit;
	ImageView picImage;
	/**
	 * Formats in the device's default time zone and shows only hour and minute, so the date part
	 * of a chosen time is not displayed.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	private Activity mActivity;
	
	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setClickListener(OnClickListener clickListener) {
		
	}
	public ActiveScheduleTimeEditView(Activity context) {
		super(context);
		this.mActivity = context;
		initView(context);
	}
	
	public ActiveScheduleTimeEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.active_schedule_time_edit_view, this);
		titleText = (TextView) findViewById(R.id.title_text);
		startTimeText = (TextView) findViewById(R.id.start_text);
		endTimeText = (TextView) findViewById(R.id.end_text);
		descriptionEdit = (EditText) findViewById(R.id.description_edit);
		picImage = (ImageView) findViewById(R.id.pic_image);
		// A single listener serves both time labels and switches on the view id. Each dialog
		// callback stores the chosen milliseconds in start or end, then updates the matching
		// label.
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.start_text:
					DateChooseHelper startTimeHelper = new DateChooseHelper(mActivity, DateChooseHelper.TYPE_TIME);
					startTimeHelper.showDialog(new DateChooseListener() {
						
						@Override
						public void onDateChoose(long time) {
							ActiveScheduleTimeEditView.this.start = time;
							startTimeText.setText(sdf.format(new Date(time)));				
						}
					});
					break;
				case R.id.end_text:
					DateChooseHelper endTimeHelper = new DateChooseHelper(mActivity, DateChooseHelper.TYPE_TIME);
					endTimeHelper.showDialog(new DateChooseListener() {
						
						@Override
						public void onDateChoose(long time) {	
							ActiveScheduleTimeEditView.this.end = time;
							endTimeText.setText(sdf.format(new Date(time)));				
						}
					});
					break;

				default:
					break;
				}
				
			}
		};
		startTimeText.setOnClickListener(onClickListener);
		endTimeText.setOnClickListener(onClickListener);
	}
	/**
	 * Returns the picture view itself; this class sets no click handling on it.
	 */
	public ImageView getPicImage(){
		return picImage;
	}
	private ViewRemoveListener removeListener;
	private ActiveScheduleTime ast;
	private String pic_url;
	private long start;
	private long end;
	/**
	 * The URL is kept for getActiveScheduleTime as well as bound into picImage.
	 */
	public void setPicImageUrl(String pic_url) {
		this.pic_url = pic_url;
		ImageCacheUtil.bindImage(mActivity, picImage, pic_url);
	}

	public void setParentView(LinearLayout parentView) {
		
	}
	/**
	 * Writes the current field values into ast and returns it. When initData received a model,
	 * that same instance is overwritten. A time that was never set or chosen is written as 0.
	 */
	public ActiveScheduleTime getActiveScheduleTime(){
		if(ast == null){
			ast =  new ActiveScheduleTime();
		}
		ast.start_time = start;
		ast.end_time = end;
		ast.description = descriptionEdit.getText().toString();
		ast.pic_url = pic_url;
		return ast;
	}
	/**
	 * With a null ast the fields keep their previous values and only the title is set. position is
	 * 0-based and shown plus one, for example 0 gives the first slot title.
	 */
	public void initData(ActiveScheduleTime ast, int position){
		if(ast != null){
			this.ast = ast;
			pic_url = ast.pic_url;
			start = ast.start_time;
			end = ast.end_time;
			// 0 is treated as unset, so the label keeps its layout text.
			if(start != 0){
				startTimeText.setText(sdf.format(new Date(ast.start_time)));
			}
			if(end != 0){
				endTimeText.setText(sdf.format(new Date(ast.end_time)));
			}
			descriptionEdit.setText(ast.description);
			ImageCacheUtil.bindImage(getContext(), picImage, ast.pic_url);
		}
		String dayStr = "行程" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(position + 1);
		titleText.setText(dayStr);
	}
	
}
