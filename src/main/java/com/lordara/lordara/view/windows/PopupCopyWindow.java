/*
 * Small anchored popup whose size is given in scaled pixels. show places it above the anchor, or
 * below when the anchor sits near the top of the screen, and picks a matching background and
 * animation. The anchor is disabled while the popup shows and re-enabled in the dismiss listener.
 * setContentView must be called before show, because show sets the background on that content
 * view.
 */
package com.lordara.lordara.view.windows;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lordara.lordara.R;

public class PopupCopyWindow {

	private WindowManager mWindowManager;
	
	private int mWidth;
	
	private int mHeight;
	
	private float mScale;
	
	private PopupWindow  mPopupWindow;
	
	private View mContentView;
	
	public PopupCopyWindow(Context context) {
		this(context, 50, 45);
	}
	
	public PopupCopyWindow(Context context, int width, int height) {
		// A zero width or height falls back to the defaults that the one-argument constructor
		// passes.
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
		
		// Sizes convert to pixels by scaled density; for example, 50 at density 2.0 gives 100
		// pixels.
		mWidth = (int) (width * mScale);
		
		mHeight = (int) (height * mScale);
		
		mPopupWindow = new PopupWindow(context);
		
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		
		// If the anchor's top is within 70 scaled units of the screen top, for example 140 pixels
		// at density 2.0, the popup drops below the anchor; otherwise it sits above it.
		if(location[1] < 70 * mScale) {
			mContentView.setBackgroundResource(R.drawable.pop_copy_bottom_bg);
			mPopupWindow.setAnimationStyle(R.style.pop_copy_bottom_animation);
			// The x offset centers the popup under the anchor: a 200-pixel anchor and a 100-pixel
			// popup give 200/2 - 50 = 50.
			mPopupWindow.showAsDropDown(view, (int) (view.getWidth() / 2 - mWidth / 2.0F), 0);
		} else {
			mContentView.setBackgroundResource(R.drawable.pop_copy_top_bg);
			mPopupWindow.setAnimationStyle(R.style.pop_copy_top_animation);
			// These screen coordinates put the popup's bottom edge on the anchor's top, centered
			// horizontally over the anchor.
			mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - mWidth / 2, location[1] - mHeight);
		}
		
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
}
