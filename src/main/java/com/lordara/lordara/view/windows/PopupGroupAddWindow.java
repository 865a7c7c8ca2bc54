/*
 * Small popup sized in scaled pixels that drops down beside an anchor view. It disables the anchor
 * while shown and re-enables it on dismiss. Unlike PopupCopyWindow, it always uses one animation
 * and one position, and it exposes the underlying PopupWindow publicly. The OutsideTouchable and
 * Focusable setters only hold until the next show, because preShow sets both to true again.
 */
package com.lordara.lordara.view.windows;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lordara.lordara.R;

public class PopupGroupAddWindow {

	
	private WindowManager mWindowManager;
	
	private int mWidth;
	
	private int mHeight;
	
	private float mScale;
	
	public PopupWindow  mPopupWindow;
	
	private View mContentView;
	
	public PopupGroupAddWindow(Context context) {
		this(context, 50, 45);
	}
	
	public PopupGroupAddWindow(Context context, int width, int height) {
		// Zero means use the default of 50 by 45 scaled units.
		if(width == 0) {
			width = 50;
		} 
		if(height == 0) {
			height = 45;
		}
		
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		
		mScale = metrics.scaledDensity;
		
		// At a scaled density of 3.0, the defaults become 150 by 135 pixels.
		mWidth = (int) (width * mScale);
		
		mHeight = (int) (height * mScale);
		
		mPopupWindow = new PopupWindow(context);
		
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside the window closes it and is consumed.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
					mPopupWindow.dismiss();
					return	true;
				}
				return false;
			}
		});
	}
	
	public void setContentView(View contentView) {
		this.mContentView = contentView;
		mPopupWindow.setContentView(contentView);
	}
	
	public void show() {
		show(null);
	}
	
	public void show(final View view) {
		view.setEnabled(false);
		preShow();
		
		int[] location = new int[2];
		
		view.getLocationOnScreen(location);
		
		mPopupWindow.setAnimationStyle(R.style.pop_group_add_animation);
			// An x offset equal to the anchor's width puts the popup's left edge at the anchor's
			// right edge, directly below it.
			mPopupWindow.showAsDropDown(view,view.getWidth(), 0);
		
		// Set after each show, replacing the previous listener so the current anchor is
		// re-enabled.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				view.setEnabled(true);
			}
		});
	}
	
	private void preShow() {
		mPopupWindow.setWidth(mWidth);
		mPopupWindow.setHeight(mHeight);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}
	
	public void dismiss(){
		if(mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
	
	public void OutsideTouchable(boolean touchAble){
		mPopupWindow.setOutsideTouchable(touchAble);
	};
	public void Focusable(boolean focusAble){
		mPopupWindow.setFocusable(focusAble);
	};
}
