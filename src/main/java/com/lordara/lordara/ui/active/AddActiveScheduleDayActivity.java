/*
 * Edits one day of an activity itinerary: it reads an ActiveScheduleDay and a list position from
 * the launching intent, fills the meal, lodging and time-slot views from it, and returns the
 * edited day with the same position as a RESULT_OK result. Lodging kinds come from SettingDataUtil
 * lists through item dialogs that write the 1-based pick straight into the shared scheduleDay.
 * Each time slot is an ActiveScheduleTimeEditView child of scheduleLayout; tapping its picture
 * starts a one-photo picker, then a 4:3 crop, and the cropped path goes to the slot saved in
 * clickScheduleView. Saving checks slots first, then meals and lodging, and stops at the first
 * failure with a centred message.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.crop.Crop;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.model.ActiveScheduleDay;
import com.lordara.lordara.model.ActiveScheduleTime;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ActiveScheduleTimeEditView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户填写每天行程信息
 *
 */
public class AddActiveScheduleDayActivity extends BaseBackImageActivity {

	/**
	 * Day being edited; created empty when the intent carries none, and both the type dialogs and
	 * the save handler write into it directly.
	 */
	private ActiveScheduleDay scheduleDay;

	ImageView editButton;//行程编辑按钮
	CheckBox previewButton;//行程预览按钮
	TextView showTitleText;//显示标题
	
	/**
	 * 预览内容
	 */
	private EditText breakfastEdit;//早餐EditText
	private EditText lunchEdit;//中餐EditText
	private EditText dinnerEdit;//晚餐EditText
	private TextView hotelTypeText;//住宿种类
	private TextView roomTypeText;//房型
	private TextView bedTypeText;//床型
	private EditText hotelNameEdit;//住宿名称
	private EditText hotelAddressEdit;//住宿地址
	
	private TextView addButton;

	private LinearLayout scheduleLayout;
	
	/**
	 * Caller's list position, -1 when the extra is absent; sent back unchanged in the save result.
	 */
	private int position;

	/**
	 * Slot whose picture was tapped most recently; the crop result is applied to it, and a later
	 * tap replaces it.
	 */
	private ActiveScheduleTimeEditView clickScheduleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scheduleDay = getIntent().getParcelableExtra("scheduleDay");
		// The empty fallback is needed because initView reads day_th and the save handler writes
		// into scheduleDay.
		if (scheduleDay == null) {
			scheduleDay = new ActiveScheduleDay();
		}
		position = getIntent().getIntExtra("position", -1);

		setContentView(R.layout.activity_add_active_schedule_day);

		// initView must run before initListener and before the fields are filled, since both use
		// the views it looks up.
		initView();
		initListener();
		
