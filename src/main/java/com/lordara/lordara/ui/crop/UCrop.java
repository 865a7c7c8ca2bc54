package com.lordara.lordara.ui.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Builder of a crop of the picture at a source Uri into a destination Uri:
 * UCrop.of(source, destination).withAspectRatio(x, y).withMaxResultSize(w, h).start(activity).
 * The crop screen (UCropActivity) answers request code REQUEST_CROP (69) with RESULT_OK and the
 * output in getOutput(data), or with result code RESULT_ERROR (96) and the cause in
 * getError(data); cancelling gives RESULT_CANCELED.
 */
public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "com.lordara.lordara.ui.crop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.lordara.lordara.ui.crop.OutputUri";
    static final String EXTRA_ERROR = "com.lordara.lordara.ui.crop.Error";
    static final String EXTRA_ASPECT_RATIO_X = "com.lordara.lordara.ui.crop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.lordara.lordara.ui.crop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "com.lordara.lordara.ui.crop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.lordara.lordara.ui.crop.MaxSizeY";
    static final String EXTRA_SHOW_CROP_GRID = "com.lordara.lordara.ui.crop.ShowCropGrid";

    private final Intent cropIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /** Fixes the crop frame to x:y. */
    public UCrop withAspectRatio(float x, float y) {
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_X, x);
        cropIntent.putExtra(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    /** The result is scaled down, keeping its aspect, to fit width x height. */
    public UCrop withMaxResultSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_SIZE_X, width);
        cropIntent.putExtra(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        cropIntent.putExtras(options.optionBundle);
        return this;
    }

    public Intent getIntent(Context context) {
        cropIntent.setClass(context, UCropActivity.class);
        return cropIntent;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
    }

    /** The result comes back to the fragment's onActivityResult. */
    public void start(Context context, Fragment fragment) {
        fragment.startActivityForResult(getIntent(context), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        private final Bundle optionBundle = new Bundle();

        /** The crop frame of UCropActivity draws no grid lines, so only false is ever shown. */
        public void setShowCropGrid(boolean show) {
            optionBundle.putBoolean(EXTRA_SHOW_CROP_GRID, show);
        }
    }
}
