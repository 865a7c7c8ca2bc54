/*
 * First step of a withdrawal: the user picks one of four channels, by its row or its checkbox, and
 * types a whole-number amount. Confirm passes the amount and channel code to WithDrawEditActivity.
 * The activity listens on EventBus for Finish, which that screen posts after a successful
 * withdrawal, so both screens close together.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

public class WithdrawActivity extends BaseBackTextActivity {

	private View alipayView;
	private View weixinView;
	private View qqView;
	private View bankView;

	/**
	 * The checkboxes act as a radio group: after any channel click, exactly one of them is
	 * checked.
	 */
	private CheckBox alipayRadio;
	private CheckBox weixinRadio;
	private CheckBox qqRadio;
	private CheckBox bankRadio;

	private TextView confirmButton;

	private EditText moneyEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_withdraw);
		initView();
		initListener();
	}

	private void initView() {
		initBackView();
		titleText.setText("提现");
		rightButton.setVisibility(View.INVISIBLE);

		alipayView = findViewById(R.id.alipay_view);
		weixinView = findViewById(R.id.weixin_view);
		qqView = findViewById(R.id.qq_view);
		bankView = findViewById(R.id.bank_view);

		alipayRadio = (CheckBox) findViewById(R.id.alipay_radio);
		weixinRadio = (CheckBox) findViewById(R.id.weixin_radio);
		qqRadio = (CheckBox) findViewById(R.id.qq_radio);
		bankRadio = (CheckBox) findViewById(R.id.bank_radio);

		confirmButton = (TextView) findViewById(R.id.confirm_button);
		moneyEdit = (EditText) findViewById(R.id.money_edit);
	}

	private void initListener() {
		// One listener serves all nine clickable views and switches on the view id.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				switch (v.getId()) {
				// A row and its checkbox share a case. Setting true explicitly keeps a channel
				// selected even when tapping an already-checked CheckBox would toggle it off.
				case R.id.alipay_radio:
				case R.id.alipay_view:
					alipayRadio.setChecked(true);
					weixinRadio.setChecked(false);
					qqRadio.setChecked(false);
					bankRadio.setChecked(false);
					break;
				case R.id.weixin_radio:
				case R.id.weixin_view:
					alipayRadio.setChecked(false);
					weixinRadio.setChecked(true);
					qqRadio.setChecked(false);
					bankRadio.setChecked(false);
					break;
				case R.id.qq_view:
				case R.id.qq_radio:
					alipayRadio.setChecked(false);
					weixinRadio.setChecked(false);
					qqRadio.setChecked(true);
					bankRadio.setChecked(false);
					break;
				case R.id.bank_view:
				case R.id.bank_radio:
					alipayRadio.setChecked(false);
					weixinRadio.setChecked(false);
					qqRadio.setChecked(false);
					bankRadio.setChecked(true);
					break;
				case R.id.confirm_button:
					// Integer.parseInt throws NumberFormatException for empty text, decimals such
					// as "12.5", or values beyond int range; the catch turns that into a toast.
					// "100" passes.
					String text = moneyEdit.getText().toString();
					try {
						int price = Integer.parseInt(text);

						intent = new Intent(WithdrawActivity.this, WithDrawEditActivity.class);
						intent.putExtra("price", price);

						// These codes must match the title mapping in WithDrawEditActivity. If no
						// box is checked, no "type" extra is added and that screen reads its
						// default of 0.
						if (bankRadio.isChecked()) {
							intent.putExtra("type", 1);
						} else if (alipayRadio.isChecked()) {
							intent.putExtra("type", 2);
						} else if (weixinRadio.isChecked()) {
							intent.putExtra("type", 3);
						} else if (qqRadio.isChecked()) {
							intent.putExtra("type", 4);
						}
						startActivity(intent);
					} catch (NumberFormatException e) {
						AppUtils.showMsgCenter(WithdrawActivity.this, "请输入正确的金额");
					}
					break;
				}
			}
		};
		confirmButton.setOnClickListener(onClickListener);
		alipayView.setOnClickListener(onClickListener);
		weixinView.setOnClickListener(onClickListener);
		qqView.setOnClickListener(onClickListener);
		bankView.setOnClickListener(onClickListener);

		alipayRadio.setOnClickListener(onClickListener);
		weixinRadio.setOnClickListener(onClickListener);
		qqRadio.setOnClickListener(onClickListener);
		bankRadio.setOnClickListener(onClickListener);

	}
	
	/**
	 * Closes this screen when the edit screen reports a successful withdrawal; EventBus calls this
	 * method on the main thread.
	 */
	public void onEventMainThread(AppBusEvent.Finish event) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered in onDestroy to match the register call in onCreate.
		EventBus.getDefault().unregister(this);
	}
}
