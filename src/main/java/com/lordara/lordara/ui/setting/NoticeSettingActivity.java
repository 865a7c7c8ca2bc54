/*
 * Shows four notification switches (new messages, sound, vibration and do-not-disturb), seeds them
 * from SharePrefUtil, and writes each switch's new state straight back to the matching preference.
 * onCreate inflates the layout, then initView sets the saved checked states before initListener
 * attaches the shared listener, so loading the saved values does not trigger a write.
 */
package com.lordara.lordara.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.lordara.libs.view.switchbutton.CheckSwitchButton;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.ui.base.BaseBackTextActivity;

public class NoticeSettingActivity extends BaseBackTextActivity {

	private CheckSwitchButton newMsgToggle, soundToggle, vibratorToggle,
			disturbToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_setting);
		initView();
		initListener();
	}

	private void initView() {
		initBackView();
		// The right button is hidden because every toggle is persisted as it happens, so there is
		// nothing left to save.
		this.rightButton.setVisibility(View.GONE);
		this.titleText.setText("通知");
		
		newMsgToggle = (CheckSwitchButton)findViewById(R.id.new_msg_toggle);
		soundToggle = (CheckSwitchButton)findViewById(R.id.sound_toggle);
		vibratorToggle = (CheckSwitchButton)findViewById(R.id.vibrator_toggle);
		disturbToggle = (CheckSwitchButton)findViewById(R.id.disturb_toggle);
		
		boolean newMsg = SharePrefUtil.getInstance().isNewMsg();
		boolean msgSound = SharePrefUtil.getInstance().isMsgSound();
		boolean msgVibrator = SharePrefUtil.getInstance().isMsgVibrator();
		boolean msgDisturb = SharePrefUtil.getInstance().isMsgDisturb();
		
		// Listeners are not attached yet, so these calls only restore the UI and do not write the
		// same values back.
		newMsgToggle.setChecked(newMsg);
		soundToggle.setChecked(msgSound);
		vibratorToggle.setChecked(msgVibrator);
		disturbToggle.setChecked(msgDisturb);
	}

	private void initListener() {
		// One listener serves all four switches and picks the preference by the view id; a switch
		// with any other id is ignored.
		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.new_msg_toggle:
					SharePrefUtil.getInstance().setNewMsg(isChecked);
					break;
				case R.id.sound_toggle:
					SharePrefUtil.getInstance().setMsgSound(isChecked);
					break;
				case R.id.vibrator_toggle:
					SharePrefUtil.getInstance().setMsgVibrator(isChecked);
					break;
				case R.id.disturb_toggle:
					SharePrefUtil.getInstance().setMsgDisturb(isChecked);
					break;
				}
			}
		};
		newMsgToggle.setOnCheckedChangeListener(checkedChangeListener);
		soundToggle.setOnCheckedChangeListener(checkedChangeListener);
		vibratorToggle.setOnCheckedChangeListener(checkedChangeListener);
		disturbToggle.setOnCheckedChangeListener(checkedChangeListener);
	}
}
