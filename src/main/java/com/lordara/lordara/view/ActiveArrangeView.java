/*
 * Shows one schedule entry of an activity: a numbered title, its start, end and enrollment times,
 * and a list of set child views, with a checkbox that folds the details away. A host builds it
 * with an Activity, then calls initData with the entry and its zero-based index. initData fills
 * the texts and rebuilds the set list through addSetView. The edit button hands the entry and
 * index to AddActiveArrangeActivity for a result, which comes back to the hosting Activity under
 * Constants.CODE_ADD_ARRANGE.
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
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.ActiveArrange;
import com.lordara.lordara.model.ActiveSet;
import com.lordara.lordara.ui.active.AddActiveArrangeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActiveArrangeView extends LinearLayout {
	
	private View startTimeView;
	private View endTimeView;
	private View enrollTimeView;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView enrollTimeText;
	private ViewRemoveListener removeListener;
	/**
	 * Set only by the Activity constructor; the edit click and addSetView both use it, so a view
	 * built from XML must not reach those paths.
	 */
	private Activity mActivity; 
	private ActiveArrange arrange;
	private LinearLayout arrangeLayout;
	TextView showTitleText;
	ImageView editButton;
	CheckBox previewButton;
	private LinearLayout setLayout;
	/**
	 * Formats the three times as year-month-day and 24-hour hour:minute, in the default locale and
	 * time zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Zero-based index given to initData; it is shown one-based in the title and sent unchanged
	 * with the edit request.
	 */
	private int position;
	
	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}
	
	public void setClickListener(final OnClickListener clickListener) {
		
	}

	public ActiveArrangeView(Activity context) {
		super(context);
		mActivity = context;
		initView(context);
	}

	public ActiveArrangeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.active_arrange_view, this);
		showTitleText = (TextView)findViewById(R.id.show_title_text);
		editButton = (ImageView)findViewById(R.id.edit_button);
		previewButton = (CheckBox)findViewById(R.id.preview_button);
		startTimeText = (TextView)findViewById(R.id.active_start_time_text);
		endTimeText = (TextView)findViewById(R.id.active_end_time_text);
		enrollTimeText = (TextView)findViewById(R.id.active_enroll_time_text);
		startTimeView = findViewById(R.id.active_start_time_view);
		endTimeView = findViewById(R.id.active_end_time_view);
		enrollTimeView = findViewById(R.id.active_enroll_time_view);
		arrangeLayout = (LinearLayout)findViewById(R.id.arrange_layout);
		setLayout = (LinearLayout)findViewById(R.id.set_layout);
		
		OnClickListener listener = new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Dispatches by view id; in initView this listener is registered only on the edit
				// button.
				switch(v.getId()) {
				case R.id.edit_button:
					Intent intent = new Intent(mActivity, AddActiveArrangeActivity.class);
					intent.putExtra("arrange", arrange);
					intent.putExtra("position", position);
					mActivity.startActivityForResult(intent, Constants.CODE_ADD_ARRANGE);
					break;
				case R.id.add_set_button:
					addSetView(null);
					break;
				}
			}
			
		};
		previewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the detail layout; unchecked collapses it with GONE so it takes no
				// space.
				if(isChecked) {
					arrangeLayout.setVisibility(View.VISIBLE);
				} else {
					arrangeLayout.setVisibility(View.GONE);
				}
			}
		});
		editButton.setOnClickListener(listener);
	}
	
	private void showDateChooseDialog(final TextView textView) {
	}
	
	public void setParentView(final LinearLayout parentView) {
	}
	
	public ActiveArrange getData() {
		return this.arrange;
	}

	public void initData(ActiveArrange arrange, int position) {
		this.arrange = arrange;
		this.position = position;
		// The title is the fixed prefix followed by NumberText's ChineseSimplified text for the
		// one-based index, e.g. position 0 asks for the text of 1.
		String arrangeStr = "排期" + NumberText.getInstance(NumberText.Lang.ChineseSimplified).getText(position + 1);
		showTitleText.setText(arrangeStr);
		previewButton.setText(arrangeStr + "预览");
		// Each time field is handed to Date as epoch milliseconds before formatting.
		startTimeText.setText(sdf.format(new Date(arrange.acst)));
		endTimeText.setText(sdf.format(new Date(arrange.acet)));
		enrollTimeText.setText(sdf.format(new Date(arrange.acert)));
		// Clearing first keeps set views from piling up when initData runs again, and restarts the
		// positions that addSetView hands out at zero.
		setLayout.removeAllViews();
		for(int i=0; i<arrange.set_info.size(); i++) {
			addSetView(arrange.set_info.get(i));
		}
	}
	
	/**
	 * A null set adds an empty ActiveSetView with no data filled in.
	 */
	public void addSetView(final ActiveSet as) {
		final ActiveSetView asv = new ActiveSetView(mActivity);
		if(as!=null)
			asv.initData(as);
		// The new child's position is the count before adding, which is its own index: with two
		// sets shown, the third gets 2.
		asv.setPosition(setLayout.getChildCount());
		setLayout.addView(asv);
	}
}
