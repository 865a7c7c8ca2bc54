/*
 * A five-star rating picker. It inflates a layout holding a title and five checkable stars, and
 * one shared click listener turns a tap on star N into stars 1 to N checked, the rest unchecked,
 * and the rating N stored for getStar.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;

public class StarChooseView extends LinearLayout {

	private TextView titleText;
	private CheckedTextView starCheck1,starCheck2,starCheck3,starCheck4,starCheck5;

	public StarChooseView(Activity context) {
		super(context);
		initView(context);
	}

	public StarChooseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Inflation must come first, because the star fields are looked up in the inflated layout and
	 * initListener attaches to them; the layout must provide every id used here or the lookups
	 * return null.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.star_choose_view, this);
		titleText=(TextView) findViewById(R.id.title_text);
		starCheck1=(CheckedTextView) findViewById(R.id.star1_check);
		starCheck2=(CheckedTextView) findViewById(R.id.star2_check);
		starCheck3=(CheckedTextView) findViewById(R.id.star3_check);
		starCheck4=(CheckedTextView) findViewById(R.id.star4_check);
		starCheck5=(CheckedTextView) findViewById(R.id.star5_check);
		initListener();
	}
	
	private void initListener(){
		OnClickListener myClickListener=new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each case rewrites all five check states, so tapping a lower star after a higher
				// one clears the higher ones; for example, tapping star 2 after star 4 leaves
				// stars 1 and 2 checked and star set to 2.
				switch (v.getId()) {
				case R.id.star1_check:
					starCheck1.setChecked(true);
					starCheck2.setChecked(false);
					starCheck3.setChecked(false);
					starCheck4.setChecked(false);
					starCheck5.setChecked(false);
					star=1;
					break;
				case R.id.star2_check:
					starCheck1.setChecked(true);
					starCheck2.setChecked(true);
					starCheck3.setChecked(false);
					starCheck4.setChecked(false);
					starCheck5.setChecked(false);
					star=2;
					break;
				case R.id.star3_check:
					starCheck1.setChecked(true);
					starCheck2.setChecked(true);
					starCheck3.setChecked(true);
					starCheck4.setChecked(false);
					starCheck5.setChecked(false);
					star=3;
					break;
				case R.id.star4_check:
					starCheck1.setChecked(true);
					starCheck2.setChecked(true);
					starCheck3.setChecked(true);
					starCheck4.setChecked(true);
					starCheck5.setChecked(false);
					star=4;
					break;
				case R.id.star5_check:
					starCheck1.setChecked(true);
					starCheck2.setChecked(true);
					starCheck3.setChecked(true);
					starCheck4.setChecked(true);
					starCheck5.setChecked(true);
					star=5;
					break;
				}
			}
		};
		starCheck1.setOnClickListener(myClickListener);
		starCheck2.setOnClickListener(myClickListener);
		starCheck3.setOnClickListener(myClickListener);
		starCheck4.setOnClickListener(myClickListener);
		starCheck5.setOnClickListener(myClickListener);
	}
	
	public void setTitleText(CharSequence text){
		titleText.setText(text);
	}
	
	/**
	 * Stays 0 until the user taps a star, so 0 means no rating has been chosen yet; only the click
	 * listener assigns it.
	 */
	private int star;
	public int getStar(){
		return star;
	}
	
}
