package com.lordara.lordara.ui.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lordara.libs.crop.CropImageActivity;

/**
 * The crop screen of UCrop: the crop screen of com.lordara.libs.crop reading UCrop's extras.
 * Done writes the framed part, scaled down to the max result size, to the output Uri and answers
 * RESULT_OK; a picture that cannot be read or written answers UCrop.RESULT_ERROR.
 */
public class UCropActivity extends CropImageActivity {

    @Override
    protected Uri sourceUri() {
        return getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
    }

    @Override
    protected Uri outputUri() {
        return getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
    }

    @Override
    protected String outputExtra() {
        return UCrop.EXTRA_OUTPUT_URI;
    }

    @Override
    protected float aspect() {
        float x = getIntent().getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), y = getIntent().getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        return x > 0 && y > 0 ? x / y : 0;
    }

    @Override
    protected Bitmap scale(Bitmap cropped) {
        int maxWidth = getIntent().getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), maxHeight = getIntent().getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        float scale = maxWidth > 0 && maxHeight > 0
                ? Math.min((float) maxWidth / cropped.getWidth(), (float) maxHeight / cropped.getHeight()) : 1;
        return scale >= 1 ? cropped : Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                Math.max(1, Math.round(cropped.getHeight() * scale)), true);
    }

    @Override
    protected void onCropError(Exception e, boolean reading) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        finish();
    }
}
