/*
 * Shows one day of an activity's itinerary: a day number and its description text, both readable
 * back through getters.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;

public class ActiveLineDescriptionView extends LinearLayout {
	
	TextView dayText;
	TextView dayDesText;
	private int day;
	private Activity mActivity; 
	
	public ActiveLineDescriptionView(Activity context) {
		super(context);
		mActivity = context;
		initView(context);
	}

	public ActiveLineDescriptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.active_line_description_view, this);
		dayText = (TextView)findViewById(R.id.day_text);
		dayDesText = (TextView)findViewById(R.id.day_des_text);
	}
	
	public void setDay(int day) {
		this.day = day;
		// Appending "" turns the number into a String, because TextView.setText(int) would treat
		// the number as a string resource id.
		dayText.setText(day+"");
	}
	
	public int getDay() {
		return this.day;
	}

	public void setDayDesText(CharSequence text) {
		dayDesText.setText(text);
	}
	
	public String getDayDesText() {
		return dayDesText.getText().toString();
	}
	
	/**
	 * Applies the background to the inner line_root_view instead of this outer layout, so a
	 * caller's background lands on the inflated row.
	 */
	@Override
	public void setBackgroundResource(int resid) {
		findViewById(R.id.line_root_view).setBackgroundResource(resid);
	}
}
