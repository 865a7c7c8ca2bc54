/*
 * A compound view with three display states over an inflated progress bar and image. setLoading
 * shows only the spinner, setError shows only the image, and setComplete hides both.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lordara.lordara.R;

public class ProgressButton extends RelativeLayout{

	private ProgressBar mProgressBar;
	private ImageView mProgressImage;

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ProgressButton(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {

		// The layout is inflated with this view as its root, so its children attach directly here
		// before they are looked up below.
		LayoutInflater.from(context).inflate(R.layout.progress_button, this);
		mProgressBar  = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressImage  = (ImageView) findViewById(R.id.progress_image);
	}
	public void setLoading(){
		mProgressImage.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}
	public void setComplete(){
		mProgressImage.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
	}
	public void setError(){
		mProgressImage.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}
}
