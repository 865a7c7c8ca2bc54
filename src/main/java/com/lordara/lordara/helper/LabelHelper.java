/*
 * Places tag labels over a picture shown in a RelativeLayout and keeps each label's position as a
 * fraction of the picture size. One of the two sizing methods must run first. It scales the
 * picture by screen density into a maximum box and records picWidth, picHeight and the horizontal
 * offset that every later placement uses. initLabels and addLabel then turn fractions into margins
 * for a left- or right-anchored label view, chosen by which half of the picture the point falls
 * in. In edit mode labels can be dragged, which rewrites their fractions, and deleted through a
 * confirmation dialog; otherwise tapping a label opens a tag grid.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.lordara.R;
import com.lordara.lordara.model.LabelInfo;
import com.lordara.lordara.model.PicSizeInfo;
import com.lordara.lordara.ui.feed.FeedTagGridActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.LabelViewPager;
import com.lordara.lordara.view.label.LabelView;
import com.lordara.lordara.view.label.LabelViewLeft;
import com.lordara.lordara.view.label.LabelViewRight;

import java.util.List;

/**
 * marker帮助类
 */
public class LabelHelper {
    private Activity mActivity;
    /**
     * Selects edit behaviour (drag and delete) over view behaviour in setLabelViewTouch. It is
     * read when listeners are attached, so set it before labels are created.
     */
    private boolean isAddLabel ;
    private RelativeLayout itemLayout;
    private ImageView imageView;

    //label高度
    private int labelHeight;

    //label中图标的宽度
    private int labelIconWidth;
    /**
     * Scaled picture size in pixels, written by the sizing methods. Every conversion between a
     * fraction and a pixel position multiplies or divides by these, so they must be set before
     * labels are placed.
     */
    private int picWidth;
    private int picHeight;

    /**
     * Horizontal gap between the container's left edge and the picture, added to label margins so
     * positions measured on the picture land correctly in the wider container.
     */
    private int widthOffect;
    private int heightOffect;

    /**
     * Same list object the caller passes in or gets back; showDelDialog removes deleted entries
     * from it directly.
     */
    private List<LabelInfo> labels;

    //是否允许图片超过.label也只出现在图片上
    private boolean overPic = true;

	//是否显示label
	private boolean tagVisible;

    /**
     * Leaves the activity, views and label dimensions unset.
     */
    public LabelHelper() {

    }

    /**
     * Views must be supplied through setViews before any method that touches itemLayout.
     */
    public LabelHelper(Activity mActivity) {
        this.mActivity = mActivity;
        labelHeight = (int) (mActivity.getResources().getDimension(R.dimen.label_height));
        labelIconWidth = (int) (mActivity.getResources().getDimension(R.dimen.label_icon_width));
    }

    public LabelHelper(Activity mActivity,RelativeLayout itemLayout,ImageView imageView) {
        this.mActivity = mActivity;
        this.itemLayout = itemLayout;
        this.imageView = imageView;
        labelHeight = (int) (mActivity.getResources().getDimension(R.dimen.label_height));
        labelIconWidth = (int) (mActivity.getResources().getDimension(R.dimen.label_icon_width));
    }

    public void setIsAddLabel(boolean isAddLabel) {
        this.isAddLabel = isAddLabel;
    }

    public List<LabelInfo> getPia() {
        return labels;
    }

    public void setPia(List<LabelInfo> pia) {
        this.labels = pia;
    }

    public void setViews(RelativeLayout itemLayout,ImageView imageView) {
        this.itemLayout = itemLayout;
        this.imageView = imageView;
    }

