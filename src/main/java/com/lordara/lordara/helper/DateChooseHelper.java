/*
 * Builds a dialog of wheel pickers for year, month, day, hour and minute, and reports the picked
 * moment as epoch milliseconds. The constructor inflates the view once, hides wheels by type and
 * selects the current date and time; each wheel's index maps to its value by a fixed offset.
 * onChanged keeps the day wheel's length in step with the chosen month and year.
 */
package com.lordara.lordara.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.view.wheel.OnWheelChangedListener;
import com.lordara.libs.view.wheel.WheelView;
import com.lordara.libs.view.wheel.adapter.NumericWheelAdapter;
import com.lordara.lordara.R;
import com.lordara.lordara.listener.DateChooseListener;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings({ "deprecation" })
public class DateChooseHelper implements OnWheelChangedListener {

	// Types for the constructor: TYPE_ALL shows every wheel, TYPE_DATE and TYPE_BIRTHDAY hide hour
	// and minute, and TYPE_TIME hides year, month and day.
	public static int TYPE_ALL = 0;
	public static int TYPE_DATE = 1;
	public static int TYPE_TIME = 2;
	public static int TYPE_BIRTHDAY = 3;

	/** 年 */
	private static int START_YEAR = 1950, END_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 4;
	/** 时 */
	private static int START_HOUR = 0, END_HOUR = 23;
	/** 分 */
	private static int START_MINITE = 0, END_MINITE = 59;

	private Context mContext;
	private WheelView mYear;
	private WheelView mMonth;
	private WheelView mDay;
	private WheelView mHour;
	private WheelView mMinite;

	private View dialogView;

	public DateChooseHelper(Context context) {
		this(context, TYPE_ALL);
	}

