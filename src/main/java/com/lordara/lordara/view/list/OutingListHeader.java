/*
 * Pull-to-refresh header for PtrFrameLayout. It inflates outing_list_header and restarts the
 * down-arrow frame animation when a refresh is being prepared. The frame drives the PtrUIHandler
 * callbacks. When a refresh completes, the current time in milliseconds is saved in the
 * cube_ptr_classic_last_update SharedPreferences under mLastUpdateTimeKey, but only if a key has
 * been set. A LastUpdateTimeUpdater starts on refresh prepare, stops on refresh begin, and while
 * running posts itself on this view once a second.
 */
package com.lordara.lordara.view.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lordara.lordara.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OutingListHeader extends FrameLayout implements PtrUIHandler {

	private ImageView downImage;
	private AnimationDrawable downAnim;

	private int mRotateAniTime = 150;

	private long mLastUpdateTime = -1;
	private LastUpdateTimeUpdater mLastUpdateTimeUpdater = new LastUpdateTimeUpdater();
	private boolean mShouldShowLastUpdate;
	private static SimpleDateFormat sDataFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static final String KEY_SharedPreferences = "cube_ptr_classic_last_update";

	private String mLastUpdateTimeKey;

	public OutingListHeader(Context context) {
		super(context);
		initViews(null);
	}

	public OutingListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(attrs);
	}

	public OutingListHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(attrs);
	}

	protected void initViews(AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		FrameLayout header = (FrameLayout) inflater.inflate(
				R.layout.outing_list_header, this);
		downImage = (ImageView) header.findViewById(R.id.down_arrow_image);
		// The image's drawable must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		downAnim = (AnimationDrawable) downImage.getDrawable();
		resetView();
	}

	public void setRotateAniTime(int time) {
		// A time of 0 or the value already set is ignored.
		if (time == mRotateAniTime || time == 0) {
			return;
		}
		mRotateAniTime = time;
	}

	public void setLastUpdateTimeKey(String key) {
		// A null or empty key is ignored and the previous key is kept.
		if (!TextUtils.isEmpty(key)) {
			mLastUpdateTimeKey = key;
		}
	}

	public void setLastUpdateTimeRelateObject(Object object) {
		// The key becomes the object's class name, so all instances of one class share a stored
		// time; object must not be null.
		setLastUpdateTimeKey(object.getClass().getName());
	}

	private void resetView() {
		hideRotateView();
	}

	private void hideRotateView() {
	}

	@Override
	public void onUIReset(PtrFrameLayout frame) {
		resetView();
		mShouldShowLastUpdate = true;
		tryUpdateLastUpdateTime();
	}

	@Override
	public void onUIRefreshPrepare(PtrFrameLayout frame) {
		mShouldShowLastUpdate = true;
		tryUpdateLastUpdateTime();
		mLastUpdateTimeUpdater.start();
		downImage.setVisibility(VISIBLE);
		// AnimationDrawable.start does nothing while the animation runs, so stopping it first
		// makes each prepare start again from the first frame.
		downAnim.stop();
		downAnim.start();
	}

	@Override
	public void onUIRefreshBegin(PtrFrameLayout frame) {
		mShouldShowLastUpdate = false;
		hideRotateView();
		tryUpdateLastUpdateTime();
		mLastUpdateTimeUpdater.stop();

	}

	@Override
	public void onUIRefreshComplete(PtrFrameLayout frame) {
		hideRotateView();
		SharedPreferences sharedPreferences = getContext()
				.getSharedPreferences(KEY_SharedPreferences,
						Context.MODE_PRIVATE);

		// Without a key, no time is recorded in the field or in preferences.
		if (!TextUtils.isEmpty(mLastUpdateTimeKey)) {
			mLastUpdateTime = new Date().getTime();
			// commit writes synchronously and returns only when the write has finished.
			sharedPreferences.edit()
					.putLong(mLastUpdateTimeKey, mLastUpdateTime).commit();
		}
	}

	private void tryUpdateLastUpdateTime() {
	}

	@Override
	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch,
								   byte status, PtrIndicator ptrIndicator) {

	}

	private class LastUpdateTimeUpdater implements Runnable {

		private boolean mRunning = false;

		private void start() {
			// Without a key it never starts, so no callbacks are posted.
			if (TextUtils.isEmpty(mLastUpdateTimeKey)) {
				return;
			}
			mRunning = true;
			// Calling run directly does the first tick at once; later ticks come through
			// postDelayed.
			run();
		}

		private void stop() {
			mRunning = false;
			// removeCallbacks drops a tick that is already posted, and clearing mRunning stops a
			// tick that is running from posting again.
			removeCallbacks(this);
		}

		@Override
		public void run() {
			tryUpdateLastUpdateTime();
			if (mRunning) {
				postDelayed(this, 1000);
			}
		}
	}
}
