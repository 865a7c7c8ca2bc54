/*
 * Shows a full-screen, swipeable gallery of feed pictures, opened at the tapped picture and passed
 * as a list of PicLabel objects in the intent. onCreate reads the extras and screen bounds, then
 * initView builds one dot and one page per picture and hands the pages to FeedImagePagerAdapter.
 * Each time a page is selected, initPagerImage loads its picture through MyImageLoadingListener:
 * first a "media" version, then the full version. Only after the full version arrives is a
 * LabelHelper put into lebalHeperMap, and from then on selecting that page just redraws its
 * labels. Tapping a picture closes the gallery, and a long press offers to save it.
 */
package com.lordara.lordara.ui.feed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.lordara.lordara.ui.adapter.FeedImagePagerAdapter;
import com.lordara.lordara.ui.base.BaseActivity;
import com.lordara.lordara.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedImagePagerActivity extends BaseActivity implements PhotoViewAttacher.OnViewTapListener {
	private ViewPager mViewPager;
	/**
	 * Index of the tapped picture; it picks the first page shown and the dot that starts focused.
	 */
	private int position;
	private ImageView[] pointViews;
	private List<View> pageViews;
	private ViewGroup group;
	/**
	 * Screen width and the height below the status bar, the bounds given to every LabelHelper and
	 * to the adapter for fitting pictures and labels.
	 */
	private int maxWidth; private int maxHeight;
	/**
	 * Keyed by page index and filled only by initLabelHeper once a page's full picture has loaded,
	 * so a hit means the page needs its labels redrawn, not a new download.
	 */
	SparseArray<LabelHelper> lebalHeperMap = new SparseArray<LabelHelper>();
	private List<PicLabel> picLabels;
	private View bottomLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getIntent().getIntExtra("position", 0);// 点击的图片位置
		picLabels = getIntent().getParcelableArrayListExtra("picLabels");//图片集合
		setContentView(R.layout.activity_imagepager);
		this.maxWidth = AppUtils.getScreenWidth();
		maxHeight = AppUtils.getScreenHeightOutStatus(this);
		initView();
	}
	
	private void initView(){
		bottomLayout = findViewById(R.id.bottom_layout);
		group = (ViewGroup)findViewById(R.id.viewGroup);
		mViewPager = (ViewPager) findViewById(R.id.view_page);
		// One dot and one page per picture, so an empty list gives a pager with no pages.
		pointViews = new ImageView[picLabels.size()];
		pageViews = new ArrayList<View>();
		LayoutInflater inflater = LayoutInflater.from(this);
		int small = AppUtils.getSmallMediaHeight();
		// Each dot is a small-by-small square with a small margin on either side, e.g. small = 8
		// gives 8x8 dots whose centres sit 24 px apart.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(small,small);
		ll.setMargins(small, 0, small, 0);
		for (int i = 0; i < pointViews.length; i++) {
			ImageView imageIcon = new ImageView(this);
			imageIcon.setLayoutParams(ll);
			pointViews[i] = imageIcon;
			if (i == position) {
				pointViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				pointViews[i].setBackgroundResource(R.drawable.page_indicator_default);
			}
			group.addView(pointViews[i]);
			RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.item_feedimagepager, null);
			pageViews.add(relativeLayout);
			RelativeLayout itemLayout = (RelativeLayout) relativeLayout.findViewById(R.id.item_layout);
			PhotoView mImageView = (PhotoView) relativeLayout.findViewById(R.id.item_image);
			LabelHelper labelHelper = new LabelHelper(this, itemLayout, mImageView);
			PicLabel picLabel = picLabels.get(i);
			labelHelper.initMaxWidthAndHeight(picLabel.pw, picLabel.ph, maxWidth, maxHeight);
			// The helper is stored on the layout so initLabelHeper can reuse it, bounds already
			// set, instead of building a new one.
			itemLayout.setTag(labelHelper);
		}
		FeedImagePagerAdapter feedImagePagerAdapter = new FeedImagePagerAdapter(this, pageViews, picLabels);
		feedImagePagerAdapter.setMaxWidthAndHeight(maxWidth, maxHeight);
		mViewPager.setAdapter(feedImagePagerAdapter);
		mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
		// Setting item 0 on a fresh pager does not change the current item, so onPageSelected is
		// not fired; that case is loaded by hand below, and any other position is loaded by the
		// listener.
		mViewPager.setCurrentItem(position);
		if(position == 0){
			initPagerImage(position);
		}
	}
	
	/**
	 * Wires tap and long press on the page's PhotoView, then either starts the two-stage load or,
	 * if the page already loaded fully, only rebuilds its labels.
	 */
	private void initPagerImage(int index){
		View view = pageViews.get(index);
		ImageView mImageView = (ImageView) view.findViewById(R.id.item_image);
		if(mImageView instanceof PhotoView){
			PhotoView photoView = (PhotoView)mImageView;
			initImageClickListener(photoView);
		}
		PicLabel picLabel = picLabels.get(index);
		LabelHelper labelHelper = lebalHeperMap.get(index);
		if(labelHelper == null){
			ImageCacheUtil.bindImage(this, mImageView, picLabel.pu, "media",
					new MyImageLoadingListener(picLabel, view, index));
		}else{
			labelHelper.initLabels(picLabel.pia);
		}
	}
	
	/**
	 * Reuses the helper tagged on the layout, or builds one if the tag is empty, then shows the
	 * labels from pia and records the helper so later visits skip loading.
	 */
	private void initLabelHeper(PicLabel picLabel,RelativeLayout itemLayout, ImageView mImageView, int position){
		LabelHelper labelHelper = (LabelHelper)itemLayout.getTag();
		if(labelHelper == null){
			labelHelper = new LabelHelper(this, itemLayout, mImageView);
			labelHelper.initWidthAndHeight(picLabel.pw, picLabel.ph, maxWidth, maxHeight);
		}
		labelHelper.changeLabelVisible(true);
		labelHelper.initLabels(picLabel.pia);
		lebalHeperMap.put(position, labelHelper);
	}
	
	private void initImageClickListener(PhotoView mImageView){
		mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
			    finish();
			}
		});
		mImageView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				DialogImpl.getInstance().showItemDialog(FeedImagePagerActivity.this, null, getResources().getStringArray(R.array.image_items), new DialogCallBack() {
					
					@Override
					public void onClick(int what) {
						switch (what) {
						case 0:
							// A bitmap can be taken only when the drawable is a
							// GlideBitmapDrawable; any other drawable, or none, is reported as a
							// failed save.
							Bitmap bitmap = mImageView.getDrawable() instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable)mImageView.getDrawable()).getBitmap() : null;
							if(bitmap != null){
								File file = AppUtils.saveImageToImageDir(FeedImagePagerActivity.this, bitmap);
								AppUtils.showMsgCenter(FeedImagePagerActivity.this, "图片已保存到 "+ file.getAbsolutePath(), 3000);
							}else{
								AppUtils.showMsgCenter(FeedImagePagerActivity.this, "图片保存失败", 3000);
							}
							break;
						case 1:
							finish();
							break;
						default:
							break;
						}
					}
				});
				// Returning false leaves the long click unconsumed after the dialog is shown.
				return false;
			}
		});
	}

	class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			for (int i = 0; i < pointViews.length; i++) {
				// After the loop, only the dot at index is focused and every other dot is default.
				pointViews[index].setBackgroundResource(R.drawable.page_indicator_focused);
				if (index != i) {
					pointViews[i].setBackgroundResource(R.drawable.page_indicator_default);
				}
			}
			initPagerImage(index);
		}
	}

	/**
	 * The activity-level tap does nothing; taps that close the gallery come from the listener set
	 * per picture in initImageClickListener.
	 */
	@Override
	public void onViewTap(View view, float x, float y) {
	}
	
	@Override
	public void finish() {
		super.finish();
		// Swaps the default close animation for a zoom-out, and does so on every exit path, since
		// each one goes through finish.
		overridePendingTransition(R.anim.zoom_out_enter, R.anim.zoom_out_exit);
	}
	
	class MyImageLoadingListener implements RequestListener {
		
		/**
		 * False while the "media" stage is running; set to true once the full request is issued,
		 * so the next callback is treated as final.
		 */
		boolean real;
		PicLabel picLabel;
		ImageView mImageView;
		RelativeLayout itemLayout;
		ProgressBar progressBar;
		int position;
		public MyImageLoadingListener(PicLabel picLabel, View view, int position) {
			this.picLabel = picLabel;
			this.position = position;
			mImageView = (ImageView)view.findViewById(R.id.item_image);
			itemLayout = (RelativeLayout)view.findViewById(R.id.item_layout);
			progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		}
		
		@Override
		public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
			// A failed first stage gets one retry with the full request. Only a second failure
			// shows the error and hides the progress bar.
			if(!real){
				real = true;
				ImageCacheUtil.bindImage(FeedImagePagerActivity.this, mImageView, picLabel.pu, null, true, this);
			}else{
				AppUtils.showMsgCenter(FeedImagePagerActivity.this, "加载图片出错");
				progressBar.setVisibility(View.GONE);
			}
			// Returning true tells Glide the failure was handled, so the target is not given a
			// failure result by Glide.
			return true;
		}
		
		@Override
		public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
			if(real){
				if(progressBar != null)progressBar.setVisibility(View.GONE);
				// A missing size is filled from the view as laid out, e.g. pw = 0 on a 1080-wide
				// view gives pw = 1080, so the label helper has bounds to place labels in.
				if(picLabel.pw == 0 || picLabel.ph == 0){
					picLabel.pw = mImageView.getWidth(); picLabel.ph = mImageView.getHeight();
				}
				initLabelHeper(picLabel, itemLayout, mImageView, position);
				// Because this listener returns true, Glide does not set the picture itself, so
				// the resource is passed to the target here without animation.
				target.onResourceReady(resource, null);
			}else{
				// The "media" picture cross-fades in as a preview, and the same listener then asks
				// for the full picture, which arrives in the real branch.
				target.onResourceReady(resource, new DrawableCrossFadeFactory<>().build(isFromMemoryCache, isFirstResource));
				real = true;
				ImageCacheUtil.bindImage(FeedImagePagerActivity.this, mImageView, picLabel.pu, null, true, this);
			}
			return true;
		}
		
	}
	
}
