/*
 * A ScrollView that intercepts a touch gesture only when its scrolling is mostly vertical, so that
 * mostly horizontal drags stay with its children. The canScroll flag is reset at each down and up,
 * and the inner YScrollDetector judges it.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PagerScrollView extends ScrollView {

	private GestureDetector mGestureDetector = new GestureDetector(new YScrollDetector());  
    OnTouchListener mGestureListener;  
    private boolean canScroll = true;
	public PagerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Cleared on every lift and every new touch, so each new gesture has its direction judged afresh.
		if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN)
			canScroll = true;
		// Interception needs both checks to agree: ScrollView's own intercept test and the
		// detector's vertical verdict.
		return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
	} 

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {   
        @Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
			// Once a horizontal step sets the flag to false, it stays false for the rest of the
			// gesture.
			if(canScroll)
			{
				if (Math.abs(distanceY) >= Math.abs(distanceX)) {  
					canScroll = true;
				} 
				else
				{
					canScroll = false;
				}
			}
			return canScroll;   
		}   
    }  
}