	public DateChooseHelper(Context context, int type) {
		mContext = context;
		// Inflated once per helper, so repeated showDialog calls reuse the same wheels and their
		// selections.
		dialogView = View.inflate(context, R.layout.alertdialog_date, null);

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minite = calendar.get(Calendar.MINUTE);
		// END_YEAR is fixed at class load as that year plus 4, so the year wheel runs from 1950 to
		// that bound.
		int endYear = END_YEAR;
		if (type == TYPE_BIRTHDAY) {
			// A birthday's year range ends at the current year.
			endYear = year;
		}

		mYear = (WheelView) dialogView.findViewById(R.id.id_year);
		mMonth = (WheelView) dialogView.findViewById(R.id.id_month);
		mDay = (WheelView) dialogView.findViewById(R.id.id_day);
		mHour = (WheelView) dialogView.findViewById(R.id.id_hour);
		mMinite = (WheelView) dialogView.findViewById(R.id.id_minite);

		String showYear = "";
		if (type == TYPE_DATE || type == TYPE_BIRTHDAY) {
			mHour.setVisibility(View.GONE);
			mMinite.setVisibility(View.GONE);
			// Zeroing these puts the hidden hour and minute wheels at index 0, so getTime gives
			// hour 0, minute 0 of the chosen day.
			hour = minite = 0;
			// Only date and birthday modes add the year suffix; other modes show bare year
			// numbers.
			showYear = "年";
		} else if (type == TYPE_TIME) {
			mYear.setVisibility(View.GONE);
			mMonth.setVisibility(View.GONE);
			mDay.setVisibility(View.GONE);
		}

		mYear.setViewAdapter(new NumericWheelAdapter(context, START_YEAR,
				endYear, "%d" + showYear));
		mMonth.setViewAdapter(new NumericWheelAdapter(context, 1, 12, "%d月"));

		mMonth.setCyclic(true);
		mDay.setCyclic(true);
		// list_big and list_little are instance initializers, so they are set before this body
		// runs even though they are declared below. Calendar months are 0-based, hence the +1:
		// February gives 1, which becomes "2", matches neither list and falls through to the leap
		// check.
		if (list_big.contains(String.valueOf((month + 1)))) {
			mDay.setViewAdapter(new NumericWheelAdapter(context, 1, 31, "%d日"));
		} else if (list_little.contains(String.valueOf((month + 1)))) {
			mDay.setViewAdapter(new NumericWheelAdapter(context, 1, 30, "%d日"));
		} else {
			// Gregorian leap rule: 2024 and 2000 give 29 days, while 1900 gives 28.
			if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0))
				mDay.setViewAdapter(new NumericWheelAdapter(context, 1, 29,
						"%d日"));
			else
				mDay.setViewAdapter(new NumericWheelAdapter(context, 1, 28,
						"%d日"));
		}
		// Wheel indexes are offsets: year 2024 is index 74 from 1950, the month stays 0-based, and
		// day 15 is index 14.
		mYear.setCurrentItem(year - START_YEAR);
		mMonth.setCurrentItem(month);
		mDay.setCurrentItem(day - 1);
		mYear.setVisibleItems(5);
		mMonth.setVisibleItems(5);
		mDay.setVisibleItems(5);
		mYear.addChangingListener(this);
		mMonth.addChangingListener(this);
		mDay.addChangingListener(this);

		// Since START_HOUR and START_MINITE are 0, the hour and minute values serve directly as
		// indexes below.
		mHour.setViewAdapter(new NumericWheelAdapter(context, START_HOUR,
				END_HOUR, "%d时"));
		mMinite.setViewAdapter(new NumericWheelAdapter(context, START_MINITE,
				END_MINITE, "%d分"));
		mHour.setCurrentItem(hour);
		mMinite.setCurrentItem(minite);
		mHour.setVisibleItems(5);
		mMinite.setVisibleItems(5);

	}

	public void showDialog(final DateChooseListener dateChooseListener) {
		DialogImpl.getInstance().showViewDialog(mContext, dialogView,
				new DialogCallBack() {
					@Override
					public void onClick(int what) {
						switch (what) {
						case DialogInterface.BUTTON_POSITIVE:

							if (dateChooseListener != null) {
								dateChooseListener.onDateChoose(getTime());
							}
							break;

						default:
							break;
						}
					}
				});
	}

	/**
	 * 根据当前的 月 ， 动态显示天数
	 */
	String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
	String[] months_little = { "4", "6", "9", "11" };
	final List<String> list_big = Arrays.asList(months_big);
	final List<String> list_little = Arrays.asList(months_little);

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mYear) {
			// newValue is the year index; index 50 gives 2000, a leap year, so February shows 29
			// days.
			int year_num = newValue + START_YEAR;
			if (list_big
					.contains(String.valueOf((mMonth.getCurrentItem() + 1)))) {
				mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 31,
						"%d 日"));
			} else if (list_little.contains(String.valueOf((mMonth
					.getCurrentItem() + 1)))) {
				mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 30,
						"%d 日"));
			} else {
				if (((year_num % 4 == 0) && (year_num % 100 != 0))
						|| (year_num % 400 == 0))
					mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1,
							29, "%d 日"));
				else
					mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1,
							28, "%d 日"));
			}
		} else if (wheel == mMonth) {
			// newValue is the 0-based month index; index 1 is February, whose length then depends
			// on the year wheel.
			int month_num = newValue + 1;
			if (list_big.contains(String.valueOf(month_num))) {
				mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 31,
						"%d 日"));
			} else if (list_little.contains(String.valueOf(month_num))) {
				mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 30,
						"%d 日"));
			} else {
				if ((((mYear.getCurrentItem() + START_YEAR) % 4 == 0) && ((mYear
						.getCurrentItem() + START_YEAR) % 100 != 0))
						|| ((mYear.getCurrentItem() + START_YEAR) % 400 == 0))
					mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1,
							29, "%d 日"));
				else
					mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1,
							28, "%d 日"));
			}
		} else if (wheel == mDay) {
		}
	}

	// 设置当前选中的日期
	public void initDateTimePicker(int year, int month, int day) {
		// month is 0-based as in Calendar.MONTH and day is 1-based; year is expected within the
		// wheel's range so the index is valid.
		mYear.setCurrentItem(year - START_YEAR);
		mMonth.setCurrentItem(month);
		mDay.setCurrentItem(day - 1);
	}

	public String getShowTime() {
		// Values are not zero-padded, so 5 March 2024 at 09:07 reads "2024-3-5 9:7"; hour and
		// minute are appended even when their wheels are hidden.
		StringBuffer sb = new StringBuffer();
		sb.append(mYear.getCurrentItem() + START_YEAR).append("-")
				.append(mMonth.getCurrentItem() + 1).append("-")
				.append(mDay.getCurrentItem() + 1)
				.append(" " + mHour.getCurrentItem())
				.append(":" + mMinite.getCurrentItem());
		return sb.toString();
	}

	public long getTime() {
		// Starts from now and overwrites year through minute, so seconds and milliseconds come
		// from the current clock.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, mYear.getCurrentItem() + START_YEAR);
		calendar.set(Calendar.MONTH, mMonth.getCurrentItem());
		calendar.set(Calendar.DAY_OF_MONTH, +mDay.getCurrentItem() + 1);
		calendar.set(Calendar.HOUR_OF_DAY, mHour.getCurrentItem());
		calendar.set(Calendar.MINUTE, mMinite.getCurrentItem());
		return calendar.getTimeInMillis();
	}
}
