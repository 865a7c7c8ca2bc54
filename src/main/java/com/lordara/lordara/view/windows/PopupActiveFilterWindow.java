/*
 * Builds a full-screen filter popup whose controls are filled from a caller-supplied map of
 * conditions and later read back into that same map. The constructor inflates the layout and wires
 * the date picker and reset handler. It then calls initData, which restores the duration radio,
 * start date, selected ids and price fields from the map. Only after that does initSettingDataView
 * build the two FlowLayouts, because it reads acts and acit to decide which entry starts checked.
 * Clicks and the date dialog update acts, acit and acst, and getMapData writes these, the radio
 * choice and the prices back into the caller's map object.
 */
package com.lordara.lordara.view.windows;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lordara.libs.flowlayout.FlowLayout;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.helper.DateChooseHelper;
import com.lordara.lordara.listener.DateChooseListener;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.SettingImageView;
import com.lordara.lordara.view.SettingTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PopupActiveFilterWindow extends PopupWindow {

	View popView;
	FlowLayout tagLayout, strengthLayout;
	TextView startTimeText;
	RadioGroup timeGroup;
	TextView resetButton, confirmButton;
	EditText minEdit, maxEdit;
	/**
	 * acts and acit hold the id of the selected tag and strength entries; 0 means no choice, and
	 * getMapData then removes the key.
	 */
	int acts, acit;
	protected Activity mActivity;
	// 用于存储选择条件
	private Map<String, Object> filterMap = new HashMap<String, Object>();
	/**
	 * Start date in epoch milliseconds as returned by the date dialog; 0 means unset.
	 */
	long acst;

	/**
	 * When filterMap is null the empty HashMap from the field initializer is kept, so getMapData
	 * always has a map to write into.
	 */
	public PopupActiveFilterWindow(final Activity mContext, Map<String, Object> filterMap) {
		super(mContext);

		// A background drawable is set so that the outside-touch setting below can dismiss the
		// popup.
		setBackgroundDrawable(new ColorDrawable(0));

		setFocusable(true);
		setOutsideTouchable(true);
		this.mActivity = mContext;

		if (filterMap != null)
			this.filterMap = filterMap;

		popView = View.inflate(mContext, R.layout.popupwindows_active_filter, null);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setContentView(popView);

		tagLayout = (FlowLayout) popView.findViewById(R.id.tag_layout);
		strengthLayout = (FlowLayout) popView.findViewById(R.id.strength_layout);
		startTimeText = (TextView) popView.findViewById(R.id.start_time_text);
		timeGroup = (RadioGroup) popView.findViewById(R.id.time_group);
		resetButton = (TextView) popView.findViewById(R.id.reset_button);
		confirmButton = (TextView) popView.findViewById(R.id.confirm_button);
		minEdit = (EditText) popView.findViewById(R.id.min_price_edit);
		maxEdit = (EditText) popView.findViewById(R.id.max_price_edit);

		// One listener serves both the date text and the reset button and dispatches on the
		// clicked view's id.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.start_time_text:
					new DateChooseHelper(mContext, DateChooseHelper.TYPE_DATE).showDialog(new DateChooseListener() {

						@Override
						public void onDateChoose(long date) {
							// The raw milliseconds are kept for getMapData; the text only shows
							// them formatted as a date.
							acst = date;
							startTimeText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
									.format(date));
						}
					});
					break;
				case R.id.reset_button:
					// Reset returns every control to its default but leaves filterMap untouched
					// until getMapData runs: index 0 in each FlowLayout is the placeholder entry
					// inserted by initSettingDataView.
					startTimeText.setText("选择日期");
					acst = 0;
					acts = 0;
					acit = 0;
					RadioButton radioButton = (RadioButton) popView.findViewById(R.id.time_radio);
					radioButton.setChecked(true);
					for (int i = 0; i < tagLayout.getChildCount(); i++) {
						SettingImageView settingDataView = (SettingImageView) tagLayout.getChildAt(i);
						settingDataView.setChecked(i == 0);
					}

					for (int i = 0; i < strengthLayout.getChildCount(); i++) {
						SettingTextView settingDataView = (SettingTextView) strengthLayout.getChildAt(i);
						settingDataView.setChecked(i == 0);
					}

					minEdit.setText("");
					maxEdit.setText("");

					break;
				default:
					break;
				}
			}
		};

		startTimeText.setOnClickListener(onClickListener);
		resetButton.setOnClickListener(onClickListener);

		initData();
		initSettingDataView();
	}

	public void show(View view) {
		this.showAsDropDown(view);
	}

	@Override
	public View getContentView() {
		return this.popView;
	}

	/**
	 * Maps the checked radio to a duration code (time_radio 0, one to three days 1 to 3,
	 * threemoreday -1); with no match acdu stays 0 and its key is removed.
	 */
	public Map<String, Object> getMapData() {

		int acdu = 0;
		if (timeGroup.getCheckedRadioButtonId() == R.id.time_radio)
			acdu = 0;
		else if (timeGroup.getCheckedRadioButtonId() == R.id.oneday_radio)
			acdu = 1;
		else if (timeGroup.getCheckedRadioButtonId() == R.id.twoday_radio)
			acdu = 2;
		else if (timeGroup.getCheckedRadioButtonId() == R.id.threeday_radio)
			acdu = 3;
		else if (timeGroup.getCheckedRadioButtonId() == R.id.threemoreday_radio)
			acdu = -1;

		// Each field is parsed on its own, so for example "abc" and "80" give min 0 and max 80.
		int min = 0, max = 0;
		// Each field is parsed on its own. An empty or non-numeric field stays 0.
		try {
			min = Integer.valueOf(minEdit.getText().toString());
		} catch (NumberFormatException e) {
			;
		}
		try {
			max = Integer.valueOf(maxEdit.getText().toString());
		} catch (NumberFormatException e) {
			;
		}

		// Every key is either put or removed, so values left from an earlier call or from the
		// initial map never linger.
		if(acts != 0)
			filterMap.put("acts", acts);
		else
			filterMap.remove("acts");
		
		if(acit != 0)
			filterMap.put("acit", acit);
		else
			filterMap.remove("acit");
		
		
		if (acdu != 0)
			filterMap.put("acdu", acdu);
		else
			filterMap.remove("acdu");
		
		if(acit != 0)
			filterMap.put("acit", acit);
		else
			filterMap.remove("acit");
		
		if (acst > 0)
			filterMap.put("acst", acst);
		else
			filterMap.remove("acst");
		
		
		// Only positive prices are kept; a field holding "-5" parses to -5 and its key is removed.
		if (min > 0)
			filterMap.put("min_price", min);
		else
			filterMap.remove("min_price");
		
		if (max > 0)
			filterMap.put("max_price", max);
		else
			filterMap.remove("max_price");
		
		

		// A max of 0 counts as no upper limit. Otherwise max must be strictly greater than min:
		// with min 100 and max 50, or both 50, the message is shown and the whole map is cleared,
		// so every condition is dropped.
		if (max > min || max == 0)
			;
		else {
			AppUtils.showMsgCenter(mActivity, "最高价必须大于最低价");
			filterMap.clear();
		}

		return filterMap;
	}

	/**
	 * Copies the cached lists so that inserting the placeholder at index 0 changes only these
	 * local lists.
	 */
	private void initSettingDataView() {
		SettingDataUtil settingDataUtil = SettingDataUtil.getInstance(mActivity);

		List<SettingData> tagList = new ArrayList<SettingData>();
		tagList.addAll(settingDataUtil.getTagList());

		List<SettingData> strengthList = new ArrayList<SettingData>();
		strengthList.addAll(settingDataUtil.getStrengthList());

		// A single placeholder object named "不限" is shared by both lists and sits at index 0 of
		// each.
		SettingData noneData = new SettingData();
		noneData.name = "不限";
		tagList.add(0, noneData);
		strengthList.add(0, noneData);

		for (int i = 0; i < tagList.size(); i++) {
			final SettingData settingData = tagList.get(i);
			final SettingImageView settingDataView = new SettingImageView(mActivity);
			settingDataView.initData(settingData);
			tagLayout.addView(settingDataView);
			// With acts at 0 the placeholder at position 0 starts checked.
			if (acts == i)
				settingDataView.setChecked(true);

			// Unchecks every view in the layout before checking this one, giving single selection,
			// and records the entry's id.
			settingDataView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int j = 0; j < tagLayout.getChildCount(); j++) {
						SettingImageView view = (SettingImageView) tagLayout.getChildAt(j);
						view.setChecked(false);
					}

					acts = settingData.id;
					settingDataView.setChecked(true);
				}
			});
		}

		for (int i = 0; i < strengthList.size(); i++) {
			final SettingData settingData = strengthList.get(i);
			final SettingTextView settingDataView = new SettingTextView(mActivity);
			settingDataView.initData(settingData);
			strengthLayout.addView(settingDataView);
			if (acit == i)
				settingDataView.setChecked(true);

			// Same single-selection handling as the tag list, recording the id into acit.
			settingDataView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int j = 0; j < strengthLayout.getChildCount(); j++) {
						SettingTextView view = (SettingTextView) strengthLayout.getChildAt(j);
						view.setChecked(false);
					}

					acit = settingData.id;
					settingDataView.setChecked(true);
				}
			});
		}
	}

	/**
	 * The casts expect Integer for acdu, acts and acit and Long for acst, the types getMapData
	 * stores; any other type throws ClassCastException. An acdu value outside the listed cases
	 * leaves no radio checked.
	 */
	private void initData() {
		// 如果没有时长限定,默认显示不限
		if (filterMap.containsKey("acdu")) {
			int acdu = (Integer) filterMap.get("acdu");
			switch (acdu) {
			case 0:
				RadioButton radioButton = (RadioButton) popView.findViewById(R.id.time_radio);
				radioButton.setChecked(true);
				break;
			case 1:
				RadioButton radioButtond1 = (RadioButton) popView.findViewById(R.id.oneday_radio);
				radioButtond1.setChecked(true);
				break;
			case 2:
				RadioButton radioButton2 = (RadioButton) popView.findViewById(R.id.twoday_radio);
				radioButton2.setChecked(true);
				break;
			case 3:
				RadioButton radioButton3 = (RadioButton) popView.findViewById(R.id.threeday_radio);
				radioButton3.setChecked(true);
				break;
			case -1:
				RadioButton radioButton4 = (RadioButton) popView.findViewById(R.id.threemoreday_radio);
				radioButton4.setChecked(true);
				break;
			}
		} else {
			RadioButton radioButton = (RadioButton) popView.findViewById(R.id.time_radio);
			radioButton.setChecked(true);
		}
		
		if (filterMap.containsKey("acst")) {
			acst = (Long) filterMap.get("acst");
			startTimeText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(acst));
		}

		if (filterMap.containsKey("acts")) {
			acts = (Integer) filterMap.get("acts");
		}
		if (filterMap.containsKey("acit")) {
			acit = (Integer) filterMap.get("acit");
		}
		if (filterMap.containsKey("min_price")) {
			// Prices go back into the edit fields as their toString text.
			minEdit.setText(filterMap.get("min_price").toString());
		}
		if (filterMap.containsKey("max_price")) {
			maxEdit.setText(filterMap.get("max_price").toString());
		}

	}

}
