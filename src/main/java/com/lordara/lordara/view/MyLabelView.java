/*
 * A removable text label that inflates a layout holding a label text, a delete icon and a
 * separator image, with setters for the text and the separator's visibility. Calling setParentView
 * shows the delete icon and wires it so that a tap removes this view from the given parent and
 * then notifies the registered ViewRemoveListener, if there is one.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.listener.ViewRemoveListener;

public class MyLabelView extends RelativeLayout{

	TextView labelText;
	ImageView delButton;
	ImageView separateView;
	
	
	/**
	 * This may stay null, in which case removal happens without any notification.
	 */
	private ViewRemoveListener removeListener;

	public void setOnViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setClickListener(OnClickListener clickListener) {
	}

	public MyLabelView(Context context) {
		super(context);
		initView(context);
	}

	public MyLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	private void initView(Context context) {

		LayoutInflater.from(context).inflate(R.layout.my_label_view, this);
		labelText = (TextView)findViewById(R.id.label_text);
		delButton = (ImageView)findViewById(R.id.del_button);
		separateView = (ImageView)findViewById(R.id.separate_view);
	}
	/**
	 * The delete icon only appears and acts after this call. The parent passed here is the one the
	 * click removes this view from.
	 */
	public void setParentView(final ViewGroup parentView){
		delButton.setVisibility(View.VISIBLE);
		delButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				parentView.removeView(MyLabelView.this);
				if (removeListener != null) {
					removeListener.onViewRemove();
				}
			}
		});
	}
	public void setSeparateViewVisible(int visible){
		separateView.setVisibility(visible);
	}
	public void setLabelText(String lbt){
		labelText.setText(lbt);
	}
	public String getLabelText(){
		return labelText.getText().toString();
	}
}
