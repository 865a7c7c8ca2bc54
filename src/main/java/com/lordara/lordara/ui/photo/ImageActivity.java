/*
 * Shows one image full screen and zooms it in from a rectangle passed in the launch extras. The
 * image comes from the first source present in this order: label data, then URL, then drawable
 * resource, then file path. onCreate reads the extras and calls initView before the entrance
 * animation, because that animation measures the image view. getShowRatio and
 * calculateLocationRect turn the start rectangle into a start scale and a widened start rectangle.
 * The animator field holds the running AnimatorSet so it can be cancelled. URL loads show a first
 * result, then reload and swap in a second one; tapping closes, and long-pressing offers to save
 * the bitmap or close.
 */
package com.lordara.lordara.ui.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.DrawableCrossFadeFactory;
import com.bumptech.glide.request.target.Target;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.view.photoview.PhotoView;
import com.lordara.libs.view.photoview.PhotoViewAttacher;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.LabelHelper;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import java.io.File;
import java.io.Serializable;

public class ImageActivity extends BaseBackTextActivity {

    private PhotoView mImageView;
    private ProgressBar progressBar;
    private RelativeLayout itemLayout;

    private PicLabel picLabel;
    private LabelHelper labelHelper;

    private View bottomLayout;

    private int mWidth;
    private int mHeight;
    /**
     * Screen rectangle from the locationX, locationY, width and height extras; the entrance
     * animation runs only when both mWidth and mHeight are positive.
     */
    private int mLocationX, mLocationY;
    private String imageUrl;
    private String path;
    /**
     * Screen width and screen height below the status bar, passed to LabelHelper as its size
     * limits.
     */
    private int maxWidth,maxHeight;
    /**
     * Stays 0 when a URL was given; a missing extra reads as -1, and any value of 0 or less lets
     * path be read.
     */
    private int drawableId;

