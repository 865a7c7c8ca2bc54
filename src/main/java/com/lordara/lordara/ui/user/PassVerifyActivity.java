/*
 * Collects the phone number for a password reset. Next is enabled only for an 11-character number,
 * and a confirmation dialog shows it before sendCode asks the server to send an SMS code. On
 * success it opens PassFindActivity with the number as the "phone" extra. It stays open until a
 * Finish event arrives on EventBus, which PassFindActivity posts after a successful reset.
 */
package com.lordara.lordara.ui.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class PassVerifyActivity extends BaseBackTextActivity{
	private HttpHelper mHttpHelper;
	private EditText phoneEdit;
	private String phone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passverify);
		EventBus.getDefault().register(this);
		mHttpHelper = new HttpHelper(this);
		initView();
	}
	
	private void initView(){
		initBackView();
		//设置标题
		titleText.setText("重置密码");
		rightButton.setText("下一步");
		// Starts disabled because the field is empty; textWatcher turns it on once the length
		// fits.
		rightButton.setEnabled(false);
		
		phoneEdit = (EditText)findViewById(R.id.phone_edit);
		phoneEdit.addTextChangedListener(textWatcher);
		
		phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 4 is IME_ACTION_SEND. This path shows the dialog only when Next is enabled.
				if(actionId == EditorInfo.IME_ACTION_SEND && rightButton.isEnabled()){
					alertSendCode();
				}
				return false;
			}
		});
		
		rightButton.setOnClickListener(buttonOnClickListener);
	}
	
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.right_button:
				alertSendCode();				
				break;
			}
		}
	};
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Also refreshes phone, which alertSendCode and sendCode read. Only the ends are
			// trimmed, so inner spaces count: "138 1234567" is 11 chars and enables Next.
			phone = phoneEdit.getText().toString().trim();
			if(phone.length() != 11){
				rightButton.setEnabled(false);
			}else{
				rightButton.setEnabled(true);
			}
		}
	};
	
	private void alertSendCode(){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确认手机号码");
		builder.setMessage("我们将发送短信验证码到这个号码\n +86 " + phone);
		// The negative button has no listener and just closes the dialog; the confirm action sits
		// on the neutral button.
		builder.setNegativeButton(R.string.cancel_text, null);
		builder.setNeutralButton(R.string.confirm_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendCode();				
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	private void sendCode(){
		HttpHelper mHttpHelper = new HttpHelper(this);
		// Success opens PassFindActivity with the number, while this screen stays underneath until
		// the Finish event.
		mHttpHelper.post(Request.getRequset("/user/pass/verify"), "发送中...", new AbstractHttpListener() {
			
			@Override
			public void doInUI(Request request, Response response) {
				if(response.getSuccess() == Constants.STATUS_SUCCESS){
					Intent intent = new Intent(PassVerifyActivity.this, PassFindActivity.class);
					intent.putExtra("phone", phone);
					startActivity(intent);
				}else{
					AppUtils.showMsgCenter(PassVerifyActivity.this, response.getMsg());
				}
			}
			
			@Override
			public java.util.TreeMap<String,Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("p", phone);
				return params;
			};
		});
	}
	
	/**
	 * Closes this screen when PassFindActivity posts Finish after a successful reset.
	 */
	public void onEventMainThread(AppBusEvent.Finish finish){
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register in onCreate so the destroyed activity gets no more events.
		EventBus.getDefault().unregister(this);
	}
}
