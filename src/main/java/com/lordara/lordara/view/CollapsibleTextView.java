/*
 * Text block limited to five lines, with a toggle label that expands it to the full text or
 * collapses it again. setDesc applies a starting state; in the DEFAULT state the text is laid out
 * first, then a posted InnerRunnable measures the line count and picks NONE or SHRINKUP. Taps on
 * the toggle also go through the posted runnable, which flips between SHRINKUP and SPREAD,
 * notifies the listener, and re-applies the state through initLines. The flag field separates a
 * pending measure or toggle (false) from applying the current state (true).
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;

public class CollapsibleTextView extends LinearLayout {


    private static final int DEFAULT_MAX_LINE_COUNT = 5;
    public static final int COLLAPSIBLE_STATE_NONE = 0;
    public static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
    public static final int COLLAPSIBLE_STATE_SPREAD = 2;
    public static final int COLLAPSIBLE_STATE_DEFAULT = -1;
    private int mState = COLLAPSIBLE_STATE_DEFAULT;
    private TextView desc, descOp;
    private boolean flag = true;
    /**
     * Toggle labels: shrinkup shows while the text is expanded, and spread shows while it is
     * collapsed.
     */
    private String shrinkup = "收起";
    private String spread = "全文";
    private StateChangeListenner stateChangeListenner;

    public CollapsibleTextView(Context context) {
        this(context, null);
    }

    public void setStateChangeListenner(StateChangeListenner stateChangeListenner) {
        this.stateChangeListenner = stateChangeListenner;
    }

    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = inflate(context, R.layout.collapsible_text_view, this);
        desc = (TextView) view.findViewById(R.id.contentTextView);
        descOp = (TextView) view.findViewById(R.id.tipTextView);
        descOp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = false;
                initLines();
            }
        });
    }

    public final void setDesc(CharSequence charSequence, int state) {
        desc.setText(charSequence);
        // Setting flag to true also makes any runnable still pending from an earlier call do
        // nothing.
        flag = true;
        mState = state;
        initLines();
    }



    private void initLines() {
        if (!flag) {
            // Posting defers the work until the text has been laid out, so getLineCount returns a
            // usable value.
            desc.post(new InnerRunnable());
        } else {
            if (mState == COLLAPSIBLE_STATE_DEFAULT) {
                descOp.setVisibility(GONE);
                // One line above the collapsed limit, so text that overflows can report more than
                // five lines when it is measured.
                desc.setMaxLines(DEFAULT_MAX_LINE_COUNT + 1);
                flag = false;
                initLines();
            } else if (mState == COLLAPSIBLE_STATE_NONE) {
                descOp.setVisibility(GONE);
                desc.setMaxLines(DEFAULT_MAX_LINE_COUNT);
            } else if (mState == COLLAPSIBLE_STATE_SHRINKUP) {
                desc.setMaxLines(DEFAULT_MAX_LINE_COUNT);
                descOp.setVisibility(VISIBLE);
                descOp.setText(spread);
            } else if (mState == COLLAPSIBLE_STATE_SPREAD) {
                desc.setMaxLines(Integer.MAX_VALUE);
                descOp.setVisibility(VISIBLE);
                descOp.setText(shrinkup);
            }

        }
    }

    class InnerRunnable implements Runnable {
        @Override
        public void run() {
            if (!flag) {
                flag = true;
                if (mState == COLLAPSIBLE_STATE_DEFAULT) {
                    // Example: eight lines of text give a count above five, so the state becomes
                    // SHRINKUP, which shows five lines and the spread label. Three lines give
                    // NONE, with the toggle hidden.
                    if (desc.getLineCount() <= DEFAULT_MAX_LINE_COUNT) {
                        mState = COLLAPSIBLE_STATE_NONE;
                    } else {
                        mState = COLLAPSIBLE_STATE_SHRINKUP;
                    }
                } else {
                    if (mState == COLLAPSIBLE_STATE_SPREAD) {
                        mState = COLLAPSIBLE_STATE_SHRINKUP;
                    } else if (mState == COLLAPSIBLE_STATE_SHRINKUP) {
                        mState = COLLAPSIBLE_STATE_SPREAD;
                    }
                }
                if (stateChangeListenner != null) {
                    stateChangeListenner.stateChange(mState);
                }
                initLines();
            }
        }
    }

    public interface StateChangeListenner {
        void stateChange(int state);
    }
}
