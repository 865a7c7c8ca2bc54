package com.lordara.lordara.helper;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * A text colour span whose alpha can be changed after it is made, so a title can fade in and out.
 */
public class AlphaForegroundColorSpan extends ForegroundColorSpan {

    private float alpha = 1f;

    public AlphaForegroundColorSpan(int color) {
        super(color);
    }

    /**
     * @param alpha from 0 (invisible) to 1 (the colour's own alpha)
     */
    public void setAlpha(float alpha) {
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        int color = getForegroundColor();
        ds.setColor(Color.argb((int) (Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color)));
    }
}
