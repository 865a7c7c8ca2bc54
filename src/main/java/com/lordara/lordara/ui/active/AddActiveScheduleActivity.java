/*
 * An activity that shows a trip schedule as a vertical list of ActiveScheduleDayView children, one
 * per day in order, and returns it. onCreate reads an optional "schedules" list and adds a view
 * for each entry. Save rebuilds the list from the child views in order. If any day has no
 * duration_info, save stops with a message naming that day. Otherwise it returns the list with
 * RESULT_OK. A day-editor result that carries a non-negative position rebinds that child view.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lordara.libs.util.NumberText;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.model.ActiveScheduleDay;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ActiveScheduleDayView;

import java.util.ArrayList;

public class AddActiveScheduleActivity extends BaseBackImageActivity {

	private LinearLayout scheduleLayout;
	/**
	 * The list received from the intent is reused on save: it is cleared and refilled from the
	 * views.
	 */
	private ArrayList<ActiveScheduleDay> schedules;
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_scenic_button:
				// Opens the day editor. Its result comes back in onActivityResult under
				// CODE_ADD_SCHEDULE.
				Intent intent = new Intent(AddActiveScheduleActivity.this,
						AddActiveScheduleDayActivity.class);
				startActivityForResult(intent, Constants.CODE_ADD_SCHEDULE);

				break;
			case R.id.right_button:
				Intent result = new Intent();

				if (schedules != null) {
					// Clearing first makes the child views the only source, so child order becomes
					// day order.
					schedules.clear();
				} else {
					schedules = new ArrayList<ActiveScheduleDay>();
				}
				for (int i = 0; i < scheduleLayout.getChildCount(); i++) {
					ActiveScheduleDayView asdv = (ActiveScheduleDayView) scheduleLayout.getChildAt(i);
					ActiveScheduleDay scheduleDay = asdv.getScheduleDay();

					if (scheduleDay.duration_info == null) {
						// i + 1 gives a 1-based day number written in simplified Chinese numerals.
						// For example, the third child (i = 2) is named as day three.
						AppUtils.showMsgCenter(
								AddActiveScheduleActivity.this,
								"行程安排"
										+ "第"
										+ NumberText.getInstance(
												NumberText.Lang.ChineseSimplified).getText(
												(i + 1)) + "天不能为空");
						// Leaving here sets no result and keeps the activity open. The list holds
						// only the days before the empty one.
						return;
					}
					schedules.add(scheduleDay);
				}
				result.putParcelableArrayListExtra("schedules", schedules);
				setResult(RESULT_OK, result);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		schedules = getIntent().getParcelableArrayListExtra("schedules");
		setContentView(R.layout.activity_add_active_schedule);
		initView();
		if (schedules != null) {
			for (int i = 0; i < schedules.size(); i++) {
				ActiveScheduleDay asd = schedules.get(i);
				addScheduleLayout(asd);
			}
		}
	}

	private void initView() {
		initBackView();
		titleText.setText("行程安排");
		rightButton.setImageResource(R.drawable.top_save_ic);

		scheduleLayout = (LinearLayout) findViewById(R.id.schedule_layout);

		rightButton.setOnClickListener(buttonOnClickListener);
	}

	private void addScheduleLayout(ActiveScheduleDay asd) {
		ActiveScheduleDayView asdv = new ActiveScheduleDayView(this);
		asdv.initData(asd);
		scheduleLayout.addView(asdv);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_ADD_SCHEDULE:
				if (data != null) {
					ActiveScheduleDay asd = data
							.getParcelableExtra("scheduleDay");
					// Without a position the value is -1. Only a non-negative index updates an
					// existing child, by rebinding it with the returned day.
					int position = data.getIntExtra("position", -1);
					if (position >= 0) {
						ActiveScheduleDayView asdv = (ActiveScheduleDayView) scheduleLayout
								.getChildAt(position);
						asdv.initData(asd);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		closeInput();
	}
}
