package com.lordara.lordara.utils;

import android.content.Context;

/**
 * Converts pixels to density-independent pixels of a context's screen.
 */
public class DensityUtil {

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
