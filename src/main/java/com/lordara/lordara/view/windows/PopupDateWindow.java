/*
 * Full-screen date picker with year, month and day wheels that appears as soon as it is built and
 * starts at today's date. Each wheel's current item is an index: the year index is the offset from
 * START_YEAR, the month index is zero-based, and the day index is one less than the day of the
 * month. Changing the year or month rebuilds the day wheel with that month's length. The OK button
 * posts a DateEvent on EventBus carrying the millisecond time and a year-month-day string, then
 * closes with the slide-out animation.
 */
package com.lordara.lordara.view.windows;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.lordara.libs.view.wheel.OnWheelChangedListener;
import com.lordara.libs.view.wheel.WheelView;
import com.lordara.libs.view.wheel.adapter.NumericWheelAdapter;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class PopupDateWindow extends PopupAnimWindow implements OnWheelChangedListener {

	private WheelView mYear;
	private WheelView mMonth;
	private WheelView mDay;

	/**
	 * The year wheel index equals the year minus START_YEAR, so 2024 is index 34.
	 */
	private static int START_YEAR = 1990, END_YEAR = 2100;

	/**
	 * Month numbers are kept as strings and matched against String.valueOf of the one-based month.
	 */
	String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
	String[] months_little = { "4", "6", "9", "11" };

	final List<String> list_big = Arrays.asList(months_big);
	final List<String> list_little = Arrays.asList(months_little);

	
	/**
	 * Hides the superclass field of the same name; the constructor sets both to the same context.
	 */
	Context mContext;
	
	public PopupDateWindow(Context mContext, View parent){
		super(mContext, R.layout.popupwindows_date);
		
		this.mContext = mContext;
		
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(popView);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		update();

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Zero-based here, so 1 is added before the month is looked up in the month lists.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		TextView bt1 = (TextView) popView.findViewById(R.id.item_popupwindows_ok);
		
		// 年
		mYear = (WheelView) popView.findViewById(R.id.id_year);
		NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(mContext, START_YEAR, END_YEAR,
				"%d 年");
		mYear.setViewAdapter(numericWheelAdapter1);

		// 月
		mMonth = (WheelView) popView.findViewById(R.id.id_month);
		NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(mContext, 1, 12,
				"%d 月");
		mMonth.setViewAdapter(numericWheelAdapter2);
		mMonth.setCyclic(true);

		// 日
		mDay = (WheelView) popView.findViewById(R.id.id_day);
		mDay.setCyclic(true);
		// For example, February gives "2", which is in neither list, so the leap-year test picks
		// 29 or 28 days.
		if (list_big.contains(String.valueOf(month + 1))) {
			NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(mContext, 1, 31, "%d 日");
			mDay.setViewAdapter(numericWheelAdapter3);
		} else if (list_little.contains(String.valueOf(month + 1))) {
			NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(mContext, 1, 30, "%d 日");
			mDay.setViewAdapter(numericWheelAdapter3);
		} else {
			// 闰年
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0){
				NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(mContext, 1, 29, "%d 日");
				mDay.setViewAdapter(numericWheelAdapter3);
			} else {
				NumericWheelAdapter numericWheelAdapter3 = new NumericWheelAdapter(mContext, 1, 28, "%d 日");
				mDay.setViewAdapter(numericWheelAdapter3);
			}
		}

		mYear.setCurrentItem(year - START_YEAR);
		mMonth.setCurrentItem(month);
		// The day index is the day minus one, so the 15th is index 14.
		mDay.setCurrentItem(day - 1);

		mYear.setVisibleItems(5);
		mMonth.setVisibleItems(5);
		mDay.setVisibleItems(5);

		mYear.addChangingListener(this);
		mMonth.addChangingListener(this);
		mDay.addChangingListener(this);

		View.OnClickListener buClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Only the OK button is wired, and any click closes the popup after the switch.
				switch (v.getId()) {
				case R.id.item_popupwindows_ok:
					
					EventBus.getDefault().post(
							new AppBusEvent.DateEvent(getTime(), getShowTime()));

					break;
				}
				
				animDismiss();
			}
		};
		
		bt1.setOnClickListener(buClickListener);
	}
	
	/**
	 * Takes a full year, a zero-based month and a one-based day of the month.
	 */
	public void initDateTimePicker(int year, int month, int day) {
		mYear.setCurrentItem(year - START_YEAR);
		mMonth.setCurrentItem(month);
		mDay.setCurrentItem(day - 1);
	}

	/**
	 * Indexes 34, 0 and 4 give "2024-1-5"; the parts are not zero-padded.
	 */
	public String getShowTime() {
		StringBuffer sb = new StringBuffer();
		sb.append((mYear.getCurrentItem() + START_YEAR)).append("-").append((mMonth.getCurrentItem() + 1)).append("-")
				.append((mDay.getCurrentItem() + 1));

		return sb.toString();
	}

	
	/** 
	 *  获取年月日时间毫秒数
	 * @return
	 */
	public long getTime() {
		// Starts from now, so the returned time keeps the current time of day.
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.YEAR, mYear.getCurrentItem() + START_YEAR);

		// Calendar months are zero-based, like the wheel index
		calendar.set(Calendar.MONTH, mMonth.getCurrentItem());

		// Adds one to the day index; a lenient Calendar rolls a day past the month's end into the
		// next month.
		calendar.set(Calendar.DAY_OF_MONTH, mDay.getCurrentItem() + 1);

		return calendar.getTimeInMillis();
	}
	
	
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Only the day wheel's adapter is replaced here; the year and month wheels are left as
		// they are.
		if (wheel == mYear) {

			// newValue is the year wheel's new index, so adding START_YEAR gives the year.
			int year_num = newValue + START_YEAR;

			// 判断大小月及是否闰年,用来确定"日"的数据
			if (list_big.contains(String.valueOf(mMonth.getCurrentItem() + 1))) {
				mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 31, "%d 日"));
			} else if (list_little.contains(String.valueOf(mMonth.getCurrentItem() + 1))) {
				mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 30, "%d 日"));
			} else {
				// Gregorian leap rule: 2024 and 2000 get 29 February days, while 1900 gets 28.
				if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0){
					mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 29, "%d 日"));
				} else {
					mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 28, "%d 日"));
				}
			}
		} else if (wheel == mMonth) {

			int month_num = newValue + 1;

			// 判断大小月及是否闰年,用来确定"日"的数据
			if (list_big.contains(String.valueOf(month_num))) {
				mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 31, "%d 日"));
			} else if (list_little.contains(String.valueOf(month_num))) {
				mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 30, "%d 日"));
			} else {
				// Uses the year wheel's current index, since only the month changed.
				if (((mYear.getCurrentItem() + START_YEAR) % 4 == 0 && (mYear.getCurrentItem() + START_YEAR) % 100 != 0)
						|| (mYear.getCurrentItem() + START_YEAR) % 400 == 0){
					mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 29, "%d 日"));
				} else {
					mDay.setViewAdapter(new NumericWheelAdapter(mContext, 1, 28, "%d 日"));
				}
			}
		} else if (wheel == mDay) {

		}
	}


}
