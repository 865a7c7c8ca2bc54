/*
 * Runs the same phone sign-up flow as a fragment, adding a repeated-password check and a chat
 * login at the end. sendCode posts the number to /user/reg/check and starts a 60-second resend
 * countdown. reg validates the agreement box, the code, the password length and the match of both
 * passwords, then posts the number and code to /user/reg/reg. On success, addUserInfo posts the
 * password and number to /user/info/add. regSuccess then logs into the Hyphenate chat client with
 * the returned user id and the password, and MyHandler turns the login result into UI work:
 * opening MainActivity or showing a failure message. The phone, password and vc fields pass input
 * between these steps.
 */
package com.lordara.lordara.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.base.WebViewActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

public class RegistFragment extends BaseFragment {
    private TextView resendButton;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText repasswordEdit;
    private EditText codeEdit;
    private TextView confirmButton;
    private String phone;
    private String password;
    private String vc;
    private TextView agreeText;
    private CheckBox agreeBox;
    private TimeCount time;
    /**
     * Looked up in the host activity's view tree, not in mainView, so scroll_view must exist in
     * the activity's layout.
     */
    private ScrollView mScrollView;

    /**
     * Plain factory: builds a fragment with no arguments bundle.
     */
    public static RegistFragment getInstance() {
        RegistFragment fragment = new RegistFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regist, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView runs here, after onCreateView has inflated the layout, because it looks up
        // views in both the fragment and the host activity.
        initView();
    }

    protected View getLoadingTargetView() {
        return null;
    }

