/*
 * A full-screen publish menu that routes to photo or video posting. When the window first gains
 * focus, initAnim rotates the close button and drops the menu panel in from above with a small
 * overshoot. Closing reverses both animations, and the panel's listener finishes the activity when
 * the reversed run ends. If the animations never started, closing finishes at once.
 */
package com.lordara.lordara.ui.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.ui.base.BaseActivity;
import com.lordara.lordara.utils.AppUtils;
import com.qd.recorder.FFmpegRecorderActivity;

import java.util.ArrayList;

public class PublishActivity extends BaseActivity implements
		Animation.AnimationListener {
	private TextView picButton,videoButton,travelButton;
	private ImageView closeButton;
	private View clickButton, oneView;
	private ValueAnimator openAnim, oneAnim;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		picButton = (TextView) findViewById(R.id.pic_button);
		videoButton = (TextView) findViewById(R.id.video_button);
		travelButton = (TextView) findViewById(R.id.travel_button);
		closeButton = (ImageView) findViewById(R.id.close_button);
		oneView = findViewById(R.id.one_layout);
		picButton.setOnClickListener(buttonOnClickListener);
		videoButton.setOnClickListener(buttonOnClickListener);
		travelButton.setOnClickListener(buttonOnClickListener);
		closeButton.setOnClickListener(buttonOnClickListener);
		
	}
	
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pic_button:
				Intent picIntent = new Intent(PublishActivity.this,FeedAddPhotoActivity.class);
				startActivity(picIntent);
				PublishActivity.this.finish();
				break;
			case R.id.video_button:
				// A saved video draft sends the user straight to the video editor; otherwise
				// recording starts. Either way this menu closes.
				Feed localFeed = ACacheUtil.getInstance().getFeedDraft(Feed.Type.VIDEO.value());
				if(localFeed!=null){
					Intent intent = new Intent(PublishActivity.this,FeedAddVideoActivity.class);
					startActivity(intent);
					PublishActivity.this.finish();
				}else{
					Intent intent = new Intent(PublishActivity.this,FFmpegRecorderActivity.class);
					startActivity(intent);
					PublishActivity.this.finish();
				}
				break;
			case R.id.close_button:
				doFinish();
				break;
			default:
				break;
			}
		}
	};

	private void initAnim() {
		openAnim = ObjectAnimator
				.ofFloat(closeButton, "rotation", new float[] { 0.5f, 45f })
				.setDuration(400);
		// Integer arithmetic: on a 1920px-tall screen the panel starts 1440px above its place
		// (1920 / 4 * 3), moves 96px (1920 / 20) past it, then settles back to 0.
		int animOverHeight = AppUtils.getScreenHeight() / 20;
		int animHeight = AppUtils.getScreenHeight() / 4 * 3;
		oneAnim = ObjectAnimator
				.ofFloat(oneView, "translationY", new float[] {-animHeight, 0, animOverHeight, 0 })
				.setDuration(400);
		oneAnim.addListener(new MyAnimatorListener(oneView));

		openAnim.start();
		oneAnim.start();
	}

	/**
	 * Keeps initAnim to at most one run. If the first focus change is a loss of focus, the opening
	 * animation never runs and oneAnim stays null.
	 */
	private boolean firstFocus = true;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (firstFocus) {
			firstFocus = false;
			if (hasFocus) {
				initAnim();
			}
		}
	}

	private void doFinish() {
		// With no started animators there is nothing to reverse, so the screen closes at once.
		if (oneAnim == null) {
			finish();
			return;
		}
		openAnim.reverse();
		oneAnim.reverse();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		clickButton.getId();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onBackPressed() {
		// Back runs the same reversing close as the close button.
		doFinish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result finishes this menu. Only an album pick with RESULT_OK forwards the chosen
		// paths to the photo screen under "photos"; the list is null if no data came back.
		if (resultCode == Activity.RESULT_OK && requestCode == Constants.CODE_ALBUM) {
			ArrayList<String> chooseList = null;
			if (data != null) {
				chooseList = data.getStringArrayListExtra("SELECTED_PHOTOS");
			}
			Intent intent = new Intent(this, FeedAddPhotoActivity.class);
			intent.putStringArrayListExtra("photos", chooseList);
			startActivity(intent);
		}
		finish();
	}

	class MyAnimatorListener implements Animator.AnimatorListener {
		View animView;
		/**
		 * False during the opening run and set to true when that run ends, so the next end, from
		 * the reversed run, triggers finish.
		 */
		boolean close;

		public MyAnimatorListener(View animView) {
			this.animView = animView;
		}

		public MyAnimatorListener(View animView, boolean close) {
			this.animView = animView;
			this.close = close;
		}

		@Override
		public void onAnimationCancel(Animator animator) {
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			if (close) {
				// Finish is posted to a handler instead of being called inside the animator
				// callback. Only the panel's listener closes the screen, using the zoom-out
				// transition.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						if (animView == oneView) {
							finish();
							overridePendingTransition(R.anim.zoom_out_enter, R.anim.zoom_out_exit);
						} 
					}
				});
			} else {
				close = true;
			}
		}

		@Override
		public void onAnimationRepeat(Animator animator) {

		}

		@Override
		public void onAnimationStart(Animator animator) {
			// Makes the panel visible as the opening run starts. The step is skipped on the
			// reversed run.
			if (!close) {
				animView.setVisibility(View.VISIBLE);
			}
		}
	}

}
