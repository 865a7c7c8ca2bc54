/*
 * Base popup that inflates a layout and slides its anim_layout child in from the bottom. On a
 * cancel or background tap it plays an out animation and only then dismisses. Subclasses reuse
 * popView and call animDismiss to close with the animation.
 */
package com.lordara.lordara.view.windows;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordara.lordara.R;

public class PopupAnimWindow extends PopupWindow {

	protected View popView;
	
	protected TextView cancelButton;
	
	protected View animView;
	
	protected Context mContext;
	
	protected Animation outAnimation;
	
	/**
	 * Leaves every field unset; animDismiss needs the views that only the two-argument constructor
	 * prepares.
	 */
	public PopupAnimWindow() {

		
	}
	
	public PopupAnimWindow(Context mContext, int resoureId) {
		super(mContext);
		
		this.mContext = mContext;
		
		popView = View.inflate(mContext, resoureId, null);
		
		animView = popView.findViewById(R.id.anim_layout);
		
		animView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.in_from_bottom));
		// Setting even a null listener makes the sheet clickable, so taps inside it are consumed
		// and never reach the popView listener that closes the window.
		animView.setOnClickListener(null);
		
		cancelButton = (TextView) popView.findViewById(R.id.item_popupwindows_cancel);
		
		Animation animation1 = outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.out_from_bottom);
		
		animation1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Dismiss is posted to the next message-loop turn instead of being called inside
				// the animation callback.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						dismiss();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		});
		
		View.OnClickListener onClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				animDismiss();
			}
			
		};
		
		// The cancel view is optional; layouts without it close only through a background tap.
		if(cancelButton != null){
			cancelButton.setOnClickListener(onClickListener);
		}
		
		popView.setOnClickListener(onClickListener);
	}
	
	/**
	 * 动画(上往下)消失
	 */
	public void animDismiss(){
		animView.startAnimation(outAnimation);
	}

}
