/*
 * Shows one traveller in an activity order: name, contact, an optional ID card and a checkbox
 * marking a child, with slide-in and slide-out animations. initData fills the row from an
 * ActiveEnrollInfo, and the child checkbox writes back into that same object. setParentView makes
 * the row editable: a delete tap animates it out and removes it from the container, and a tap on
 * the row opens ActiveCustomerAddActivity for a result under Constants.CODE_ADD_CUSTOMER. getMap
 * and getEnrollInfo read the traveller back.
 */
package com.lordara.lordara.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.ActiveCustomerAddActivity;

import java.util.HashMap;
import java.util.Map;

public class ActiveOrderUserEditView extends LinearLayout {
	
	private ViewRemoveListener removeListener;
	/**
	 * Set only by the Activity constructor; the row tap wired in setParentView starts the edit
	 * screen through it.
	 */
	private Activity mActivity; 
	TextView phoneText;
	TextView realnameText;
	TextView idcardText;
	ImageView userImage;
	ImageView delButton;
	CheckBox isChildBox;
	View userView;
	private ActiveEnrollInfo info;
	
	public void setOnEnrollViewRemoveListener(ViewRemoveListener removeListener) {
		this.removeListener = removeListener;
	}
	
	public void setClickListener(final OnClickListener clickListener) {
		
	}

	public ActiveOrderUserEditView(Activity context) {
		super(context);
		mActivity = context;
		initView(context);
	}

	public ActiveOrderUserEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.active_order_user_edit_view, this);
		userView = findViewById(R.id.anim_layout);
		phoneText = (TextView)findViewById(R.id.phone_text);
		realnameText = (TextView)findViewById(R.id.realname_text);
		idcardText = (TextView)findViewById(R.id.idcard_text);
		delButton = (ImageView)findViewById(R.id.del_button);
		userImage = (ImageView)findViewById(R.id.user_image);
		isChildBox = (CheckBox)findViewById(R.id.is_child_box);
		isChildBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(info!=null) {
					// Encodes the child flag as 1 when checked and 2 when not. A change made
					// before initData sets info is not recorded here, but getEnrollInfo copies the
					// box state later.
					info.is_child = isChildBox.isChecked() ? 1 : 2;
				}
			}
		});
		// Slides the row in from the top as soon as it is built.
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.in_from_top); 
		userView.startAnimation(animation);
	}
	
	public void setParentView(final LinearLayout parentView) {
		delButton.setVisibility(View.VISIBLE);
		userImage.setVisibility(View.GONE);
		delButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.out_to_right); 
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Posting defers the removal to a later pass of the message loop, outside
						// the animation-end callback; the listener is told only after the view has
						// left the container.
						post(new Runnable() {
							
							@Override
							public void run() {
								parentView.removeView(ActiveOrderUserEditView.this);
								if(removeListener!=null)
									removeListener.onViewRemove();
							}
						});
					}
				});
				findViewById(R.id.anim_layout).startAnimation(animation);
			}
		});
		// Captured once, on the assumption that this view is already the parent's last child: with
		// three children including this one, position is 2. Later removals of earlier rows do not
		// change it.
		final int position = parentView.getChildCount()-1;
		userView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ActiveCustomerAddActivity.class);
				intent.putExtra("enrollInfo", info);
				intent.putExtra("position", position);
				mActivity.startActivityForResult(intent, Constants.CODE_ADD_CUSTOMER);
			}
		});
	}
	
	public boolean isChecked() {
		return this.isChildBox.isChecked();
	}

	public void initData(User user) {
		// The phone is shown only when it is non-empty and does not start with "phone"; otherwise
		// the text is left as it was.
		if(!TextUtils.isEmpty(user.p)&&!user.p.startsWith("phone"))
			phoneText.setText(user.p);
	}
	
	public void setCheckInvisible() {
		this.isChildBox.setVisibility(View.GONE);
	}
	
	public void initData(ActiveEnrollInfo info) {
		this.info = info;
		realnameText.setText("旅客姓名："+info.acern);
		phoneText.setText("联系方式："+info.acec);
		// With no ID card number the line is hidden.
		if(TextUtils.isEmpty(info.aceuin)) {
			idcardText.setVisibility(View.GONE);
		} else {
			idcardText.setText("身份证："+info.aceuin);
		}
	}
	
	/**
	 * false swaps the delete button for the user image; true only shows the delete button and
	 * leaves the image's visibility as it was.
	 */
	public void setDel(boolean b) {
		if(!b) {
			delButton.setVisibility(View.GONE);
			userImage.setVisibility(View.VISIBLE);
		} else {
			delButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Needs initData(ActiveEnrollInfo) first, since every value except is_child comes from info.
	 * Both "acen" and "acern" carry info.acern, and is_child uses the same 1/2 encoding, read live
	 * from the checkbox.
	 */
	public Map<String,Object> getMap() {
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("acen", info.acern);
		map.put("acern", info.acern);
		map.put("acec", info.acec);
		map.put("aceg", info.aceg);
		map.put("aceuin", info.aceuin);
		map.put("is_child", isChildBox.isChecked() ? 1 : 2);
		return map;
	}
	
	public ActiveEnrollInfo getEnrollInfo() {
		// Writes the checkbox state into info before returning it, so the result is current even
		// if the box changed while info was still null.
		this.info.is_child = isChildBox.isChecked() ? 1 : 2;
		return this.info;
	}
	
}
