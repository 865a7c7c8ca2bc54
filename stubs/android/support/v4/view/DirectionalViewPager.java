// Stand-in for DirectionalViewPager (a ViewPager that can page vertically, outside the support
// library): a ViewPager with setOrientation(HORIZONTAL or VERTICAL). Vertical paging swaps the
// touch axes and moves each page so the pages stack top to bottom.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DirectionalViewPager extends ViewPager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation = HORIZONTAL;

    public DirectionalViewPager(Context context) {
        super(context);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (orientation == VERTICAL) {
            setOverScrollMode(OVER_SCROLL_NEVER);
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    // undo the horizontal slide and slide by the same fraction vertically
                    page.setTranslationX(page.getWidth() * -position);
                    page.setTranslationY(page.getHeight() * position);
                }
            });
        } else {
            setPageTransformer(false, null);
        }
    }

    /** In vertical mode the pager sees a vertical drag as a horizontal one. */
    private MotionEvent swapped(MotionEvent event) {
        float w = getWidth();
        float h = getHeight();
        if (w == 0 || h == 0) return event;
        event.setLocation(event.getY() / h * w, event.getX() / w * h);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (orientation != VERTICAL) return super.onInterceptTouchEvent(event);
        boolean intercepted = super.onInterceptTouchEvent(swapped(event));
        swapped(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (orientation != VERTICAL) return super.onTouchEvent(event);
        return super.onTouchEvent(swapped(event));
    }
}
