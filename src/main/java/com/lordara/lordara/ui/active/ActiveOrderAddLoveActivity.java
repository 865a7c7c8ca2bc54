/*
 * Edits one emergency contact, a name and a phone number, optionally prefilled from extras when a
 * position is given. On save it validates the input and returns an ActiveEnrollInfo with the same
 * position to the caller.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.utils.AppUtils;

public class ActiveOrderAddLoveActivity extends BaseActionBarActivity {
	protected ImageButton leftButton,rightButton;
	protected TextView titleText;
	private String acern,acec;
	private EditText realnameEdit,phoneEdit;
	private int position;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activeorderaddlove);
		Intent data=getIntent();
		acern=data.getStringExtra("acern");
		acec=data.getStringExtra("acec");
		// A missing extra yields -1, which is treated as a new contact. A position of 0 or more
		// prefills the fields, and the value is echoed back in the result unchanged.
		position=data.getIntExtra("position", -1);
		initView();
	}
	private void initView() {
		leftButton=(ImageButton) findViewById(R.id.left_button);
		rightButton=(ImageButton) findViewById(R.id.right_button);
		titleText=(TextView) findViewById(R.id.title_text);
		realnameEdit=(EditText) findViewById(R.id.realname_edit);
		phoneEdit=(EditText) findViewById(R.id.phone_edit);
		rightButton.setImageResource(R.drawable.top_save_ic);
		titleText.setText("添加紧急联系人");
		if(position>=0){
			realnameEdit.setText(acern);
			phoneEdit.setText(acec);
		}
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// setOnClickListener keeps only the last listener set. The left button therefore ends up
		// on buttonOnClickListener, which also just finishes.
		leftButton.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
	}
	android.view.View.OnClickListener buttonOnClickListener=new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_button:
				finish();
				break;
			case R.id.right_button:
				commit();
				break;
			}
		}
	};
	private void commit() {
		String realname=realnameEdit.getText().toString();
		String phone=phoneEdit.getText().toString();
		// The checks run in order and stop at the first failure. For the phone, only the length is
		// tested: 11 characters passes, while 10 or 12 is rejected.
		if(TextUtils.isEmpty(realname)){
			AppUtils.showMsgCenter(this, "姓名不能为空");
		}else if(TextUtils.isEmpty(phone)){
			AppUtils.showMsgCenter(this, "电话不能为空");
		}else if(phone.length()!=11){
			AppUtils.showMsgCenter(this, "请输入正确的手机号");
		}else {
			ActiveEnrollInfo info=new ActiveEnrollInfo();
			info.acern=realname;
			info.acec=phone;
			Intent data=new Intent();
			data.putExtra("position", position);
			data.putExtra("enrollInfo", info);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	@Override
	public void finish() {
		// closeInput() runs on every finish(), whether it comes from the back button or a
		// successful save.
		super.finish();
		closeInput();
	}
}
