/*
 * Follow-style toggle button with a progress spinner overlay. setAtting swaps the button's label
 * for the spinner while a request runs and restores the label afterward. The button's checked
 * state serves as the view's checked state.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lordara.lordara.R;

public class AttProgressView extends FrameLayout {

    public CheckedTextView attButton;
    public ProgressBar attProgress;
    private CharSequence attText;


    public void setClickListener(OnClickListener clickListener) {
        attButton.setOnClickListener(clickListener);
    }

    public AttProgressView(Context context) {
        super(context);
        initView(context);
    }

    public AttProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.att_progress_view, this);
        attButton = (CheckedTextView) findViewById(R.id.att_progress_button);
        // A click listener receives the button, and the button's tag leads back to this container.
        attButton.setTag(this);
        attProgress = (ProgressBar) findViewById(R.id.att_progress);
    }

    public void setChecked(boolean checked) {
        attButton.setChecked(checked);
    }

    public boolean isChecked() {
        return attButton.isChecked();
    }

    public void setAtting(boolean isAtting) {
        if (isAtting) {
            attButton.setEnabled(false);
            // Saves the label only once, so a second setAtting(true) does not overwrite it with
            // the blank text set just below.
            if (attText == null) {
                attText = attButton.getText();
            }
            attButton.setText("");
            attProgress.setVisibility(View.VISIBLE);
        } else {
            attButton.setEnabled(true);
            // Restores and then clears the saved label; calling with false without an earlier true
            // leaves the text unchanged.
            if (attText != null) {
                attButton.setText(attText);
                attText = null;
            }
            attProgress.setVisibility(View.GONE);
        }
    }
}
