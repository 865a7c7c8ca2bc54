/*
 * Shows one conversation alert over the lock screen, using window flags to wake the screen and
 * dismiss the keyguard. The "conv" Parcelable extra fills the title, content text and head image
 * through initData. The extra comes from the launch intent, or from a later intent delivered to
 * onNewIntent. A screen wake lock is held between onResume and onPause. Tapping the content text
 * disables the keyguard through a KeyguardLock made on the first tap, and onDestroy re-enables it.
 */
package com.lordara.lordara.ui.base;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Conversation;

public class AlertMsgActivity extends Activity {
    private PowerManager.WakeLock mWakelock;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private TextView titleText;
    private TextView contentText;
    private ImageView headImage;
    Conversation conv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 解锁
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alertmsg);
        PowerManager pm = (PowerManager) AlertMsgActivity.this
                .getSystemService(AlertMsgActivity.this.POWER_SERVICE);
        // The lock is only created here. onResume acquires it and onPause releases it, so it is
        // held only while the activity is in the foreground.
        mWakelock = pm.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.SCREEN_DIM_WAKE_LOCK, "o");

        // The intent must carry a "conv" extra, because initData reads its fields directly without
        // a null check.
        conv = getIntent().getParcelableExtra("conv");

        titleText = (TextView) findViewById(R.id.title_text);
        contentText = (TextView) findViewById(R.id.content_text);
        headImage = (ImageView) findViewById(R.id.head_image);
        contentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //得到锁屏管理器对象
                KeyguardManager km= (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                //创建一个解锁对象
                if (mKeyguardLock == null) {
                    mKeyguardLock = km.newKeyguardLock("");
                }
                //解锁
                mKeyguardLock.disableKeyguard();
            }
        });
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a new intent reaches the running instance, this replaces the shown conversation in
        // place instead of opening a second alert.
        conv = intent.getParcelableExtra("conv");
        initData();
    }

    private void initData() {
        titleText.setText(conv.un);
        contentText.setText(conv.gcc);
        ImageCacheUtil.bindImage(AlertMsgActivity.this, headImage, conv.iu, "media");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWakelock != null) {
            mWakelock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mWakelock != null) {
            mWakelock.release();
        }
    }

    @Override
    protected void onDestroy() {
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }
}
