/*
 * Lets the user place labels on each picture of a feed before finishing it. onCreate registers for
 * bus events and builds one pager page per picture, each with a LabelHelper stored as its page
 * layout's tag. Lifting a finger on an image drops a pending point through that helper and opens
 * PopupWindows to pick a label type. Picking a type keeps the point and opens the label search
 * screen, whose AddLabel bus event turns the point into a finished label and appends its info to
 * the picture's list; any other dismissal removes the point. The finish button posts the edited
 * feed and a finish event on the bus.
 */
package com.lordara.lordara.ui.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.helper.LabelHelper;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.LabelInfo;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.PicSizeInfo;
import com.lordara.lordara.ui.adapter.FeedImagePagerAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.label.LabelView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * feed添加标签页面
 */
public class FeedAddLabelActivity extends BaseBackTextActivity {
    private ViewPager mViewPager;
    /**
     * Point view from the last touch that is waiting for a label type; its tag holds the LabelInfo
     * that onEventMainThread fills in, and it is null when nothing is pending.
     */
    private View newLabelView;
    /**
     * Page layout of the image touched last; its tag is that page's LabelHelper, used later to
     * turn the pending point into a label.
     */
    private RelativeLayout touchItemLayout;
    private Feed feed;
    /**
     * One inflated page per picture, in the same order as feed.psa, handed to the pager adapter.
     */
    private ArrayList<View> pageViews;
    private ViewGroup group;
    private ImageView imageViews[];
    /**
     * Index of the shown page, starting at 0; it is stamped onto each new label as the picture it
     * belongs to.
     */
    private int currentPosition;
    private int maxWidth,maxHeight;
    /**多少张图片*/
    private int picSize;
    /**
     * Set true whenever a popup opens and false once a label type is picked, so the dismiss
     * listener knows whether to remove the pending point.
     */
    private boolean shouldRemove;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered before the UI is built so AddLabel events from the search screen reach
        // onEventMainThread; onDestroy unregisters.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_feedaddlabel);
		feed = getIntent().getParcelableExtra("feed");
		// Page width leaves a media-height margin on each side, e.g. a 1080 screen with media
		// height 40 gives 1000.
		maxWidth = AppUtils.getScreenWidth() - AppUtils.getMediaHeight() * 2;
		maxHeight = AppUtils.getPicMaxHeight(this);
		initView();
	}
	/**初始化数据*/
    @SuppressLint("InflateParams")
	public void initView(){
		initBackView();
		// With an empty picture list no page or dot is made.
		picSize = feed.psa.size();
        LayoutInflater inflater = LayoutInflater.from(this);
        rightButton.setText("完成");
        titleText.setText("标记标签");
        group= (ViewGroup)findViewById(R.id.viewGroup);
        mViewPager = (ViewPager) findViewById(R.id.view_page);
        pageViews = new ArrayList<>();
		imageViews = new ImageView[picSize];

        int smallHeight = AppUtils.getSmallMediaHeight();
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(smallHeight, smallHeight);
        ll.setMargins(smallHeight, 0, smallHeight, 0);
        for (int i = 0; i < picSize; i++) {
            final PicLabel picLabel = feed.psa.get(i);
            ImageView imageIcon=new ImageView(this);
            imageIcon.setLayoutParams(ll);
            imageViews[i] = imageIcon;
            // Only the dot at currentPosition, 0 on the first build, starts focused.
            if(i==currentPosition){
                imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
            }else{
                imageViews[i].setBackgroundResource(R.drawable.page_indicator_default);
            }
            group.addView(imageViews[i]);

            RelativeLayout relativeLayout=(RelativeLayout)inflater.inflate(R.layout.item_addlabel,null);
            {
            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(maxWidth,maxHeight);
            	relativeLayout.setLayoutParams(params);
            }
            pageViews.add(relativeLayout);
            final RelativeLayout itemLayout=(RelativeLayout)relativeLayout.findViewById(R.id.item_layout);
            final ImageView imageView=(ImageView)relativeLayout.findViewById(R.id.item_image);
			// Each page gets its own helper, seeded with the picture's existing labels and put
			// into add mode; the tag on itemLayout lets onEventMainThread find it again through
			// touchItemLayout.
			final LabelHelper labelHelper = new LabelHelper(this,itemLayout,imageView);
			labelHelper.setPia(picLabel.pia);
			labelHelper.setIsAddLabel(true);
			// Size info from the picture's pw and ph fitted into the page bounds; when it is null,
			// touches on this image are ignored.
			final PicSizeInfo picInfo = labelHelper.initWidthAndHeight(picLabel.pw, picLabel.ph, maxWidth, maxHeight);
			itemLayout.setTag(labelHelper);
            imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the finger lift counts, so a drag across the image makes one point at
					// the release position; returning true keeps the later events of the gesture
					// coming here.
					if (event.getAction() == MotionEvent.ACTION_UP && picInfo != null) {
						touchItemLayout = itemLayout;
						addLabel(labelHelper,event.getX(),event.getY(),itemLayout);
					}
					return true;
				}
			});

        }
		FeedImagePagerAdapter feedImagePagerAdapter = new FeedImagePagerAdapter(FeedAddLabelActivity.this, pageViews, feed.psa);
		feedImagePagerAdapter.setMaxWidthAndHeight(maxWidth, maxHeight);
        mViewPager.setAdapter(feedImagePagerAdapter);
        mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
        mViewPager.setCurrentItem(currentPosition);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before posting, the feed gets status -1 and the current time as fct; listeners
				// receive this same feed object.
				feed.status = -1;
				feed.fct = System.currentTimeMillis();
				EventBus.getDefault().post(new AppBusEvent.FeedFragmentEvent(1, feed));
				EventBus.getDefault().post(AppBusEvent.Finish.instance());
				FeedAddLabelActivity.this.finish();
			}
		});
    }
	/**
	 * Drops a pending point at the touch position and opens the type popup over the pager.
	 */
	private void addLabel(LabelHelper labelHelper,float x,float y,RelativeLayout itemLayout){
		newLabelView = labelHelper.addPoint(x, y);
		new PopupWindows(this, mViewPager);
	}

    /**
     * Runs on the main thread when the search screen reports a chosen label. Any pending point is
     * first taken off the touched page. With non-empty text, its LabelInfo gets the page index and
     * the event's text, id and type, is drawn as a touch-enabled LabelView at its own wp and hp,
     * and is appended to that picture's pia list, created if absent. Empty text just drops the
     * point.
     */
    public void onEventMainThread(AppBusEvent.AddLabel event) {
	    if (touchItemLayout != null && newLabelView != null) { 
            touchItemLayout.removeView(newLabelView);
    	}
		if (!TextUtils.isEmpty(event.lbt) && newLabelView != null) { 
			LabelInfo labelInfo = (LabelInfo) newLabelView.getTag();
			if (touchItemLayout != null) {
				LabelHelper labelHelper = (LabelHelper) touchItemLayout.getTag();
				
				labelInfo.position = currentPosition;
    			labelInfo.lbt = event.lbt;
    			labelInfo.lbi = event.lbi;
    			labelInfo.lty = event.lty;
    			LabelView labelView = labelHelper.addLabel(labelInfo.wp, labelInfo.hp, labelInfo);
    			labelView.setVisible();
    			labelHelper.setLabelViewTouch(labelView);
    		}
			if (feed.psa.get(labelInfo.position).pia == null) {
				feed.psa.get(labelInfo.position).pia = new ArrayList<LabelInfo>();
			}
    	   	feed.psa.get(labelInfo.position).pia.add(labelInfo);
		}
		// Cleared in every case so a later dismiss or event cannot act on this point again.
		newLabelView = null;
    }
    /**图片页面改变事件*/
    class ImagePageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageSelected(int postion) {
            // Keeps currentPosition in step with the pager so new labels record their page, and
            // moves the focused dot; e.g. selecting page 2 of 3 focuses dot 2 and resets dots 0
            // and 1.
            currentPosition=postion;
            for (int i = 0; i <imageViews.length; i++) {
                imageViews[postion].setBackgroundResource(R.drawable.page_indicator_focused);
                if (postion != i) {
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator_default);
                }
            }
        }
    }
    
    /**
     * 选择标签类型
     */
	public class PopupWindows extends PopupWindow {
		private ViewGroup parent;
		private View clickLabelView;
		Button locationButton,equipButton,otherButton;
		/**
		 * Shows a full-screen focusable popup centred on the pager's root and animates the three
		 * type buttons in, staggered by 10, 60 and 110 ms. Creating it resets shouldRemove to
		 * true, so unless a type button is picked, dismissal removes the pending point.
		 */
		public PopupWindows(Context mContext, View parent) {
			super(mContext);
			shouldRemove = true;
			View view = View.inflate(mContext, R.layout.popupwindows_labels, null);
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// A background drawable is set so the back key and outside touches can dismiss the
			// popup on older platform versions.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent.getRootView(), Gravity.CENTER, 0, 0);
			update();
			locationButton = (Button) view.findViewById(R.id.location_button);
			equipButton = (Button) view.findViewById(R.id.equip_button);
			otherButton = (Button) view.findViewById(R.id.other_button);
			AnimatorSet animSet1 = genreAnim(locationButton,10);
			AnimatorSet animSet2 = genreAnim(equipButton,60);
			AnimatorSet animSet3 = genreAnim(otherButton,110);
			// 动画集和，先下滚再上滚
			AnimatorSet downSet = new AnimatorSet();
			// All three sets start together; their own delays make location move first and other
			// last.
			downSet.play(animSet3).with(animSet2).with(animSet1);
			downSet.start();

			locationButton.setOnClickListener(buttonOnClickListener);
			equipButton.setOnClickListener(buttonOnClickListener);
			otherButton.setOnClickListener(buttonOnClickListener);
            this.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					   // Removes the pending point when the popup closes without a type chosen,
					   // such as after a backdrop tap or the back key.
					   if(shouldRemove) { 
		                    if(newLabelView != null)  {
		                        touchItemLayout.removeView(newLabelView);
		                        newLabelView = null;
		                    }
		                }
				}
			});
			// Tapping the backdrop plays the exit in reverse order, other first and location last;
			// location's listener dismisses the popup when its exit ends, so the buttons finish
			// leaving before the popup closes.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AnimatorSet animSet1 = genreAnimReverse(otherButton,10);
					AnimatorSet animSet2 = genreAnimReverse(equipButton,60);
					AnimatorSet animSet3 = genreAnimReverse(locationButton,110);
					// 动画集和，先下滚再上滚
					AnimatorSet downSet = new AnimatorSet();
					downSet.play(animSet1).with(animSet2).with(animSet3);
					downSet.start();
				}
			});
		}

		
		/**
		 * Entry: holds the view transparent for the delay, then over 300 ms drops it from a third
		 * of the screen width above, overshoots by a quarter of that and settles while fading in.
		 * E.g. width 1080: from -360 to 0, down to 90, back to 0.
		 */
		private AnimatorSet genreAnim(View myView,int delay){
			int animHeight = AppUtils.getScreenWidth() / 3;
			AnimatorSet animSet2 = new AnimatorSet();
			animSet2.playTogether(
					ObjectAnimator.ofFloat(myView, "translationY", -animHeight, 0.0F, animHeight / 4, 0.0F),// 第一个动画的平移效果
					ObjectAnimator.ofFloat(myView, "alpha",  0.01F, 0.5F, 1.0F)// 第一个动画的透明效果
					);
			animSet2.setDuration(300);// 动画执行速度

			AnimatorSet animSet = new AnimatorSet();
			animSet.playSequentially(
					ObjectAnimator.ofFloat(myView, "alpha", 0.0F, 0.0F).setDuration(delay), animSet2);
			animSet.addListener(new MyAnimatorListener(myView));
			return animSet;
		}

		/**
		 * Exit: after holding for the delay, dips by a sixteenth of the screen width, then rises
		 * to a quarter above while fading out; with width 1080 it goes 0, 67, -270. The closing
		 * listener hides the view at the end.
		 */
		private AnimatorSet genreAnimReverse(View myView,int delay){
			int animHeight = AppUtils.getScreenWidth() / 4;
			AnimatorSet animSet2 = new AnimatorSet();
			animSet2.playTogether(
					ObjectAnimator.ofFloat(myView, "translationY", 0.0F, animHeight / 4, -animHeight),// 第一个动画的平移效果
					ObjectAnimator.ofFloat(myView, "alpha", 1.0F, 0.5F, 0.01F)// 第一个动画的透明效果
					);
			animSet2.setDuration(300);// 动画执行速度

			AnimatorSet animSet = new AnimatorSet();
			animSet.playSequentially(
					ObjectAnimator.ofFloat(myView, "alpha", 1.0F, 1.0F).setDuration(delay), animSet2);
			animSet.addListener(new MyAnimatorListener(myView, true));
			return animSet;
		}

		/**
		 * Each type button sets shouldRemove false before dismissing, so the pending point
		 * survives the dismiss listener and waits for the AddLabel event; the search screen gets
		 * the matching lty.
		 */
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.location_button:
					shouldRemove = false;
					Intent intent3 = new Intent(FeedAddLabelActivity.this, FeedLabelSearchActivity.class);
					intent3.putExtra("lty", LabelInfo.TYPE_LOCATION);
					startActivity(intent3);
					break;
				case R.id.equip_button:
					shouldRemove = false;
					Intent intent2 = new Intent(FeedAddLabelActivity.this, FeedLabelSearchActivity.class);
					intent2.putExtra("lty", LabelInfo.TYPE_EQUIP);
					startActivity(intent2);
					break;
				case R.id.other_button:
					shouldRemove = false;
					Intent intent1 = new Intent(FeedAddLabelActivity.this, FeedLabelSearchActivity.class);
					intent1.putExtra("lty", LabelInfo.TYPE_OTHER);
					startActivity(intent1);
					break;
				case R.id.del_button:
					if (clickLabelView instanceof LabelView) {
						LabelView tagView = (LabelView) clickLabelView;
						LabelInfo labelInfo = tagView.getData();
						feed.psa.get(labelInfo.position).pia.remove(labelInfo);
					}
					parent.removeView(clickLabelView);
					break;
				default:
					break;
				}
				// Every button ends by dismissing, which runs the dismiss listener.
				dismiss();
			};
		};

		/**
		 * With close set, hides the view when its animation ends and, for the location button,
		 * whose exit comes last, dismisses the popup.
		 */
		class MyAnimatorListener implements Animator.AnimatorListener {
			View animView;
			boolean close;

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
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (close) {
					animView.setVisibility(View.INVISIBLE);
					if (animView.getId() == R.id.location_button) {
						dismiss();
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register in onCreate so the bus stops delivering AddLabel events to a
		// destroyed activity.
		EventBus.getDefault().unregister(this);
	}
}
