/*
 * A ViewPager whose touch paging can be turned off through one static flag shared by every
 * instance.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LabelViewPager extends ViewPager {

	public LabelViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * While true, both touch methods return false, so the pager neither intercepts nor handles
	 * drags.
	 */
	public static boolean move;
	 
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
        if(move)return !move;
        return super.onTouchEvent(ev);
    }
 
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	
        if(move)return !move;
        return super.onInterceptTouchEvent(ev);
    }

}
