/*
 * Shows one numbered, editable line of an activity's cost list: a number label and a text field.
 * initData sets the label and the starting text, and getText reads back whatever the user has
 * typed since.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.listener.ViewRemoveListener;

public class ActiveCostEditView extends LinearLayout {
	
	private EditText nameEdit;
	private TextView numText;
	private ViewRemoveListener removeListener;

	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}
	
	public void setClickListener(final OnClickListener clickListener) {
		
	}

	public ActiveCostEditView(Activity context) {
		super(context);
		initView(context);
	}
	
	public ActiveCostEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.active_cost_edit_view, this);
		numText = (TextView)findViewById(R.id.num_text);
		nameEdit = (EditText)findViewById(R.id.name_edit);
	}
	
	public void setParentView(final LinearLayout parentView) {
		
	}
	
	public String getText() {
		// Reads the field at call time, so edits made after initData are included.
		return nameEdit.getText().toString();
	}

	public void initData(String text, int position) {
		// Evaluated left to right, position+1 adds the numbers before "." is joined, so position 2
		// shows "3.".
		numText.setText(position+1+".");
		nameEdit.setText(text);
	}
	
	
}
