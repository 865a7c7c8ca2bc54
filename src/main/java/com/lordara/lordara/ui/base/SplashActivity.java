/*
 * Shows the splash screen and routes the launch either to the welcome video on first entry or to
 * MainActivity. onCreate sizes the splash image and reads the first-entry flag, then init runs
 * setup on a background thread and sends numbered messages to MyHandler, which runs on the main
 * thread because it is created there. Messages 1 and 2 start the fade animation (2 also adds a
 * login panel and a LoginHelper); 3 opens the welcome video and 4 opens MainActivity, and both of
 * those finish this activity. For returning users the switch waits until at least 5 seconds have
 * passed since setup began.
 */
package com.lordara.lordara.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.hyphenate.chat.EMClient;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.LoginHelper;
import com.lordara.lordara.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends BaseActionBarActivity {
    /**
     * Minimum time in ms the splash stays up for a returning user; doSleeping waits out whatever
     * part of it setup did not use.
     */
    private long sleepTime = 5000;
    private boolean firstEnter;
    ImageView splashImage;
    ImageView logoImage;
    ViewStub viewStub;
    private LoginHelper loginHelper;
    private boolean animFinish, refreshTokenFinish;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashImage = (ImageView) findViewById(R.id.splash_image);
        logoImage = (ImageView) findViewById(R.id.logo_image);
        viewStub = (ViewStub) findViewById(R.id.stub);
        // Gives the splash image the full screen height minus the status bar.
        splashImage.getLayoutParams().height = AppUtils.getScreenHeightOutStatus(this);
        firstEnter = SharePrefUtil.getInstance().isFirstEnterApp();
        init();
    }

    @Override
    protected boolean isFinishControl() {
        return false;
    }

    private void playAnim(boolean login) {
        // The logo fades in over 1000 ms, then the splash image fades in over 2000 ms.
        ObjectAnimator alphaLogo = ObjectAnimator.ofFloat(logoImage, "alpha", 0, 1).setDuration(1000);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(splashImage, "alpha", 0, 1).setDuration(2000);
        final AnimatorSet set = new AnimatorSet();
        set.play(alphaLogo).before(alpha);
        if (login) {
            // The login panel is inflated from the stub and kept hidden until the slide set
            // starts, so it does not appear in its final place during the fades.
            final View loginView = viewStub.inflate();
            loginView.setVisibility(View.INVISIBLE);

            // Distances are dp values times the screen density. At density 2 the background rises
            // 500 px and the logo 260 px, while the login panel slides up from 500 px below, all
            // in 1000 ms after the splash fade.
            ObjectAnimator transBg = ObjectAnimator.ofFloat(splashImage, "translationY", 0, -250 * AppUtils.getDensity()).setDuration(1000);
            ObjectAnimator transLogo = ObjectAnimator.ofFloat(logoImage, "translationY", 0, -130 * AppUtils.getDensity()).setDuration(1000);
            ObjectAnimator transLogin = ObjectAnimator.ofFloat(loginView, "translationY", 250 * AppUtils.getDensity(), 0).setDuration(1000);
            AnimatorSet setTrans = new AnimatorSet();
            setTrans.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    loginView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            setTrans.play(transBg).with(transLogo).with(transLogin);
            set.play(alpha).before(setTrans);
        }
        set.start();
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    playAnim(false);
                    break;
                case 2:
                    playAnim(true);
                    loginHelper = new LoginHelper(SplashActivity.this);
                    break;
                case 3:
                    Intent intent = new Intent(SplashActivity.this, WelcomeVideoActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 4:
                    animFinish = true;
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                    break;
            }
        }
    }

    private void init() {
        // Created on the main thread from onCreate, so its messages are handled there even though
        // the worker thread sends them.
        final MyHandler handler = new MyHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                FileUtil.initDirs();
                if (firstEnter) {
                    // First entry skips the cleanup, the animation and the wait, and goes straight
                    // to the welcome video.
                    handler.sendEmptyMessage(3);
                } else {
                    FileUtil.clearTempDir();
                    MobclickAgent.onProfileSignIn("" + loginUser.ui);
                    handler.sendEmptyMessage(1);
                    if (EMClient.getInstance().isLoggedInBefore()) {
                        EMClient.getInstance().chatManager().loadAllConversations();
                    }
                    // Waits out the rest of sleepTime, then opens MainActivity only if this
                    // activity is not already finishing.
                    doSleeping(start);
                    if (!SplashActivity.this.isFinishing()) {
                        handler.sendEmptyMessage(4);
                    }
                }
            }
        }).start();
    }

    private void doSleeping(long start) {
        // Example: setup took 1200 ms, so the thread sleeps 3800 ms; at 5000 ms or more it does
        // not sleep. An interrupt just ends the wait early.
        long costTime = System.currentTimeMillis() - start;
        if (sleepTime - costTime > 0) {
            try {
                Thread.sleep(sleepTime - costTime);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // loginHelper exists only after message 2, so it is released only in that case.
        if (loginHelper != null) {
            loginHelper.onDestroy();
        }
    }

}