		if (scheduleDay != null) {
			SettingDataUtil settingDataUtil = SettingDataUtil.getInstance(this);
			breakfastEdit.setText(scheduleDay.breakfast);//早餐
			lunchEdit.setText(scheduleDay.lunch);
			dinnerEdit.setText(scheduleDay.dinner);
			hotelNameEdit.setText(scheduleDay.hotel_name);
			hotelAddressEdit.setText(scheduleDay.hotel_address);
			// Stored type ids are turned into SettingData entries for their display names; a null
			// lookup leaves that label as laid out.
			SettingData hotelType = settingDataUtil.getHotelType(scheduleDay.hotel_type);
			SettingData roomType = settingDataUtil.getRoomType(scheduleDay.room_type);
			SettingData bedType = settingDataUtil.getBedType(scheduleDay.bed_type);
			if (hotelType != null) {
				hotelTypeText.setText(hotelType.name);
			}
			if (roomType != null) {
				roomTypeText.setText(roomType.name);
			}
			if (bedType != null) {
				bedTypeText.setText(bedType.name);
			}
			// Stored slots get one edit view each, in order; a null list adds one blank slot,
			// while an empty list adds none.
			if (scheduleDay.duration_info != null) {
				for (int i = 0; i < scheduleDay.duration_info.size(); i++) {
					ActiveScheduleTime ast = scheduleDay.duration_info.get(i);
					addScheduleLayout(ast);
				}
			} else {
				addScheduleLayout(null);
			}
		}

	}

	private void initView() {
		initBackView();
		rightButton.setImageResource(R.drawable.top_save_ic);
		showTitleText = (TextView) findViewById(R.id.show_title_text);
		editButton = (ImageView) findViewById(R.id.edit_button);
		previewButton = (CheckBox) findViewById(R.id.preview_button);
		addButton = (TextView)findViewById(R.id.add_schedule_button);
		
		scheduleLayout = (LinearLayout) findViewById(R.id.schedule_layout);
		breakfastEdit =(EditText)findViewById(R.id.breakfast_edit);
		lunchEdit =(EditText)findViewById(R.id.lunch_edit);
		dinnerEdit=(EditText)findViewById(R.id.dinner_edit);
		hotelNameEdit =(EditText)findViewById(R.id.hotel_name_edit);
		hotelAddressEdit =(EditText)findViewById(R.id.hotel_address_edit);
		hotelTypeText = (TextView) findViewById(R.id.hotel_type_text);
		roomTypeText = (TextView) findViewById(R.id.room_type_text);
		bedTypeText = (TextView) findViewById(R.id.bed_type_text);
		// Title is 第, then day_th written by NumberText in simplified Chinese, then 天; the same
		// string prefixes the preview toggle label.
		String dayStr = "第"+ NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(scheduleDay.day_th) + "天";
		titleText.setText(dayStr);
		previewButton.setText(dayStr+"行程预览");
	}

	private void initListener() {
		// The toggle only shows or hides the slot container; meal and lodging fields stay visible
		// either way.
		previewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					scheduleLayout.setVisibility(View.VISIBLE);
				}else {
					scheduleLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// One listener serves the three type labels, the add button and the save button,
		// dispatching on view id.
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.hotel_type_text:
						showHotelTypeDialog();
						break;
					case R.id.room_type_text:
						showRoomTypeDialog();
						break;
					case R.id.bed_type_text:
						showBedTypeDialog();
						break;
					case R.id.add_schedule_button:
						addScheduleLayout();
						break;
					// Save: duration_info is replaced with a fresh list built from the current
					// child views in display order, not from what the intent supplied.
					case R.id.right_button:
						int count = scheduleLayout.getChildCount();
						scheduleDay.duration_info = new ArrayList<ActiveScheduleTime>();
						for (int i = 0; i < count; i++) {
							// The cast relies on every child of scheduleLayout having been added
							// by addScheduleLayout.
							ActiveScheduleTimeEditView timeEditView = (ActiveScheduleTimeEditView)scheduleLayout.getChildAt(i);
							ActiveScheduleTime scheduleTime = timeEditView.getActiveScheduleTime();
							// A time of 0 counts as unset. The first failing slot ends the save,
							// naming it by i + 1 in Chinese numerals, so the second slot is
							// reported as slot 2; duration_info then holds only the slots checked
							// before it, and the next save rebuilds it.
							if (scheduleTime.start_time == 0) {
								AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "行程"+NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(i+1)+"开始时间不能为空");
								return;
							} else if (scheduleTime.end_time == 0) {
                                AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "行程"+NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(i+1)+"结束时间不能为空");
                                return;
							} else if (scheduleTime.start_time >= scheduleTime.end_time) {
                                AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "行程"+NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(i+1)+"结束时间必须大于开始时间");
                                return;
							} else if (TextUtils.isEmpty(scheduleTime.description)) {
                                AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "行程"+NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(i+1)+"描述不能为空");
                                return;
                            }
							scheduleDay.duration_info.add(scheduleTime);
						}
						
						String breakfast = breakfastEdit.getText().toString();
						String lunch = lunchEdit.getText().toString();
						String dinner = dinnerEdit.getText().toString();
						String hotelName = hotelNameEdit.getText().toString();
						String hotelAddress = hotelAddressEdit.getText().toString();
						
						// These checks run only after every slot passes, and only the first
						// missing field is reported.
						if (TextUtils.isEmpty(breakfast)) {
							AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "早餐不能为空");
						} else if (TextUtils.isEmpty(lunch)) {
							AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "午餐不能为空");
						} else if (TextUtils.isEmpty(dinner)) {
							AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "晚餐不能为空");
						} else if (scheduleDay.hotel_type <= 0) {
							AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "住宿种类不能为空");
						} else if (TextUtils.isEmpty(hotelName)) {
							AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "住宿名称不能为空");
						} else if (TextUtils.isEmpty(hotelAddress)) {
							AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "住宿地址不能为空");
						} else if (scheduleDay.hotel_type != 1 && scheduleDay.room_type <= 0) {
							AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "房型不能为空");
						} else if (scheduleDay.hotel_type != 1 && scheduleDay.bed_type <= 0) {
							AppUtils.showMsgCenter(AddActiveScheduleDayActivity.this, "床型不能为空");
						} else{
							// Text fields are copied into scheduleDay only once every check
							// passes; the type ids were already written by the dialogs.
							scheduleDay.breakfast = breakfast;
							scheduleDay.lunch = lunch;
							scheduleDay.dinner = dinner;
							scheduleDay.hotel_name = hotelName;
							scheduleDay.hotel_address = hotelAddress;
							Intent intent = new Intent();
							intent.putExtra("scheduleDay", scheduleDay);
							intent.putExtra("position", position);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
						break;
				}
				
			}
		};
		
		hotelTypeText.setOnClickListener(buttonOnClickListener);
		roomTypeText.setOnClickListener(buttonOnClickListener);
		bedTypeText.setOnClickListener(buttonOnClickListener);
		addButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}

	/**
	 * Labels come from the cached hotel type list in order, and the pick index is stored as index
	 * + 1, so choosing the first entry stores hotel_type 1.
	 */
	protected void showHotelTypeDialog() {
		List<SettingData> hotelTypeList = SettingDataUtil.getInstance(this).getHotelTypeList();
		String[] array=new String[hotelTypeList.size()];
		for (int i=0;i<array.length;i++){
			array[i]=hotelTypeList.get(i).name;
		}
		DialogImpl.getInstance().showItemDialog(this, null, array, new DialogCallBack() {

			@Override
			public void onClick(int what) {
				scheduleDay.hotel_type = what + 1;
				// Disabling the room and bed labels stops their dialogs from opening, so kind 1
				// keeps both ids at 0 until another kind is picked.
				if (scheduleDay.hotel_type == 1) {//住宿种类为1时不填房型、床型，清空
					scheduleDay.room_type = 0;
					scheduleDay.bed_type = 0;
					roomTypeText.setText("");
					bedTypeText.setText("");
					roomTypeText.setEnabled(false);
					bedTypeText.setEnabled(false);
				} else {//其他住宿种类均可填写房型、床型
					roomTypeText.setEnabled(true);
					bedTypeText.setEnabled(true);
					
				}
				hotelTypeText.setText(array[what]);
				
			}
		});
	}

	/**
	 * Same pattern as the hotel dialog: the third entry stores room_type 3.
	 */
	protected void showRoomTypeDialog() {
		List<SettingData> roomTypeList = SettingDataUtil.getInstance(this).getRoomTypeList();
		String[] array=new String[roomTypeList.size()];
		for (int i=0;i<array.length;i++){
			array[i]=roomTypeList.get(i).name;
		}
		DialogImpl.getInstance().showItemDialog(this, null, array, new DialogCallBack() {

			@Override
			public void onClick(int what) {
				scheduleDay.room_type = what + 1;
				roomTypeText.setText(array[what]);
			}
		});
	}

	/**
	 * Bed type is stored the same way, as pick index + 1.
	 */
	protected void showBedTypeDialog() {
		List<SettingData> bedTypeList = SettingDataUtil.getInstance(this).getBedTypeList();
		String[] array=new String[bedTypeList.size()];
		for (int i=0;i<array.length;i++){
			array[i]=bedTypeList.get(i).name;
		}
		DialogImpl.getInstance().showItemDialog(this, null, array, new DialogCallBack() {

			@Override
			public void onClick(int what) {
				scheduleDay.bed_type = what + 1;
				bedTypeText.setText(array[what]);
			}
		});
	}
	
	/**
	 * 添加一个空的行程 view
	 */
	private void addScheduleLayout() {
		addScheduleLayout(null);
	}
	
	/**
	 * The new slot is numbered with the child count before it is added, so slots get 0, 1, 2 in
	 * the order they are added; null gives a blank slot.
	 */
	private void addScheduleLayout(ActiveScheduleTime ast) {
		final ActiveScheduleTimeEditView timeEditView = new ActiveScheduleTimeEditView(this);
		timeEditView.initData(ast, scheduleLayout.getChildCount());
		scheduleLayout.addView(timeEditView);
		// The tapped slot is recorded before the picker launches, because the result comes back to
		// the activity rather than to the view.
		timeEditView.getPicImage().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickScheduleView = timeEditView;
				PhotoPickerIntent pickerIntent = new PhotoPickerIntent(AddActiveScheduleDayActivity.this);
				// One photo at most, with the camera offered; the result returns under CODE_ALBUM.
				pickerIntent.setPhotoCount(1);
				pickerIntent.setShowCamera(true);
				startActivityForResult(pickerIntent, Constants.CODE_ALBUM);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for both the picker and the crop step.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_ALBUM: {
				List<String> photos = null;
				if (data != null) {
					// Only the first selected path is used; it is cropped at 4:3 into a new file
					// in the draft folder named by the current millisecond time, and the crop
					// returns as Crop.REQUEST_CROP.
					photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
				}
				if(photos != null && photos.size() > 0) {
					String pic_url = photos.get(0);
					Uri uri = Uri.fromFile(new File(pic_url));
					File outFile = new File(FileUtil.getDraftDir().getAbsolutePath(), System.currentTimeMillis()+".jpg");
					Uri destination = Uri.fromFile(outFile);
					Crop.of(uri, destination).withAspect(4, 3).start(this);
				}
				break;
			}
			case Crop.REQUEST_CROP:
				if (data != null) {
					// The cropped file path goes to the slot tapped last; if no slot was tapped
					// the result is dropped.
					Uri uri = Crop.getOutput(data);
					if (clickScheduleView != null) {
						clickScheduleView.setPicImageUrl(uri.getPath());
					}
				}
				break;
			}
		}
	}
	
	@Override
	public void finish() {
		// closeInput runs after super.finish on every call to finish, including the save path.
		super.finish();
		closeInput();
	}
}