    public PicSizeInfo initWidthAndHeight(int pw, int ph,int maxWidth,int maxHeight) {
        float density = AppUtils.getDensity();
        pw = (int)(pw * density);
        ph = (int)(ph * density);
        // Taller than allowed: the aspect ratios decide which bound limits the fit. Example with
        // density 2, a 300x600 image and a 1080x960 box: scaled to 600x1200, ratio 2.0 exceeds
        // 0.89, so height becomes 960 and width 960*600/1200 = 480.
        if (ph > maxHeight) {
            float imageRatio = (float) ph / (float) pw;
            float maxRatio = (float) maxHeight / (float)maxWidth;
            if (imageRatio > maxRatio) {
                picHeight = maxHeight;
                picWidth = (picHeight * pw) / ph;
            } else {
                picWidth = maxWidth;
                picHeight = (picWidth * ph) / pw;
            }

        } else if (pw > maxWidth) {
            // Only too wide, so fit to the width keeping the aspect ratio. Images within both
            // bounds keep their density-scaled size and are never enlarged.
            picWidth = maxWidth;
            picHeight = (picWidth * ph) / pw;
        } else {
            picWidth = pw;
            picHeight = ph;
        }
        PicSizeInfo picInfo = new PicSizeInfo();
        picInfo.width = picWidth;
        picInfo.height = picHeight;
        if (itemLayout != null) {
            RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            rll.width = picInfo.width;
            rll.height = picInfo.height;

            // With the example above widthOffect is (1080-480)/2 = 300. The container spans the
            // full width, so label margins line up with a picture centered within it.
            if (overPic) {
                widthOffect = (maxWidth - picInfo.width) / 2;
                RelativeLayout.LayoutParams rll1 = (RelativeLayout.LayoutParams) itemLayout.getLayoutParams();
                rll1.width = maxWidth;
                rll1.height = picInfo.height + heightOffect * 2;
            } else {
                // Otherwise the container takes the image view's own params object, sized to the
                // picture.
                itemLayout.setLayoutParams(rll);
            }

        }
        return picInfo;
    }

    /**
     * Unlike initWidthAndHeight, always scales so one side meets its bound, enlarging small images
     * too. For example, a 100x100 image in a 1080x960 box becomes 960x960, since its ratio 1.0
     * exceeds 0.89.
     */
    public PicSizeInfo initMaxWidthAndHeight(int pw, int ph,int maxWidth,int maxHeight) {
        float density = AppUtils.getDensity();
        pw = (int)(pw * density);
        ph = (int)(ph * density);
        float imageRatio = (float) ph / (float) pw;
        float maxRatio = (float) maxHeight / (float)maxWidth;
        if (imageRatio > maxRatio) {
            picHeight = maxHeight;
            picWidth = (int) ((float) pw * picHeight / ph);
        } else {
            picWidth = maxWidth;
            picHeight = (int) ((float) ph * picWidth / pw);
        }
        PicSizeInfo picInfo = new PicSizeInfo();
        picInfo.width = picWidth;
        picInfo.height = picHeight;
        if (itemLayout != null) {
            RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The image view fills the whole box here, while picInfo holds the fitted picture size
            // used for labels.
            rll.width = maxWidth;
            rll.height = maxHeight;

            if (overPic) {
                widthOffect = (maxWidth - picInfo.width) / 2;
                RelativeLayout.LayoutParams rll1 = (RelativeLayout.LayoutParams) itemLayout.getLayoutParams();
                rll1.width = maxWidth;
                rll1.height = picInfo.height + heightOffect * 2;
            } else {
                itemLayout.setLayoutParams(rll);
            }

        }
        return picInfo;
    }

    public int getTagHeight() {
        return labelHeight;
    }

    public void setTagHeight(int tagHeight) {
        this.labelHeight = tagHeight;
    }

    public int getTagIconWidth() {
        return labelIconWidth;
    }

    public void setTagIconWidth(int tagIconWidth) {
        this.labelIconWidth = tagIconWidth;
    }

	public boolean isTagVisible() {
		return tagVisible;
	}

	public void setTagVisible(boolean tagVisible) {
		this.tagVisible = tagVisible;
	}

	
	/**
	 * Flips the flag and always returns true; no views change until initLabels runs again.
	 */
	public boolean changeLabelVisible(){
		  tagVisible=!tagVisible;
		  return true;
	  }
	
	/**
	 * Returns true only when the requested state differs from the current one.
	 */
	public boolean changeLabelVisible(boolean tagVisible){
		boolean result=false;
		if( this.tagVisible!=tagVisible){
			this.tagVisible=tagVisible;
			result=true;
		}
		  return result;
	  }

