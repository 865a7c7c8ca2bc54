/*
 * A full-screen pager for viewing images, opened from a thumbnail whose screen rectangle, image
 * URLs and starting index arrive as intent extras. onCreate reads the extras and builds one page
 * and one indicator dot per URL. It then waits for the first pre-draw so the pager has a size
 * before zooming it out of the thumbnail rectangle. Each page's image is loaded the first time
 * that page is shown, in two stages: a "media" size first, then the full image. Tapping or
 * pressing back finishes the activity with a zoom transition, and a long press offers to save the
 * shown bitmap.
 */
package com.lordara.lordara.ui.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.DrawableCrossFadeFactory;
import com.bumptech.glide.request.target.Target;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.view.photoview.PhotoView;
import com.lordara.libs.view.photoview.PhotoViewAttacher;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.adapter.ImagePagerAdapter;
import com.lordara.lordara.ui.base.BaseActivity;
import com.lordara.lordara.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看
 */
public class ImagePagerActivity extends BaseActivity implements PhotoViewAttacher.OnViewTapListener {

    /**
     * Duration in milliseconds shared by the enter and exit zoom, background fade and saturation
     * animations.
     */
    public static final long ANIM_DURATION = 200;

    /**
     * Index of the image that was tapped to open the viewer; hasAnim compares the selected page
     * against it.
     */
    private int position;
    private List<String> imageList;
    private ViewPager mViewPager;
    private List<View> pageViews;
    private ImageView[] pointViews;
    private ViewGroup group;
    private View bottomLayout;

    private int mLocationX;
    private int mLocationY;
    private int mWidth;
    private int mHeight;
    /**
     * Thumbnail rectangle; it starts in screen coordinates and is shifted into the pager's own
     * coordinates in the pre-draw callback before any animation reads it.
     */
    private int thumbnailTop = 0, thumbnailLeft = 0;
    private int thumbnailWidth = 0, thumbnailHeight = 0;
    /**
     * Whether runExitAnimation should zoom back to the thumbnail; onPageSelected sets it to true
     * only while the page that was opened is showing.
     */
    private boolean hasAnim = true;
    /**
     * One matrix reused by every setSaturation call, so each animation frame only allocates a new
     * filter.
     */
    private final ColorMatrix colorizerMatrix = new ColorMatrix();

    private AnimatorSet animator;
    private DecelerateInterpolator interpolator;

