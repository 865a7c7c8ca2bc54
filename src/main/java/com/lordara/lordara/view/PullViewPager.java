/*
 * A ViewPager that makes an attached pull-to-refresh frame disable itself on horizontal moves
 * while a touch is in progress. A down turns that option on, and an up or a cancel turns it off.
 * The touch path and the intercept path do the same thing, so the event has the same effect
 * whichever one receives it.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class PullViewPager extends ViewPager {

	PtrClassicFrameLayout pullFrame;
	public PullViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Until this is called, both handlers skip the frame, and the pager acts as a plain ViewPager.
	 */
	public void setPullFrame(PtrClassicFrameLayout pullFrame) {
		this.pullFrame = pullFrame;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if(pullFrame != null)
				pullFrame.disableWhenHorizontalMove(true);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(pullFrame != null)
				pullFrame.disableWhenHorizontalMove(false);
			break;
		}
		return super.onTouchEvent(event);
	} 

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if(pullFrame != null)
				pullFrame.disableWhenHorizontalMove(true);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(pullFrame != null)
				pullFrame.disableWhenHorizontalMove(false);
			break;
		}
		return super.onInterceptTouchEvent(event);
	} 
}