    protected void initView() {
        mScrollView=(ScrollView)mActivity.findViewById(R.id.scroll_view);
        resendButton = (TextView) mainView.findViewById(R.id.resend_button);
        phoneEdit = (EditText) mainView.findViewById(R.id.phone_edit);
        passwordEdit = ((EditText) mainView.findViewById(R.id.password_edit));
        repasswordEdit = ((EditText) mainView.findViewById(R.id.repassword_edit));
        codeEdit = ((EditText) mainView.findViewById(R.id.code_edit));
        agreeText = ((TextView) mainView.findViewById(R.id.agree_text));
        agreeBox = (CheckBox) mainView.findViewById(R.id.agree_box);

        confirmButton = (TextView) mainView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(buttonOnClickListener);
        resendButton.setOnClickListener(buttonOnClickListener);
        agreeText.setOnClickListener(buttonOnClickListener);

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND)
                    sendCode();
                return false;
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND)
                    reg();
                return false;
            }
        });
        // When the phone field gains focus, it waits 200 ms, then scrolls by the view's measured
        // height and calls openInput on the field. ScrollView clamps scrollTo to its content
        // range, so this ends at the lowest reachable position.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    phoneEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0,mScrollView.getMeasuredHeight());
                            openInput(phoneEdit);
                        }
                    },200);
                }
            }
        });
    }

    /**
     * A single listener serves resend, confirm and the agreement text, dispatching on the view id;
     * the agreement case opens WebViewActivity with url and title extras.
     */
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_button:
                    mActivity.finish();
                    break;
                case R.id.resend_button:
                    sendCode();
                    break;
                case R.id.confirm_button:
                    reg();
                    break;
                case R.id.agree_text:
                    Intent intent = new Intent(mActivity, WebViewActivity.class);
                    intent.putExtra("url", "http://text.vendor-site.example/register_deal.html");
                    intent.putExtra("title", "用户协议");

                    startActivity(intent);
                    break;
            }
        }
    };

    private void sendCode() {
        // phone is assigned only here in this class, so reg and addUserInfo send the number read
        // by the last sendCode call, not what the field holds at confirm time.
        phone = phoneEdit.getText().toString().trim();
        // Only length is checked: any 11 trimmed characters go to the server; any other length
        // shows a message and refocuses the field without a request.
        if (phone.length() != 11) {
            AppUtils.showMsgCenter(mActivity, "手机号码必须为11位");
            phoneEdit.requestFocus();
        } else {
            new HttpHelper(mActivity).post(Request.getRequset("/user/reg/check"), "获取中...", new AbstractHttpListener() {
                @Override
                public void doInUI(Request request, Response response) {
                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                        AppUtils.showMsgCenter(mActivity, "验证码短信发送成功");

                        // Cancelling the earlier timer keeps two countdowns from writing to the
                        // same button at once.
                        if (time != null) {
                            time.cancel();
                            time = null;
                        }
                        time = new TimeCount(60000, 1000);
                        time.start();
                    } else {
                        phoneEdit.requestFocus();
                        AppUtils.showMsgCenter(mActivity, response.getMsg());
                    }
                }

                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    TreeMap<String, Object> map = new TreeMap<String, Object>();
                    map.put("p", phone);

                    return map;
                }

            });
        }
    }

    private void reg() {
        vc = codeEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        // Both entries are trimmed before comparing, so "abc123" and "abc123 " count as equal.
        String repassword = repasswordEdit.getText().toString().trim();

        // The first failing rule shows its message and stops, with no request: agreement, code of
        // exactly 4 characters, password of 6 to 16 inclusive, then equality of the two passwords.
        if (!agreeBox.isChecked()) {
            AppUtils.showMsgCenter(mActivity, "请先同意使用条款");
        } else if (vc.length() != 4) {
            AppUtils.showMsgCenter(mActivity, "短信验证码为4位");
        } else if (password == null || password.length() < 6 || password.length() > 16) {
            AppUtils.showMsgCenter(mActivity, "密码为6~16位");
        } else if (!password.equals(repassword)) {
            AppUtils.showMsgCenter(mActivity, "两次密码不一致");
        } else {
            // The dialog stays up through the registration request, the info request and the chat
            // login; every failure branch dismisses it, and so does MyHandler's success case.
            showProgressDialog("注册中...");
            new HttpHelper(mActivity).post(Request.getRequset("/user/reg/reg"), new AbstractHttpListener() {
                @Override
                public void doInUI(Request request, Response response) {
                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                        // The info request starts only after the server accepts the number and
                        // code; the password goes to the server only in that second request.
                        addUserInfo();
                    } else {
                        dismissProgressDialog();
                        AppUtils.showMsgCenter(mActivity, response.getMsg());
                    }
                }

                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    TreeMap<String, Object> map = new TreeMap<String, Object>();
                    map.put("p", phone);
                    map.put("vc", vc);
                    return map;
                }
            });
        }
    }

    private void addUserInfo() {
        new HttpHelper(mActivity).post(Request.getRequset("/user/info/add"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    User user = response.modelFrom(User.class, "user");
                    // The user comes from the reply's "user" object, while its tk token is read
                    // from the top level of the same JSON.
                    user.tk = JSONUtil.getString(response.jSON(), "tk");
                    // The dialog is left open here; MyHandler dismisses it after the chat login
                    // answers.
                    regSuccess(user);
                } else {
                    dismissProgressDialog();
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> map = new TreeMap<String, Object>();
                map.put("pw", password);
                map.put("p", phone);
                return map;
            }
        });
    }

    private void regSuccess(User loginUser) {
        final User user = loginUser;
        // Handler() binds to the Looper of the thread running regSuccess, here the one running
        // doInUI. The login callbacks only send message codes, so all view and navigation work
        // runs in handleMessage on that thread.
        final MyHandler handler = new MyHandler(loginUser);
        // "" + user.ui turns the id into the chat user name (e.g. 42 becomes "42"), and the
        // password is the one kept by reg.
        EMClient.getInstance().login("" + user.ui, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The user is stored only when the chat login succeeds. On failure nothing is
                // saved, even though the server account already exists.
                SharePrefUtil.getInstance().saveLoginUser(user);
                handler.sendEmptyMessage(1);
                AppUtils.log("登陆聊天服务器成功！");
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String message) {
                handler.sendEmptyMessage(2);
                AppUtils.log("登陆聊天服务器失败！");
            }
        });
    }

    // 1: chat login succeeded, 2: chat login failed
    class MyHandler extends Handler {
        /**
         * Kept so the success branch can set the chat nickname from this user's un.
         */
        private final User loginUser;

        MyHandler(User loginUser) {
            this.loginUser = loginUser;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The nickname is set and groups and conversations are loaded before
                    // MainActivity starts.
                    EMClient.getInstance().updateCurrentUserNick(loginUser.un);
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();

                    // doFinish is called before MainActivity is started.
                    OutingApplication.getInstance().doFinish();

                    Intent intent = new Intent(mActivity, MainActivity.class);
                    startActivity(intent);

                    dismissProgressDialog();
                    break;
                case 2:
                    // On chat login failure, the fragment stays on screen with the dialog
                    // dismissed and a message reporting that registration succeeded but login did
                    // not.
                    AppUtils.showMsgCenter(mActivity, "注册成功，登录失败！");
                    dismissProgressDialog();
                    break;
            }
        }
    }

    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the 60 seconds end, the resend text is restored from resources and the button
            // becomes clickable again.
            resendButton.setText(getResources().getString(R.string.resend_text));
            resendButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            resendButton.setClickable(false);
            // Integer division truncates, e.g. 59600 ms left gives 59 and shows "( 59s )".
            resendButton.setText("( " + millisUntilFinished / 1000 + "s )");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here stops pending ticks from touching the button after the fragment is
        // destroyed.
        if (time != null) {
            time.cancel();
            time = null;
        }
    }
}