    public void initLabels(List<LabelInfo> labels) {
        // Clears the container before the early return, so calling it while tags are hidden or
        // with an empty list removes any shown labels.
        itemLayout.removeAllViews();
        if (!tagVisible || labels == null || labels.size() == 0) return;
        this.labels = labels;
        itemLayout.setAnimation(AnimationUtils.loadAnimation(mActivity,
                android.R.anim.fade_in));
        itemLayout.setVisibility(View.VISIBLE);
        LabelInfo labelInfo;
        for (int i = 0; i < labels.size(); i++) {
            labelInfo = labels.get(i);
            // Fractions back to pixels: with picWidth 480 and wp 0.25, realX is 120, which lies in
            // the left half and yields a LabelViewLeft.
            int realX = (int) (picWidth * labelInfo.wp);
            int realY = (int) (picHeight * labelInfo.hp);
            LabelView labelView = initPosition(realX, realY, labelInfo);
            setLabelViewTouch(labelView);
        }
    }

    /**
     * Turns a touch point in picture coordinates into stored fractions and a placed view. It
     * neither adds the info to the list nor attaches listeners; callers do that.
     */
    public LabelView addLabel(float x, float y, LabelInfo labelInfo) {
        int realX = (int) x;
        int realY = (int) y;

        // Keeps the point at least half a label height from the top so the top margin computed in
        // initPosition is not negative.
        int minY = labelHeight / 2;
        if (realY < minY) realY = minY;
        labelInfo.wp = (float) realX / (float) picWidth;
        labelInfo.hp = (float) realY / (float) picHeight;
        LabelView labelView = initPosition(realX, realY, labelInfo);
        return labelView;
    }

    /**
     * Places a marker icon centered on the point, clamped so the whole icon stays inside the
     * picture. For example, with a 40 px icon, x = 10 becomes 20 and the left margin is
     * widthOffect + 0.
     */
    public View addPoint(float x, float y) {
        int min = labelIconWidth / 2;
        int maxX = picWidth - min;
        int maxY = picHeight - min;
        if (x < min) x = min;
        if (x > maxX) x = maxX;
        if (y < min) y = min;
        if (y > maxY) y = maxY;
        LabelInfo labelInfo = new LabelInfo();
        // Here wp and hp hold clamped pixel coordinates, not fractions; the info travels as the
        // view's tag.
        labelInfo.wp = x;
        labelInfo.hp = y;
        ImageView view = new ImageView(mActivity);
        view.setImageResource(R.drawable.label_point_ic);
        RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(labelIconWidth, labelIconWidth);
        int leftMargin = (int) (x - min);
        int topMargin = (int) y - min;
        rll.leftMargin = widthOffect + leftMargin;
        rll.topMargin = heightOffect + topMargin;
        itemLayout.addView(view, rll);
        view.setTag(labelInfo);
        return view;
    }