    private DecelerateInterpolator interpolator;
    // 存储当前执行的动画，以便于取消
    private AnimatorSet animator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);

        // Each later extra is read only when the earlier source is absent. With picLabel set,
        // imageUrl stays null, so drawableId and path are also read, but initView checks picLabel
        // first.
        picLabel = getIntent().getParcelableExtra("picLabel");
        if (picLabel == null) {
            imageUrl = getIntent().getStringExtra("url");
        }
        if (TextUtils.isEmpty(imageUrl)) {
            drawableId = getIntent().getIntExtra("drawableId", -1);
        }
        if (drawableId <= 0) {
            path = getIntent().getStringExtra("path");
        }
        maxWidth = AppUtils.getScreenWidth();
        maxHeight = AppUtils.getScreenHeightOutStatus(this);
        mLocationX = getIntent().getIntExtra("locationX", 0);
        mLocationY = getIntent().getIntExtra("locationY", 0);
        mWidth = getIntent().getIntExtra("width", 0);
        mHeight = getIntent().getIntExtra("height", 0);
        initView();
        // Example: extras 100, 500, 200, 200 give the rect (100,500)-(300,700), which the image
        // then grows out of.
        if (mWidth > 0 && mHeight > 0) {
            Rect startBounds = new Rect(mLocationX, mLocationY, mLocationX + mWidth, mLocationY + mHeight);
            showPhotoAnimator(startBounds);
        }
    }

    private void showPhotoAnimator(Rect startBounds) {
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // Only globalOffset is used from this call; the rect is overwritten next with the full
        // screen size.
        mImageView.getGlobalVisibleRect(finalBounds, globalOffset);
        finalBounds.set(0, 0, AppUtils.getScreenWidth(), AppUtils.getScreenHeightOutStatus(this));

        // Shifting both rects by the view's global offset puts them in the parent coordinates that
        // View.X and View.Y use.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        float ratio = getShowRatio(startBounds, finalBounds);
        calculateLocationRect(startBounds, finalBounds, ratio);

        // With the pivot at the top-left corner, scaling from ratio to 1 keeps that corner on the
        // animated X/Y, which follow the rect's left/top.
        mImageView.setPivotX(0f);
        mImageView.setPivotY(0f);

        animator = new AnimatorSet();
        animator.play(ObjectAnimator.ofFloat(mImageView, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(mImageView, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(mImageView, View.SCALE_X, ratio, 1f))
                .with(ObjectAnimator.ofFloat(mImageView, View.SCALE_Y, ratio, 1f));
        animator.setDuration(400);
        interpolator = new DecelerateInterpolator();
        animator.setInterpolator(interpolator);

        animator.addListener(showAnimatorListener);
        animator.start();
    }

    private void hidePhotoAnimator(Rect originBound) {
        // cancel() fires the show listener's end callback, which nulls animator; the new set is
        // assigned only afterwards, so it isn't cleared.
        if (animator != null) {
            animator.cancel();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0f;
        getWindow().setAttributes(lp);
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        // The image view's current visible rect is the size the image shrinks from.
        mImageView.getGlobalVisibleRect(finalBounds, globalOffset);
        originBound.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        mImageView.setPivotX(0f);
        mImageView.setPivotY(0f);

        animator = new AnimatorSet();

        ImageSizeInfo imageSizeInfo = new ImageSizeInfo();
        imageSizeInfo.setWidth(finalBounds.width());
        imageSizeInfo.setHeight(finalBounds.height());

        // The scale is computed with the image size taken as that visible rect, then originBound
        // is widened to that aspect before its left/top become the targets.
        float ratio = getHideRatio(originBound, imageSizeInfo);

        calculateLocationRect(originBound, finalBounds, ratio);
        // Only end values are given, so X and Y animate from wherever the view currently sits.
        animator.play(ObjectAnimator.ofFloat(mImageView, View.X, originBound.left))
                .with(ObjectAnimator.ofFloat(mImageView, View.Y, originBound.top))
                .with(ObjectAnimator.ofFloat(mImageView, View.SCALE_X, 1f, ratio))
                .with(ObjectAnimator.ofFloat(mImageView, View.SCALE_Y, 1f, ratio));
        animator.setDuration(400);
        animator.setInterpolator(interpolator);
        animator.addListener(hideAnimatorListener);
        animator.start();
    }

    /**
     * Returns the scale at which the image, first sized to screen width by defaultRatio, covers
     * endBounds in both directions. It tries one side's ratio and switches to the other when the
     * first leaves a gap. Example: info 1080x1920 on a 1080-wide screen with endBounds 200x200
     * gives 200/1080 ≈ 0.185, and 1920 × 0.185 ≈ 355 ≥ 200, so it is kept.
     */
    private float getHideRatio(Rect endBounds, ImageSizeInfo info) {
        float ratio;

        if (info == null) {
            info = new ImageSizeInfo();
        }
        // A zero side would make defaultRatio or a ratio divide by zero, so the screen size is
        // used instead.
        if (info.getWidth() == 0 || info.getHeight() == 0) {
            info.setWidth(AppUtils.getScreenWidth());
            info.setHeight(AppUtils.getScreenHeightOutStatus(this));
        }

        // Factor that sizes the image to screen width; it is 1 when the image already spans the
        // screen.
        float defaultRatio = (float) AppUtils.getScreenWidth() / info.getWidth();
        if (info.getWidth() > info.getHeight()) {
            // 横版, 优先适合高度
            ratio = getHeightRatio(info, endBounds, defaultRatio);
            if (info.getWidth() * ratio * defaultRatio < endBounds.width()) {
                ratio = getWidthRatio(info, endBounds, defaultRatio);
            }
        } else {
            ratio = getWidthRatio(info, endBounds, defaultRatio);
            if (info.getHeight() * ratio * defaultRatio < endBounds.height()) {
                ratio = getHeightRatio(info, endBounds, defaultRatio);
            }
        }
        return ratio;
    }

    /**
     * Target width over the image width at defaultRatio, e.g. 200 / (1080 × 1) ≈ 0.185.
     */
    public static float getWidthRatio(ImageSizeInfo info, Rect startBounds,
                                      float defaultRatio) {
        float originWidth = info.getWidth() * defaultRatio;
        return startBounds.width() / originWidth;
    }

    /**
     * Target height over the image height at defaultRatio, e.g. 200 / (1920 × 1) ≈ 0.104.
     */
    public static float getHeightRatio(ImageSizeInfo info, Rect startBounds,
                                       float defaultRatio) {
        float originHeight = info.getHeight() * defaultRatio;
        return startBounds.height() / originHeight;
    }

    /**
     * Only the end callback acts: when the shrink ends, the activity closes.
     */
    private AnimatorListenerAdapter hideAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            onHidePhotoAnimationEnd();
        }
    };

    /**
     * Clearing animator at the end leaves hidePhotoAnimator nothing to cancel once the zoom-in has
     * finished.
     */
    private AnimatorListenerAdapter showAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            animator = null;
        }

    };

    /**
     * Called after finish(), overridePendingTransition(0, 0) replaces the zoom-out transition set
     * in the finish override, since the shrink has already played.
     */
    private void onHidePhotoAnimationEnd() {
        animator = null;
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Looks up the views, binds the first available source, and installs the tap and long-press
     * handlers. Only the label and URL branches show the progress bar and attach
     * MyImageLoadingListener; the path branch shows no progress and has no listener, and a
     * drawable resource is set directly.
     */
    private void initView() {
        bottomLayout = findViewById(R.id.bottom_layout);
        mImageView = (PhotoView) findViewById(R.id.item_image);
        itemLayout = (RelativeLayout) findViewById(R.id.item_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        if (picLabel != null) {
            labelHelper = new LabelHelper(this, itemLayout, mImageView);
            // picLabel.pw and picLabel.ph go in with the screen limits before any label is added;
            // labels are added in the listener's second phase.
            labelHelper.initMaxWidthAndHeight(picLabel.pw, picLabel.ph, maxWidth, maxHeight);

            progressBar.setVisibility(View.VISIBLE);
            ImageCacheUtil.bindImage(this, mImageView, picLabel.pu, "media", new MyImageLoadingListener(picLabel.pu, mImageView));
        } else if (!TextUtils.isEmpty(imageUrl)) {
            progressBar.setVisibility(View.VISIBLE);
            ImageCacheUtil.bindImage(this, mImageView, imageUrl, "media", new MyImageLoadingListener(imageUrl, mImageView));

        } else if (drawableId > 0) {

            mImageView.setImageResource(drawableId);
        } else if (path != null) {
            ImageCacheUtil.bindImage(this, mImageView, path, "media");
        }

        mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });

        mImageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Item indexes follow the order of R.array.image_items: 0 saves the shown bitmap,
                // 1 closes.
                DialogImpl.getInstance().showItemDialog(ImageActivity.this, null, getResources().getStringArray(R.array.image_items), new DialogCallBack() {

                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case 0:

                                Bitmap bitmap = null;

                                Drawable drawable = mImageView.getDrawable();

                                // Only these two drawable types yield a bitmap; any other drawable
                                // leaves bitmap null and shows the failure message.
                                if (drawable instanceof GlideBitmapDrawable) {
                                    bitmap = ((GlideBitmapDrawable) drawable).getBitmap();

                                } else if (drawable instanceof BitmapDrawable) {
                                    bitmap = ((BitmapDrawable) drawable).getBitmap();


                                }

                                if (bitmap != null) {
                                    File file = AppUtils.saveImageToImageDir(ImageActivity.this, bitmap);
                                    AppUtils.notifyImageSave(ImageActivity.this, file);
                                    AppUtils.showMsgCenter(ImageActivity.this, "图片已保存到 " + file.getAbsolutePath(), 3000);

                                } else {
                                    AppUtils.showMsgCenter(ImageActivity.this, "图片保存失败", 3000);
                                }

                                break;


                            case 1:

                                finish();


                                break;


                        }
                    }
                });


                // Returning false reports the long click as not consumed.
                return false;
            }
        });

    }

    /**
     * Drives a two-step load on one listener instance. The first result is shown with a
     * cross-fade, then the same image is bound again with this listener; the second result hides
     * the progress bar and is set without animation.
     */
    class MyImageLoadingListener implements RequestListener {

        public String imageUri;
        public ImageView mImageView;

        /**
         * false until the first result arrives; the three-argument constructor lets a caller start
         * in the second step.
         */
        private boolean real;

        public MyImageLoadingListener(String imageUri, ImageView mImageView) {
            super();
            this.imageUri = imageUri;
            this.mImageView = mImageView;
        }

        public MyImageLoadingListener(String imageUri, ImageView mImageView, boolean real) {
            super();
            this.imageUri = imageUri;
            this.mImageView = mImageView;
            this.real = real;
        }

        /**
         * Returning false leaves Glide's own failure handling on the target in place after the
         * message and hiding the progress bar.
         */
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            AppUtils.showMsgCenter(ImageActivity.this, "加载图片出错");
            progressBar.setVisibility(View.GONE);
            return false;
        }

        @Override
        public synchronized boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {

            if (picLabel != null) {
                if (real) {

                    // Labels are shown and built from picLabel.pia before the image is swapped in
                    // 100 ms later.
                    labelHelper.changeLabelVisible();
                    labelHelper.initLabels(picLabel.pia);
                    mImageView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            target.onResourceReady(resource, null);

                        }
                    }, 100);

                } else {

                    // real is flipped before rebinding so the next callback on this same listener
                    // takes the second branch instead of looping.
                    target.onResourceReady(resource, new DrawableCrossFadeFactory<>().build(isFromMemoryCache, isFirstResource));
                    real = true;

                    ImageCacheUtil.bindImage(ImageActivity.this, mImageView, picLabel.pu, null, true, this);

                }
            } else if (imageUrl != null) {
                if (real) {
                    progressBar.setVisibility(View.GONE);
                    target.onResourceReady(resource, null);
                } else {
                    target.onResourceReady(resource, new DrawableCrossFadeFactory<>().build(isFromMemoryCache, isFirstResource));
                    real = true;
                    ImageCacheUtil.bindImage(ImageActivity.this, mImageView, imageUrl, null, true, this);

                }
            }

            // Returns true even when neither branch ran, so nothing is set on the target in that
            // case.
            return true;
        }
    }


    @Override
    public void finish() {
        // Every close, by tap, dialog or back, plays the zoom-out transition unless a later
        // overridePendingTransition replaces it.
        super.finish();

        overridePendingTransition(R.anim.zoom_out_enter, R.anim.zoom_out_exit);

    }

    /**
     * 返回缩放的比例值
     */
    public static float getShowRatio(Rect startBounds, Rect finalBounds) {
        // Picks the scale along the side where the start rect is relatively tighter. When the
        // screen's width/height is larger than the start's, heights are matched; otherwise widths
        // are. Example: a 1080x1920 screen (0.5625) and a 200x200 start (1.0) give the width
        // branch, 200/1080 ≈ 0.185.
        float fw = finalBounds.width();
        float fh = finalBounds.height();
        float sw = startBounds.width();
        float sh = startBounds.height();
        float startScale;

        float fscale = fw / fh;
        float sscale = sw / sh;
        if (fscale > sscale) {
            // 扩大高度
            startScale = sh / fh;
        } else {
            // 扩大宽度
            startScale = sw / fw;
        }
        return startScale;
    }

    /**
     * Grows startBounds in place and symmetrically so its aspect matches finalBounds at
     * startScale, letting the full-size view scaled by startScale sit centred over the original
     * rect. The int fields take float adjustments, so results truncate. Continuing the example,
     * height becomes 1920 × 0.185 ≈ 355.6 and oh ≈ 77.8, so top 500 becomes 422 and bottom 700
     * becomes 777.
     */
    private void calculateLocationRect(Rect startBounds, Rect finalBounds, float startScale) {
        float fw = finalBounds.width();
        float fh = finalBounds.height();
        float sw = startBounds.width();
        float sh = startBounds.height();

        float fscale = fw / fh;
        float sscale = sw / sh;
        if (fscale > sscale) {
            // 扩大高度, 左右剪裁
            float startFinalWidth = fw * startScale;
            float ow = (startFinalWidth - sw) / 2;
            startBounds.left -= ow;
            startBounds.right += ow;
        } else {
            // 扩大宽度, 上下剪裁
            float startFinalHeight = fh * startScale;
            float oh = (startFinalHeight - sh) / 2;
            startBounds.top -= oh;
            startBounds.bottom += oh;
            float startFinalWidth = fw * startScale;
            float ow = (startFinalWidth - sw) / 2;
        }
    }

    /**
     * Mutable width/height pair; getHideRatio treats a zero in either field as unknown and
     * substitutes the screen size.
     */
    static class ImageSizeInfo implements Serializable {
        private int width;
        private int height;

        public ImageSizeInfo() {
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public String toString() {
            return "ImageSizeInfo{" +
                    "width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * Toggles a view's visibility across alternating runs of a nineoldandroids animation. With
     * close true (the default), the end of a run hides the view and clears close. The next run
     * makes it visible at start and sets close again at its end. Cancel and repeat do nothing.
     */
    class MyAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {

        View animView;
        boolean close = true;

        public MyAnimatorListener(View animView) {
            super();
            this.animView = animView;
        }

        public MyAnimatorListener(View animView, boolean close) {
            super();
            this.animView = animView;
            this.close = close;
        }


        @Override
        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
            if (close) {
                close = false;
                animView.setVisibility(View.INVISIBLE);
            } else {
                close = true;
            }
        }

        @Override
        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

        }

        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
            if (!close) {
                animView.setVisibility(View.VISIBLE);
            }
        }

    }
}
