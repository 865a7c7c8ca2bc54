/*
 * Resets a password by SMS code. passVerify sends a code to the typed phone and starts a 60-second
 * countdown that blocks the resend button. resetPassword checks the code and new password before
 * passReset posts phone, password and code. phone comes from the "phone" extra at start and is
 * replaced on each passVerify call. A successful reset posts a Finish event on EventBus, so
 * listening screens close along with this one, and the timer is cancelled in onDestroy.
 */
package com.lordara.lordara.ui.user;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class PassFindActivity extends BaseActionBarActivity{
	private EditText phoneEdit;
	private EditText passwordEdit;
	private EditText codeEdit;
	private TextView resendButton;
	private TextView confirmButton;
	/**
	 * The countdown currently running, or null; a new one always cancels the old one first, so at
	 * most one runs.
	 */
	private TimeCount time;
	
	private String phone;
	private String password;
	private String vc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passfind);
		// Filled by PassVerifyActivity after it has sent a code; the phone field is not set from
		// it.
		phone = getIntent().getStringExtra("phone");
		initView();
	}
	
	protected void initView() {
		resendButton = (TextView)findViewById(R.id.resend_button);
		phoneEdit = (EditText)findViewById(R.id.phone_edit);
		passwordEdit = (EditText)findViewById(R.id.password_edit);
		codeEdit = (EditText)findViewById(R.id.code_edit);
		
		//获取验证码的倒计时
		resendButton.setOnClickListener(buttonOnClickListener);
		//左上角的返回
		findViewById(R.id.left_button).setOnClickListener(buttonOnClickListener);
		confirmButton = (TextView)findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(buttonOnClickListener);
		
		//输完密码后发送验证码
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND){
					passVerify();
				}
				return false;
			}
		});
		
		// Send from the code field submits the reset, the same as the confirm button.
		codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND){
					resetPassword();
				}
				return false;
			}
		});
	}
			
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.left_button:				
				finish();
				break;
			case R.id.confirm_button:
				resetPassword();
				break;
			case R.id.resend_button:			
				passVerify();	
				break;
			}
		}
	};
	
	/**
	 * phone is not read here. It keeps the number passed by the verify screen, or the value from
	 * the last passVerify call.
	 */
	private void resetPassword(){		
		vc = codeEdit.getText().toString().trim();	
		password = passwordEdit.getText().toString().trim();
		
		// Example: code "123" fails the 4-char rule, and a 5-char or 17-char password fails the 6
		// to 16 range. Each failure moves focus to the field at fault.
		if(vc.length() != 4){
			AppUtils.showMsgCenter(this, "短信验证码为4位");
			codeEdit.requestFocus();
		}else if(password.length() < 6 || password.length() > 16){
			AppUtils.showMsgCenter(this, "密码为6~16位");
			passwordEdit.requestFocus();
		}else{
			passReset();
			closeInput();
		} 
	}
	
	private void passReset(){
		HttpHelper mHttpHelper = new HttpHelper(this);
		// Only doInUI is overridden, so the reply is read just for its status and message.
		mHttpHelper.post(Request.getRequset("/user/pass/reset"), "发送中...", new AbstractHttpListener() {
			
			@Override
			public void doInUI(Request request, Response response) {
				if(response.getSuccess() == Constants.STATUS_SUCCESS){
					// PassVerifyActivity finishes itself on this event, so both screens close
					// together.
					EventBus.getDefault().post(AppBusEvent.Finish.instance());
					finish();
				}
				else AppUtils.showMsgCenter(PassFindActivity.this, response.getMsg());
			}
			
			@Override
			public java.util.TreeMap<String,Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("p", phone);
				params.put("pw", password);
				params.put("vc", vc);
				return params;
			};
		});
	}
	
	private void passVerify(){
		phone = phoneEdit.getText().toString().trim();
		// Only the length is checked: any 11-character trimmed input is sent.
		if(phone.length() != 11){
			AppUtils.showMsgCenter(PassFindActivity.this, "手机号码不正确");
			phoneEdit.requestFocus();
		}else{
			HttpHelper mHttpHelper = new HttpHelper(this);
			mHttpHelper.post(Request.getRequset("/user/pass/verify"), "发送中...", new AbstractHttpListener() {
				
				@Override
				public void doInUI(Request request, Response response) {
					if(response.getSuccess() == Constants.STATUS_SUCCESS){
						AppUtils.showMsgCenter(PassFindActivity.this, "验证码短信发送成功");
						//倒计时60秒获取验证码
						if(time != null){
							time.cancel();
							time = null;
						}
						
						// 60000 ms counted in 1000 ms steps, so onTick runs about once a second.
						time = new TimeCount(60000, 1000);
						time.start();
					}else{
						AppUtils.showMsgCenter(PassFindActivity.this, response.getMsg());
						passwordEdit.requestFocus();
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
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops ticks from reaching resendButton after the activity is destroyed.
		if(time != null){
			time.cancel();
			time = null;
		}
	}
	
	class TimeCount extends CountDownTimer{
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the label and lets the user request another code.
			resendButton.setText(getResources().getString(R.string.resend_text));
			resendButton.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59500 ms left shows "( 59s )"; the button stays
			// unclickable on every tick until onFinish.
			resendButton.setClickable(false);
			resendButton.setText("( " + millisUntilFinished / 1000 + "s )");
		}
	}
}