    public void setLabelViewTouch(final LabelView labelView) {
        // View mode: a tap opens the tag grid only for labels with a positive lbi, titled with lbt
        // or, if that is null, lbs.
        if (!isAddLabel) {
            labelView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LabelInfo labelInfo = labelView.getData();
                    if (labelInfo.lbi > 0) {
                        Intent intent = new Intent(mActivity, FeedTagGridActivity.class);
                        intent.putExtra("lbi", labelInfo.lbi);
                        intent.putExtra("title", labelInfo.lbt != null ? labelInfo.lbt : labelInfo.lbs);
                        mActivity.startActivity(intent);
                    }
                }
            });
        } else {
            labelView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDelDialog(labelView);
                }
            });
            // Because onTouch always returns true, the view's own click handling does not receive
            // these events, so taps are detected in ACTION_UP instead.
            labelView.setOnTouchListener(new View.OnTouchListener() {
                int startx = 0, starty = 0;
                float firstX = 0, firstY = 0;

                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        //捕获手指触摸按下动作
                        case MotionEvent.ACTION_DOWN:
                            // Shared static flag raised for the length of the drag and cleared on
                            // UP and CANCEL.
                            LabelViewPager.move = true;
                            startx = (int) event.getRawX();
                            starty = (int) event.getRawY();
                            firstX = event.getX();
                            firstY = event.getY();
                            break;
                        //滑动时的事件处理
                        case MotionEvent.ACTION_MOVE:
                            // Raw screen coordinates are used because getX/getY are relative to
                            // the view, which itself moves. Resetting the start after each step
                            // makes dx and dy incremental.
                            int x = (int) event.getRawX();
                            int y = (int) event.getRawY();
                            int dx = x - startx;
                            int dy = y - starty;
                            setPosition((LabelView) v, dx, dy);
                            startx = (int) event.getRawX();
                            starty = (int) event.getRawY();
                            break;
                        //捕获手指触摸离开动作
                        case MotionEvent.ACTION_UP:
                            LabelViewPager.move = false;
                            // Only a release at exactly the press position, in view coordinates,
                            // counts as a tap and asks to delete.
                            if ((event.getX() - firstX) == 0 && (event.getY() - firstY) == 0) {
                                showDelDialog(labelView);
                                break;
                            }
                            // A left-anchored label dragged past the middle is rebuilt by
                            // addLabel, which picks the anchor side by half width, and then gets
                            // its listeners again. The same info object stays in the list.
                            if (v instanceof LabelViewLeft) {
                                LabelViewLeft aniViewLeftTop = (LabelViewLeft) v;
                                LabelInfo labelInfo = aniViewLeftTop.getData();
                                if (labelInfo.wp > 0.5f) {
                                    itemLayout.removeView(aniViewLeftTop);
                                    LabelView lv = addLabel(labelInfo.wp * picWidth, labelInfo.hp * picHeight, labelInfo);
                                    lv.setVisible();
                                    setLabelViewTouch(lv);

                                }
                            } else if (v instanceof LabelViewRight) {
                                LabelViewRight aniViewRightTop = (LabelViewRight) v;
                                LabelInfo labelInfo = aniViewRightTop.getData();
                                // Mirror case: a right-anchored label dragged into the left half
                                // is rebuilt as a left one.
                                if (labelInfo.wp < 0.5f) {
                                    itemLayout.removeView(aniViewRightTop);
                                    LabelView lv = addLabel(labelInfo.wp * picWidth, labelInfo.hp * picHeight, labelInfo);
                                    lv.setVisible();
                                    setLabelViewTouch(lv);

                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            LabelViewPager.move = false;

                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * 设置触摸位置
     */
    public void setPosition(LabelView v, int dx, int dy) {
        // Margin bounds for the dragged view. With labelHeight 60, icon 40, widthOffect 300 and
        // picWidth 480, startX is 290 and endX is 730. For a right label the same bounds apply to
        // the right margin.
        int startX = widthOffect - (labelHeight - labelIconWidth) / 2;
        int startY = 0;
        int endX = picWidth + widthOffect - labelHeight + (labelHeight - labelIconWidth) / 2;
        int endY = picHeight + heightOffect - labelHeight;

        RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) v.getLayoutParams();
        int leftMargin = 0;
        int rightMargin = 0;
        int topMargin = 0;
        int bottomMargin = 0;
        if (v instanceof LabelViewLeft) {
            leftMargin = rll.leftMargin + dx;
            topMargin = rll.topMargin + dy;
            if (leftMargin < startX) {
                leftMargin = startX;
            } else if (leftMargin > endX) {
                leftMargin = endX;
            }
            if (topMargin < startY) {
                topMargin = startY;
            } else if (topMargin > endY) {
                topMargin = endY;
            }
        } else if (v instanceof LabelViewRight) {
            // Right labels are anchored to the parent's right edge, so moving right (positive dx)
            // shrinks the right margin.
            rightMargin = rll.rightMargin - dx;
            topMargin = rll.topMargin + dy;
            if (rightMargin < startX) {
                rightMargin = startX;
            } else if (rightMargin > endX) {
                rightMargin = endX;
            }
            if (topMargin < startY) {
                topMargin = startY;
            } else if (topMargin > endY) {
                topMargin = endY;
            }
        }
        // Separately from the margins, the stored fractions move by the same delta. They are
        // clamped so the point stays half an icon width from the sides and half a label height
        // from top and bottom.
        LabelInfo labelInfo = v.getData();
        int minX = labelIconWidth / 2;
        int maxX = picWidth - labelIconWidth / 2;

        int minY = labelHeight / 2;
        int maxY = picHeight - labelHeight / 2;
        int realX = (int) (labelInfo.wp * picWidth + dx);
        int realY = (int) (labelInfo.hp * picHeight + dy);
        if (realX < minX) realX = minX;
        if (realX > maxX) realX = maxX;
        if (realY < minY) realY = minY;
        if (realY > maxY) realY = maxY;
        labelInfo.wp = (float) realX / (float) picWidth;
        labelInfo.hp = (float) realY / (float) picHeight;
        // The unused side's margin is reset to zero, and the bottom margin is always zero.
        rll.leftMargin = leftMargin;
        rll.topMargin = topMargin;
        rll.rightMargin = rightMargin;
        rll.bottomMargin = bottomMargin;
        v.setLayoutParams(rll);
    }


    /**
     * Converts a point on the picture into a label view. Left of the midline it becomes a
     * left-aligned label offset by widthOffect from the left; otherwise it aligns to the parent's
     * right and is measured from the right edge.
     */
    private LabelView initPosition(int realX, int realY, LabelInfo labelInfo) {
        int minY = labelHeight / 2;
        // startX lets the margin go negative by half the difference between label height and icon
        // width. With label 60 and icon 40, the margin may range from -10 to picWidth - 50.
        int startX = -(labelHeight - labelIconWidth) / 2;
        int startY = 0;
        int endX = picWidth - labelHeight + (labelHeight - labelIconWidth) / 2;
        int endY = picHeight + heightOffect - labelHeight;
        LabelView labelView;
        int leftMargin = 0;
        int rightMargin = 0;
        int topMargin;
        int bottomMargin = 0;
        RelativeLayout.LayoutParams rll = null;
        if (realX < picWidth / 2) {
            // Shifts left by half the label height; for example, realX 120 with label height 60
            // gives 90, then 390 after a widthOffect of 300.
            leftMargin = realX - minY;
            if (leftMargin < startX) {
                leftMargin = startX;
            } else if (leftMargin > endX) {
                leftMargin = endX;
            }
            leftMargin += widthOffect;
            rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight);
            labelView = new LabelViewLeft(mActivity);

            topMargin = realY - minY;
            if (topMargin < startY) {
                topMargin = startY;
            } else if (topMargin > endY) {
                topMargin = endY;
            }
            topMargin += heightOffect;
            rll.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        } else {
            // Distance from the point to the picture's right edge, less half a label height; realX
            // 360 on a 480 picture gives 90.
            rightMargin = picWidth - realX - minY;
            if (rightMargin < startX) {
                rightMargin = startX;
            } else if (rightMargin > endX) {
                rightMargin = endX;
            }
            rightMargin += widthOffect;
            rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight);
            rll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            labelView = new LabelViewRight(mActivity);

            topMargin = realY - minY;
            if (topMargin < startY) {
                topMargin = startY;
            } else if (topMargin > endY) {
                topMargin = endY;
            }
            topMargin += heightOffect;
            rll.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        }
        labelView.setData(labelInfo);
        // Labels whose lbt is null are added without calling setVisible.
        if (labelInfo.lbt != null) {
            labelView.setVisible();
        }
        itemLayout.addView(labelView, rll);
        return labelView;
    }


    /**
     * 删除marker提示
     */
    private void showDelDialog(final LabelView delView) {
        // Only the positive button acts. The info is removed from labels, which must already be
        // set through initLabels or setPia, and the view is removed from the container.
        DialogImpl.getInstance().showDialog(mActivity, null, "确定删除该标签？",
                new DialogCallBack() {

                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case DialogInterface.BUTTON_POSITIVE:
                                LabelInfo labelInfo = delView.getData();
                                labels.remove(labelInfo);
                                itemLayout.removeView(delView);
                                break;
                        }
                    }
                });
    }

}
