/*
 * Shows the phone-and-password login screen and also completes third-party logins. A typed login
 * is checked in doLoginAction and posted by doLogin. The WeChat, QQ and Weibo buttons start each
 * helper's own login, and its result comes back as a UserEvent that sets openUser and runs
 * doLoginOther. Both paths end in loginSuccess, which saves the user, opens MainActivity, then
 * logs into the Hyphenate chat server with the password field and reports back through MyHandler.
 * The fragment stays registered on EventBus from onActivityCreated until onDestroy.
 */
package com.lordara.lordara.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.QQShareHelper;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.helper.WeiboShareHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.utils.AppUtils;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment{
	private EditText phoneEdit;
	private EditText passwordEdit;
	private TextView forgetButotn;
	private TextView loginButton;
	private TextView weixinButton;
	private TextView qqButton;
	private TextView weiboButton;
	private ScrollView mScrollView;
	
	/**
	 * Starts as the phone last saved in preferences, then holds the trimmed input from
	 * doLoginAction; doLogin sends it as "p".
	 */
	private String phone;
	/**
	 * Sent as "pw" by doLogin and reused by loginSuccess as the chat-server password; doLoginOther
	 * overwrites it with openUser.oui before that call.
	 */
	private String password;
	/**
	 * Set from a type 2 UserEvent just before doLoginOther, whose params and success branch both
	 * read it.
	 */
	private User openUser;
	
	/**
	 * Non-null only after the Weibo button was tapped, so onActivityResult forwards results to
	 * Weibo only when that login was the last one started.
	 */
	SsoHandler ssoHandler;

	public static LoginFragment getInstance(){		
		LoginFragment fragment = new LoginFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventBus.getDefault().register(this);
		// Read before initView so the phone field can be prefilled with it.
		phone = SharePrefUtil.getInstance().getLoginPhone();
		initView();
	}
	
	@Override
	protected View getLoadingTargetView() {
		return null;
	}
	
	private void initView(){
		mScrollView = (ScrollView)mActivity.findViewById(R.id.scroll_view);
		phoneEdit = (EditText)mainView.findViewById(R.id.phone_edit);
		passwordEdit = (EditText)mainView.findViewById(R.id.password_edit);
		forgetButotn = (TextView)mainView.findViewById(R.id.forget_button);
		loginButton = (TextView)mainView.findViewById(R.id.login_button);
		weixinButton = (TextView)mainView.findViewById(R.id.weixin_button);
		qqButton = (TextView)mainView.findViewById(R.id.qq_button);
		weiboButton = (TextView)mainView.findViewById(R.id.weibo_button);
		
		phoneEdit.setText(phone);
		// Puts the cursor after the prefilled number; when phone is null the cursor goes to 0.
		phoneEdit.setSelection(phone == null ? 0 : phone.length());
		
		
		loginButton.setOnClickListener(buttonOnClickListener);
		forgetButotn.setOnClickListener(buttonOnClickListener);
		weixinButton.setOnClickListener(buttonOnClickListener);
		qqButton.setOnClickListener(buttonOnClickListener);
		weiboButton.setOnClickListener(buttonOnClickListener);
		
		// Lets the keyboard's send action submit the same way as the login button; returning false
		// leaves the IME's default handling in place.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND){
					doLoginAction();
				}
				return false;
			}
		});
		
		//当phone得到焦点时，必须要向上滚动一点，方便看到正在输入的内容
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Scrolls after a 200 ms delay by 80 dp converted to pixels, e.g. 160 px at
				// density 2.0.
				if(hasFocus)
					phoneEdit.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mScrollView.scrollBy(0, (int)(80 * AppUtils.getDensity()));							
						}
					}, 200);						
			}
		});
	}
	
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.forget_button:
				Intent intent = new Intent(mActivity, PassFindActivity.class);
				startActivity(intent);
				break;
			case R.id.login_button:
				doLoginAction();
				break;
			case R.id.weixin_button:
				// Clearing ssoHandler keeps a later activity result from reaching a Weibo handler
				// left over from an earlier tap.
				ssoHandler = null;
				WXShareHelper.getInstance().login(mActivity);
				break;
			case R.id.qq_button:
				ssoHandler = null;
				QQShareHelper.getInstance().login(mActivity);
				break;
			case R.id.weibo_button:
				WeiboShareHelper weiboShareHelper = WeiboShareHelper.getAuthInstance(mActivity);
				// Kept so onActivityResult can pass the Weibo authorization result back to the
				// SDK.
				ssoHandler = weiboShareHelper.getSsoHandler();
				weiboShareHelper.login();
				break;
			}
		}
	};
	
	/**
	 * Validates before any request: an empty trimmed phone, or a password shorter than 6 chars
	 * (e.g. "abc12", length 5), only shows a message. Valid input is saved as the login phone
	 * before the request, so it prefills the field next time even if this login fails.
	 */
	private void doLoginAction(){
		phone = phoneEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		if(phone.length() == 0)AppUtils.showMsgCenter(mActivity, "用户名不能为空");
		else if(password.length() < 6)AppUtils.showMsgCenter(mActivity, "密码至少为6位");
		else {
			closeInput();
			SharePrefUtil.getInstance().setLoginPhone(phone);
			doLogin();
		}
	}
	
	private void doLogin(){
		showProgressDialog("登录中...");
		HttpHelper mHttpHelper = new HttpHelper(mActivity);
		mHttpHelper.post(Request.getRequset("/user/login/bp"), new AbstractHttpListener() {
			// Carries the model parsed in doInBackground, with the response's "tk" value attached,
			// over to doInUI; both methods test the same success status.
			private User user;
			@Override
			public void doInBackground(Request request, Response response) {
				if(response.getSuccess() == Constants.STATUS_SUCCESS){
					user = response.modelFrom(User.class, "user");
					JSONObject dataJson = response.jSON();	
					user.tk = JSONUtil.getString(dataJson, "tk");
				}
			}
			
			@Override
			public void doInUI(Request request, Response response) {
				// On failure the dialog is dismissed here; on success loginSuccess dismisses it.
				if(response.getSuccess() == Constants.STATUS_SUCCESS){
					loginSuccess(user);
				}else{
					AppUtils.showMsgCenter(mActivity, response.getMsg());
					dismissProgressDialog();
				}
			}
			
			// Reads the phone and password fields set by doLoginAction, so doLogin must run after
			// those assignments.
			public java.util.TreeMap<String,Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("p", phone);
				params.put("pw", password);
				return params;
			};
		});
	}
	
	//第三方登陆
	private void doLoginOther(){
		// Needs openUser set first. Sends its oui, ot, un, iu and ug fields to the open-login
		// endpoint and parses the reply the same way doLogin does.
		showProgressDialog("登录中...");
		HttpHelper mHttpHelper = new HttpHelper(mActivity);
		mHttpHelper.post(Request.getRequset("/user/open/login"), new AbstractHttpListener() {
			private User user;
			@Override
			public void doInBackground(Request request, Response response) {
				if(response.getSuccess() == Constants.STATUS_SUCCESS){
					user = response.modelFrom(User.class, "user");
					JSONObject dataJson = response.jSON();	
					user.tk = JSONUtil.getString(dataJson, "tk");
				}
			}
			
			@Override
			public void doInUI(Request request, Response response) {
				if(response.getSuccess() == Constants.STATUS_SUCCESS){
					// loginSuccess logs into the chat server with password, so for an open login
					// the oui value takes that role.
					password = openUser.oui;
					loginSuccess(user);
				}else{
					dismissProgressDialog();
					AppUtils.showMsgCenter(mActivity, response.getMsg());
				}
			}
			
			public java.util.TreeMap<String,Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("oui", openUser.oui);
				params.put("ot", openUser.ot);
				params.put("un", openUser.un);
				params.put("iu", openUser.iu);
				params.put("ug", openUser.ug);
				return params;
			};
		});
	}
	
	/**
	 * Runs on a successful reply from either login path. The user is stored in loginUser and in
	 * preferences before MainActivity starts. Analytics and the chat login then use the string
	 * form of loginUser.ui, with whatever the password field holds at this point.
	 */
	private void loginSuccess(User loginUser){
		dismissProgressDialog();
		this.loginUser = loginUser;
		SharePrefUtil.getInstance().saveLoginUser(loginUser);
		OutingApplication.getInstance().doFinish();
		
		Intent intent = new Intent(mActivity, MainActivity.class);			
		startActivity(intent);
		
		// A Handler built with no arguments binds to the calling thread's Looper, so the chat
		// callbacks hand their follow-up to that thread as messages 1 and 2.
		MyHandler handler = new MyHandler();
		
		//登陆统计
		MobclickAgent.onProfileSignIn(""+loginUser.ui);
		//登陆环信
		EMClient.getInstance().login(""+loginUser.ui, password, new EMCallBack() {//回调
			@Override
			public void onSuccess() {
				AppUtils.log("登陆聊天服务器成功！");
				handler.sendEmptyMessage(1);
			}
			@Override
			public void onProgress(int progress, String status) {
			}
			@Override
			public void onError(int code, String message) {
				AppUtils.log("登陆聊天服务器失败！");
				handler.sendEmptyMessage(2);
			}
		});
	}
	
	/**
	 * EventBus calls this on the main thread; only type 2 events start the open login, and other
	 * types are ignored here.
	 */
	public void onEventMainThread(AppBusEvent.UserEvent userEvent){
		if(userEvent.type == 2){
			openUser = userEvent.user;
			doLoginOther();
		}		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the register in onActivityCreated so no events reach the destroyed fragment.
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(ssoHandler != null)
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	}
	
	/**
	 * Message 1 follows a chat login success: it sets the nickname from loginUser.un, then loads
	 * groups and conversations. Message 2 shows a failure message, and any other code is ignored.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				EMClient.getInstance().updateCurrentUserNick(loginUser.un);
				EMClient.getInstance().groupManager().loadAllGroups();
				EMClient.getInstance().chatManager().loadAllConversations();  
				break;
			case 2:
				AppUtils.showMsgCenter(mActivity, "登录聊天服务器失败！");
				break;
			default:
				break;
			}
		}
	}
	
}
