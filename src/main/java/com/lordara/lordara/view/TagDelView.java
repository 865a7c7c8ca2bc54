/*
 * A tag chip that inflates a layout holding a delete image and a text label; setText and
 * setDrawable change the label's text and its left-side icon.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;

public class TagDelView extends LinearLayout {

	private ImageView delImage;
	private TextView tagText;
	public View.OnClickListener getClickListener() {
		return clickListener;
	}


	public TagDelView(Context context) {
		super(context);
		initView(context);
	}

	public TagDelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private View.OnClickListener clickListener;
	private void initView(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewGroup = layoutInflater.inflate(R.layout.tag_del_view, this);
		delImage=(ImageView) viewGroup.findViewById(R.id.del_image);
		tagText=(TextView) viewGroup.findViewById(R.id.tag_text);
	}
	
	public void setText(String text){
		tagText.setText(text);
	}
	public void setDrawable(Drawable drawable){
		// The drawable is placed as is, so its bounds must already be set for it to show; passing
		// null removes the left icon.
		tagText.setCompoundDrawables(drawable, null, null, null);
	}
	
}
