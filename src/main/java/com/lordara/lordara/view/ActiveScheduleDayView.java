/*
 * Shows one day of an activity schedule as a collapsible card. initData fills the day title, the
 * three meals and the hotel fields, turning the hotel, room and bed type codes into names through
 * SettingDataUtil. It then rebuilds the list of time slots as ActiveScheduleTimeView children and
 * wires the edit and preview buttons. Only the Activity constructor sets mActivity, and initData,
 * addTimeView and the edit click all use it. Editing sends the day to AddActiveScheduleDayActivity
 * for a result, and the preview checkbox shows or hides the detail section.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.ActiveScheduleDay;
import com.lordara.lordara.model.ActiveScheduleTime;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.active.AddActiveScheduleDayActivity;

public class ActiveScheduleDayView extends LinearLayout{
	TextView showTitleText;
	ImageView editButton;
	LinearLayout scheduleDayLayout;
	LinearLayout scheduleTimeLayout;
	CheckBox previewButton;
	private TextView breakfastText;
	private TextView launchText;
	private TextView dinnerText;
	private TextView hotelTypeText;
	private TextView hotelNameText;
	private TextView hotelAddressText;
	private TextView roomTypeText;
	private TextView bedTypeText;
	private ActiveScheduleDay asd;
	private Activity mActivity;

	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setClickListener(OnClickListener clickListener) {
		
	}
	public ActiveScheduleDayView(Activity context) {
		super(context);
		this.mActivity = context;
		initView(context);
	}
	
	public ActiveScheduleDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.active_schedule_day_view, this);
		showTitleText = (TextView) findViewById(R.id.show_title_text);
		editButton = (ImageView) findViewById(R.id.edit_button);
		previewButton = (CheckBox) findViewById(R.id.preview_button);
		scheduleDayLayout = (LinearLayout) findViewById(R.id.schedule_day_layout);
		scheduleTimeLayout = (LinearLayout) findViewById(R.id.schedule_time_layout);
		//饮食
		breakfastText = (TextView) findViewById(R.id.breakfast_text);
		launchText = (TextView) findViewById(R.id.lunch_text);
		dinnerText = (TextView) findViewById(R.id.dinner_text);
		//住宿
		hotelTypeText = (TextView) findViewById(R.id.hotel_type_text);
		hotelNameText = (TextView) findViewById(R.id.hotel_name_text);
		hotelAddressText = (TextView) findViewById(R.id.hotel_address_text);
		roomTypeText = (TextView) findViewById(R.id.room_type_text);
		bedTypeText = (TextView) findViewById(R.id.bed_type_text);
	}

	private ViewRemoveListener removeListener;

	public void setParentView(LinearLayout parentView) {
		
	}

	public void initData(final ActiveScheduleDay asd){
		this.asd = asd;
		// Wraps the Chinese-numeral text of day_th in the day title, and the preview button label
		// reuses the same string.
		String dayString = "第" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(asd.day_th) +"天";
		showTitleText.setText(dayString);
		previewButton.setText(dayString + "行程预览");
		breakfastText.setText(asd.breakfast);
		launchText.setText(asd.lunch);
		dinnerText.setText(asd.dinner);
		//得到酒店，房型，床型
		SettingDataUtil settingDataUtil = SettingDataUtil.getInstance(mActivity);
		SettingData settingData = settingDataUtil.getHotelType(asd.hotel_type);
		SettingData room_type = settingDataUtil.getRoomType(asd.room_type);
		SettingData bed_type = settingDataUtil.getBedType(asd.bed_type);
		// Lookups can return null. The text view is then cleared.
		hotelTypeText.setText(settingData != null ? settingData.name : "");
		roomTypeText.setText(room_type != null ? room_type.name : "");
		bedTypeText.setText(bed_type != null ? bed_type.name : "");
		hotelNameText.setText(asd.hotel_name);
		hotelAddressText.setText(asd.hotel_address);
		// Old slot views are cleared first, so calling initData again replaces the slots instead
		// of appending duplicates.
		scheduleTimeLayout.removeAllViews();
		// A null duration_info leaves the slot list empty.
		if(asd.duration_info != null){
			for(int s=0; s<asd.duration_info.size(); s++){
				ActiveScheduleTime ast = asd.duration_info.get(s);
				addTimeView(ast);
			}
		}
		
		// The click handler captures the asd passed here. The position extra assumes day_th is
		// 1-based, so day 1 is sent as index 0.
		editButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, AddActiveScheduleDayActivity.class);
				intent.putExtra("scheduleDay", asd);
				intent.putExtra("position", asd.day_th-1);
				// The result arrives in the host Activity's onActivityResult under
				// CODE_ADD_SCHEDULE, not in this view.
				mActivity.startActivityForResult(intent, Constants.CODE_ADD_SCHEDULE);
			}
		});
		previewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked uses GONE rather than INVISIBLE, so the hidden details take no space
				// in the card.
				if(isChecked){
					scheduleDayLayout.setVisibility(View.VISIBLE);
				}else{
					scheduleDayLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	/**
	 * Returns the day last given to initData, or null if initData was never called.
	 */
	public ActiveScheduleDay getScheduleDay(){
		return asd;
	}
	/**
	 * Appends one slot view at the end of the time list. The first child keeps the line image from
	 * its layout, and each later child gets the middle-segment drawable. For example, with three
	 * slots the first is left as is and the second and third get active_schedule_time_mid_ic.
	 */
	public void addTimeView(ActiveScheduleTime ast){
		ActiveScheduleTimeView timeView = new ActiveScheduleTimeView(mActivity);
		timeView.initData(ast);
		if(scheduleTimeLayout.getChildCount()>0){
			timeView.setLineImage(R.drawable.active_schedule_time_mid_ic);
		}
		scheduleTimeLayout.addView(timeView);
	}
}
