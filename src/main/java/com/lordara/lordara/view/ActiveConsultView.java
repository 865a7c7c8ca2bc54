/*
 * Shows one consultation entry: the asker's avatar, nickname, a display time and the message text.
 * After either constructor inflates the layout, a caller passes an ActiveConsult to initData,
 * which fills every field.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.ActiveConsult;
import com.lordara.lordara.utils.TimeUtil;

import java.util.Date;

public class ActiveConsultView extends LinearLayout {
	
	ImageView userImage;
	TextView nicknameText;
	TextView createTimeText;
	TextView contentText;
	
	public void setClickListener(final OnClickListener clickListener) {
	}

	public ActiveConsultView(Activity context) {
		super(context);
		initView(context);
	}
	
	public ActiveConsultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.active_consult_view, this);
		userImage = (ImageView)findViewById(R.id.consult_user_image);
		nicknameText = (TextView)findViewById(R.id.consult_nickname_text);
		createTimeText = (TextView)findViewById(R.id.consult_date_text);
		contentText = (TextView)findViewById(R.id.consult_content_text);
	}
	
	public void initData(ActiveConsult consult) {
		nicknameText.setText(consult.user_name);
		// consult.time is treated as epoch milliseconds and turned into display text by
		// TimeUtil.getShowTime.
		createTimeText.setText(TimeUtil.getShowTime(new Date(consult.time)));
		// The avatar is loaded through ImageCacheUtil from consult.user_icon rather than set on
		// the view directly.
		ImageCacheUtil.bindImage(getContext(), userImage, consult.user_icon);
		contentText.setText(consult.content);
	}
	
}
