/*
 * Draws a tag made of a text bubble and three icons that animate in an endless chain while shown.
 * show() sets isShow and starts the white animation on viewPointer. When that animation ends, the
 * first black animation starts on blackIcon1 after 10 ms and the second on blackIcon2 after 400
 * ms, and the end of the second black animation restarts the white one. The base class inflates
 * nothing, so subclasses must assign textview, blackIcon1, blackIcon2 and viewPointer, and
 * setData() must run before setImage() or setVisible() read labelInfo.
 */
package com.lordara.lordara.view.label;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.model.LabelInfo;

public class LabelView extends RelativeLayout implements View.OnClickListener {

    /**
     * Set by show() and cleared by clearAnim(); the animation end callbacks schedule the next step
     * only while it is true.
     */
    public boolean isShow = false;
    protected TextView textview;
    public ImageView blackIcon1;
    public ImageView blackIcon2;
    public ImageView viewPointer;
    private LabelInfo labelInfo;
    private TagViewListener listener;
    /**
     * Created during construction, so the delayed steps run on that thread's looper.
     */
    private Handler handler = new Handler();

    public LabelView(Context context) {
        this(context, null);
    }

    public LabelView(Context context, AttributeSet attrs) {
        // Each animation is loaded once per view and reused on every pass of the loop, so each
        // start method replaces the listener on the same Animation object.
        super(context, attrs);
        blackAnimation1 = AnimationUtils.loadAnimation(context, R.anim.black_anim);
        blackAnimation2 = AnimationUtils.loadAnimation(context, R.anim.black_anim);
        whiteAnimation = AnimationUtils.loadAnimation(context, R.anim.white_anim);
    }

    /**
     * Stores type in labelInfo.lty and picks the pointer drawable: 1 and 2 each have their own,
     * and any other value falls back to the third. Needs labelInfo and viewPointer to be set
     * first.
     */
    public void setImage(int type) {
        labelInfo.lty = type;
        if (1 == type) {
            viewPointer.setImageResource(R.drawable.label_equip_ic);
        } else if (2 == type) {
            viewPointer.setImageResource(R.drawable.label_location_ic);
        } else {
            viewPointer.setImageResource(R.drawable.label_other_ic);
        }
    }

    public final void clearAnim() {
        blackIcon1.clearAnimation();
        blackIcon2.clearAnimation();
        viewPointer.clearAnimation();
        // Clearing isShow stops the chain, because end callbacks that fire after this schedule
        // nothing; show() can start it again.
        isShow = false;
    }

    public Animation blackAnimation1;

    public final void startBlackAnimation1(final ImageView imageView) {
        blackAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isShow) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blackAnimation1.reset();
                        }
                    }, 10);
                }
            }
        });
        // Dropping any running animation first lets the same Animation start again from its
        // beginning.
        imageView.clearAnimation();
        imageView.startAnimation(blackAnimation1);
    }

    public Animation blackAnimation2;

    public final void startBlackAnimation2(final ImageView imageView) {
        blackAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isShow) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imageView.clearAnimation();// 取消动画效果
                            blackAnimation2.reset();// 恢复动画初始状态
                            // Closes the loop: white, then both black icons, then white again.
                            startWhiteAnimation(viewPointer);
                        }
                    }, 10);
                }
            }
        });
        imageView.clearAnimation();
        imageView.startAnimation(blackAnimation2);
    }

    public Animation whiteAnimation;

    public final void startWhiteAnimation(final ImageView imageView) {
        whiteAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isShow) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imageView.clearAnimation();// 取消动画效果
                            whiteAnimation.reset();// 恢复动画初始状态
                            // Both black animations start from here, staggered: blackIcon1 after
                            // 10 ms and blackIcon2 after 400 ms, so the two icons animate out of
                            // step.
                            startBlackAnimation1(blackIcon1);
                        }
                    }, 10);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startBlackAnimation2(blackIcon2);
                        }
                    }, 400);
                }
            }
        });
        imageView.clearAnimation();
        imageView.startAnimation(whiteAnimation);
    }

    /**
     * Shows lbs, or lbt when lbs is null, in the text bubble, then restarts the loop: clearAnim()
     * resets isShow, so show() starts the chain again even if it was already running.
     */
    public final void setVisible() {
        if (textview != null && labelInfo != null) {
            String str = labelInfo.lbs != null ? labelInfo.lbs : labelInfo.lbt;
            textview.setText(str);
            textview.setVisibility(View.VISIBLE);
        }
        clearAnim();
        show();
    }

    public void show() {
        // The isShow guard stops repeated calls from starting a second chain on the same views.
        if (!isShow) {
            isShow = true;
            startWhiteAnimation(viewPointer);
        }
    }

    public void setData(LabelInfo info) {
        labelInfo = info;
        setImage(labelInfo.lty);
    }

    public LabelInfo getData() {
        return labelInfo;
    }

    public void setTagViewListener(TagViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onTagViewClicked(this, labelInfo);
        }
    }

    public interface TagViewListener {
        void onTagViewClicked(View view, LabelInfo tag);
    }
}
