/*
 * A RelativeLayout carrying a gesture detector whose scroll callback classifies a drag as vertical
 * or horizontal.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 竖向滑动
 *
 */
public class VerticalViewContainer extends RelativeLayout {
	private boolean canScroll=true;
	private GestureDetector mGestureDetector = new GestureDetector(new YScrollDetector());

	public VerticalViewContainer(Context context) {
		super(context);
	}

	public VerticalViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A move with distanceY at least as large as distanceX keeps canScroll true; a mostly
			// horizontal one, such as 10 across and 4 down, sets it false, after which this check
			// is skipped and false is returned.
			if(canScroll){
				if (Math.abs(distanceY) >= Math.abs(distanceX)) {
					canScroll=true;
				} else {
					canScroll=false;
				}
			}
			return canScroll;
		}
	}
}
