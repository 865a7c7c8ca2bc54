/*
 * Counts ACTION_DOWN presses and calls onDoubleClick when a second press lands within 500 ms of
 * the first; the state then resets.
 */
package com.lordara.lordara.listener;

import android.view.MotionEvent;
import android.view.View;

public abstract class ButtonDoubleClickListener implements View.OnTouchListener {
    private int count = 0;
    private long firstClick = 0;
    private long lastClick = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Taps at 0 and 700 ms: the second tap finds the first one stale, resets count, and
            // becomes the new first press.
            if (firstClick != 0 && System.currentTimeMillis() - firstClick > 500) {
                count = 0;
            }
            count++;
            if (count == 1) {
                firstClick = System.currentTimeMillis();
            } else if (count == 2) {
                lastClick = System.currentTimeMillis();
                if (lastClick - firstClick < 500) {
                    onDoubleClick();
                }
                clear();
            }
        }
        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false;
    }

    private void clear() {
        count = 0;
        firstClick = 0;
        lastClick = 0;
    }

    /**
     * 双击事件
     */
    public abstract void onDoubleClick();

}