    /**
     * Listener for showPhotoAnimator's set: once it ends it puts the pivot back at the top-left
     * corner and drops the finished AnimatorSet.
     */
    private AnimatorListenerAdapter showAnimatorListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            mViewPager.setPivotX(0);
            mViewPager.setPivotY(0);
            animator = null;
        }
    };

    /**
     * Loading listener per page index; an entry means that page's load has already begun, so
     * initPagerImage never binds the same page twice.
     */
    SparseArray<MyImageLoadingListener> imageLoadingListenerMap = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        position = getIntent().getIntExtra("position", 0);
        imageList = getIntent().getStringArrayListExtra("imageList");

        // Thumbnail position and size; both width and height must be positive for the enter
        // animation to run, so 0 (the default when missing) opens the pager without a zoom.
        mLocationX = getIntent().getIntExtra("locationX", 0);
        mLocationY = getIntent().getIntExtra("locationY", 0);
        mWidth = getIntent().getIntExtra("width", 0);
        mHeight = getIntent().getIntExtra("height", 0);
        hasAnim = true;

        thumbnailTop = mLocationY;
        thumbnailLeft = mLocationX;
        thumbnailWidth = mWidth;
        thumbnailHeight = mHeight;

        setContentView(R.layout.activity_imagepager);

        initView();

        // The pager has no width, height or screen position until layout, so the animation is
        // deferred to the first pre-draw.
        if (mWidth > 0 && mHeight > 0) {
            final ViewTreeObserver observer = mViewPager.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing the listener first keeps the animation from restarting on every
                    // later frame.
                    mViewPager.getViewTreeObserver().removeOnPreDrawListener(this);

                    int[] screenLocation = new int[2];
                    mViewPager.getLocationOnScreen(screenLocation);
                    // Converts the thumbnail from screen coordinates into pager coordinates; e.g.
                    // a thumbnail at screen y=500 over a pager that starts at y=75 becomes
                    // thumbnailTop=425.
                    thumbnailLeft = thumbnailLeft - screenLocation[0];
                    thumbnailTop = thumbnailTop - screenLocation[1];

                    runEnterAnimation();
                    return true;
                }
            });
        }

    }

    /**
     * Creates, for each URL in imageList, an indicator dot and an inflated page layout at the same
     * index, so pointViews, pageViews and imageList stay parallel.
     */
    private void initView() {
        bottomLayout = findViewById(R.id.bottom_layout);
        group = (ViewGroup) findViewById(R.id.viewGroup);
        mViewPager = (ViewPager) findViewById(R.id.view_page);
        pointViews = new ImageView[imageList.size()];
        pageViews = new ArrayList<View>();
        LayoutInflater inflater = LayoutInflater.from(this);

        int small = AppUtils.getSmallMediaHeight();
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(small, small);
        ll.setMargins(small, 0, small, 0);
        for (int i = 0; i < pointViews.length; i++) {
            // 图片
            ImageView imageIcon = new ImageView(this);
            imageIcon.setLayoutParams(ll);
            pointViews[i] = imageIcon;

            if (i == position) {
                pointViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                pointViews[i].setBackgroundResource(R.drawable.page_indicator_default);
            }
            group.addView(pointViews[i]);
            RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.item_image_pager, null);
            pageViews.add(relativeLayout);
        }
        // The dot row is shown only for 2 to 8 images.
        if (pointViews.length <= 1 || pointViews.length > 8) {
            group.setVisibility(View.GONE);
        }
        ImagePagerAdapter feedImagePagerAdapter = new ImagePagerAdapter(this, pageViews, imageList);
        mViewPager.setAdapter(feedImagePagerAdapter);
        // The change listener is set before setCurrentItem, so a nonzero start position reaches
        // onPageSelected, which loads that page.
        mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
        mViewPager.setCurrentItem(position);

        // ViewPager does not report a selection when the current item does not change, so index 0
        // would never reach onPageSelected and is loaded here directly.
        if (position == 0) {
            initPagerImage(position);
        }
    }

    /**
     * Puts the pager over the thumbnail with a top-left pivot, then animates it back to full size,
     * e.g. a 270x480 thumbnail on a 1080x1920 pager starts at scale 0.25, 0.25.
     */
    private void runEnterAnimation() {

        ViewHelper.setPivotX(mViewPager, 0);
        ViewHelper.setPivotY(mViewPager, 0);
        ViewHelper.setScaleX(mViewPager, thumbnailWidth / (float) mViewPager.getWidth());
        ViewHelper.setScaleY(mViewPager, thumbnailHeight / (float) mViewPager.getHeight());
        ViewHelper.setTranslationX(mViewPager, thumbnailLeft);
        ViewHelper.setTranslationY(mViewPager, thumbnailTop);

        ViewPropertyAnimator.animate(mViewPager)
                .setDuration(ANIM_DURATION)
                .scaleX(1).scaleY(1)
                .translationX(0).translationY(0)
                .setInterpolator(new DecelerateInterpolator());

        // Fades the pager background from transparent to opaque while it grows.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mViewPager.getBackground(), "alpha", 0, 0xFF);
        bgAnim.setDuration(ANIM_DURATION);
        bgAnim.start();

        // Animates the "saturation" property of this activity, which reaches setSaturation by its
        // name, from grayscale to full color.
        ObjectAnimator colorizer = ObjectAnimator.ofFloat(this, "saturation", 0, 1);
        colorizer.setDuration(ANIM_DURATION);
        colorizer.start();
    }

    /**
     * Runs endAction right away when the visible page is not the one that was opened, because its
     * thumbnail rectangle does not match that page. Otherwise it runs the enter animation in
     * reverse and calls endAction when the zoom ends.
     */
    public void runExitAnimation(final Runnable endAction) {
        if (!hasAnim) {
            endAction.run();
        } else {
            ViewPropertyAnimator.animate(mViewPager)
                    .setDuration(ANIM_DURATION)
                    .setInterpolator(new AccelerateInterpolator())
                    .scaleX(thumbnailWidth / (float) mViewPager.getWidth())
                    .scaleY(thumbnailHeight / (float) mViewPager.getHeight())
                    .translationX(thumbnailLeft)
                    .translationY(thumbnailTop)
                    .setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                            endAction.run();
                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
                        }
                    });

            ObjectAnimator bgAnim = ObjectAnimator.ofInt(mViewPager.getBackground(), "alpha", 0);
            bgAnim.setDuration(ANIM_DURATION);
            bgAnim.start();

            ObjectAnimator colorizer = ObjectAnimator.ofFloat(this, "saturation", 1, 0);
            colorizer.setDuration(ANIM_DURATION);
            colorizer.start();
        }

    }

    /**
     * Setter used by the "saturation" ObjectAnimators: 0 renders the background gray and 1 leaves
     * its colors unchanged.
     */
    public void setSaturation(float saturation) {
        colorizerMatrix.setSaturation(saturation);
        ColorMatrixColorFilter colorizerFilter = new ColorMatrixColorFilter(colorizerMatrix);
        mViewPager.getBackground().setColorFilter(colorizerFilter);
    }

    /**
     * Animates the pager from startBounds to the full screen below the status bar over 400 ms.
     * calculateLocationRect first gives startBounds the screen's aspect ratio, so a single scale
     * factor fits both axes.
     */
    private void showPhotoAnimator(Rect startBounds) {

        final Rect finalBounds = new Rect(0, 0, AppUtils.getScreenWidth(), AppUtils.getScreenHeightOutStatus(this));

        float ratio = getShowRatio(startBounds, finalBounds);
        calculateLocationRect(startBounds, finalBounds, ratio);

        mViewPager.setPivotX(0f);
        mViewPager.setPivotY(0f);
        animator = new AnimatorSet();

        animator.play(android.animation.ObjectAnimator.ofFloat(mViewPager, View.X, startBounds.left, finalBounds.left))
                .with(android.animation.ObjectAnimator.ofFloat(mViewPager, View.Y, startBounds.top, finalBounds.top))
                .with(android.animation.ObjectAnimator.ofFloat(mViewPager, View.SCALE_X, ratio, 1f))
                .with(android.animation.ObjectAnimator.ofFloat(mViewPager, View.SCALE_Y, ratio, 1f));

        animator.setDuration(400);
        interpolator = new DecelerateInterpolator();
        animator.setInterpolator(interpolator);
        animator.addListener(showAnimatorListener);
        animator.start();
    }

    /**
     * 计算缩放级别
     */
    public static float getShowRatio(Rect startBounds, Rect finalBounds) {
        float ratio;
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            ratio = (float) startBounds.height() / finalBounds.height();
        } else {
            ratio = (float) startBounds.width() / finalBounds.width();
        }
        return ratio;
    }

    /**
     * 计算放大图位置
     */
    private void calculateLocationRect(Rect startBounds, Rect finalBounds, float ratio) {

        float deltaHeight;
        float deltaWidth;
        float startWidth;
        float startHeight;

        // Same aspect test as getShowRatio. Here heights already match, so only the width grows:
        // 100x400 with ratio 0.208 becomes 225 wide, and left and right each move out by 62.5.
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startWidth = (ratio * finalBounds.width());
            deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // Here widths already match, so top and bottom are pushed apart by half the height
            // difference.
            startHeight = (ratio * finalBounds.height());
            deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;

            startWidth = (ratio * finalBounds.width());
            deltaWidth = (startWidth - startBounds.width()) / 2;

        }
    }

    /**
     * Called when a page becomes selected: it sets up the page's tap and long-press handling, then
     * starts its image load only if no listener is stored for the index yet.
     */
    private void initPagerImage(int index) {
        View view = pageViews.get(index);
        final ImageView mImageView = (ImageView) view.findViewById(R.id.item_image);
        if (mImageView instanceof PhotoView) {
            PhotoView photoView = (PhotoView) mImageView;
            initImageClickListener(photoView);
        }

        String imageUrl = imageList.get(index);

        MyImageLoadingListener myImageLoadingListener = imageLoadingListenerMap.get(index);

        if (myImageLoadingListener == null) {
            myImageLoadingListener = new MyImageLoadingListener(imageUrl, view, index);
            // The "media" request goes first; MyImageLoadingListener then requests the full image
            // with the same listener.
            ImageCacheUtil.bindImage(this, mImageView, imageUrl, "media", myImageLoadingListener);
            imageLoadingListenerMap.put(index, myImageLoadingListener);
        }

    }

    /**
     * A tap on the image closes the viewer. A long press opens a list dialog from
     * R.array.image_items, and choice 0 saves the shown bitmap.
     */
    private void initImageClickListener(final PhotoView mImageView) {
        mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                doFinish();
            }
        });


        mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogImpl.getInstance().showItemDialog(ImagePagerActivity.this, null, getResources().getStringArray(R.array.image_items), new DialogCallBack() {
                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case 0:
                                // A bitmap can be taken only when Glide has set a
                                // GlideBitmapDrawable; any other drawable, such as a placeholder,
                                // counts as a save failure.
                                Bitmap bitmap = mImageView.getDrawable() instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) mImageView.getDrawable()).getBitmap() : null;
                                if (bitmap != null) {
                                    File file = AppUtils.saveImageToImageDir(ImagePagerActivity.this, bitmap);
                                    AppUtils.showMsgCenter(ImagePagerActivity.this, "图片已保存到 " + file.getAbsolutePath(), 3000);
                                } else {
                                    AppUtils.showMsgCenter(ImagePagerActivity.this, "图片保存失败", 3000);
                                }
                                break;
                        }
                    }
                });
                // Returning false leaves the long press unconsumed after the dialog is shown.
                return false;
            }
        });
    }


    class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Marks only the selected dot as focused, loads that page if it is not loaded yet, and
         * tells the exit animation whether this is the page that was opened.
         */
        @Override
        public void onPageSelected(int index) {
            for (int i = 0; i < pointViews.length; i++) {
                pointViews[index].setBackgroundResource(R.drawable.page_indicator_focused);
                if (index != i) {
                    pointViews[i].setBackgroundResource(R.drawable.page_indicator_default);
                }
            }

            initPagerImage(index);
            hasAnim = (position == index);
        }

    }

    /**
     * Drives the two-stage load for one page. real is false during the "media" request and true
     * once the full image is requested, whether the first stage succeeded or failed.
     */
    class MyImageLoadingListener implements RequestListener {
        String imageUrl;
        ImageView mImageView;
        ProgressBar progressBar;
        int position;
        boolean real = false;

        public MyImageLoadingListener(String imageUrl, View view, int position) {
            this.imageUrl = imageUrl;
            this.position = position;
            mImageView = (ImageView) view.findViewById(R.id.item_image);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        }

        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            if (e != null)
                e.printStackTrace();

            // 采用更大图片开关
            if (!real) {
                real = true;
                ImageCacheUtil.bindImage(ImagePagerActivity.this, mImageView, imageUrl, null, true, this);
            } else {
                AppUtils.showMsgCenter(ImagePagerActivity.this, "加载图片出错");
                progressBar.setVisibility(View.GONE);
            }
            return true;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {

            if (real) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                target.onResourceReady(resource, null);
            } else {
                target.onResourceReady(resource, new DrawableCrossFadeFactory<>().build(isFromMemoryCache, isFirstResource));
                real = true;
                ImageCacheUtil.bindImage(ImagePagerActivity.this, mImageView, imageUrl, null, true, this);
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        doFinish();
    }

    @Override
    public void onViewTap(View view, float x, float y) {

    }

    /**
     * Closes the viewer, replacing the default exit with the zoom_in_enter and zoom_out_exit
     * animations.
     */
    public void doFinish() {
        this.finish();
        overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
    }
}
