/*
 * Drives a phone-number sign-up screen in three network steps. sendCode posts the trimmed number
 * to /user/reg/check and starts a 60-second resend countdown. reg checks the agreement box, a
 * 4-character code and a 6 to 16 character password, then posts the number and code to
 * /user/reg/reg. On success, addUserInfo posts the password and number to /user/info/add. A good
 * reply to that last step stores the returned user with its tk and opens MainActivity.
 */
package com.lordara.lordara.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.base.WebViewActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

public class RegistActivity extends BaseActionBarActivity {
    private TextView resendButton;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private TextView confirmButton;
    /**
     * These hold the input read when a request is built; the anonymous listeners' getParams
     * methods read these fields later, not the views, so reg must fill them before posting.
     */
    private String phone;
    private String password;
    private String vc;
    private TextView agreeText;
    private CheckBox agreeBox;
    /**
     * Countdown that locks the resend button; sendCode cancels any earlier one before starting a
     * new one, and onDestroy cancels it.
     */
    private TimeCount time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_regist);
        // Must follow setContentView, because every findViewById in initView needs the inflated
        // layout.
        initView();
    }

    protected void initView() {
        resendButton = (TextView) findViewById(R.id.resend_button);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        passwordEdit = ((EditText) findViewById(R.id.password_edit));
        codeEdit = ((EditText) findViewById(R.id.code_edit));
        agreeText = ((TextView) findViewById(R.id.agree_text));
        agreeBox = (CheckBox) findViewById(R.id.agree_box);

        findViewById(R.id.left_button).setOnClickListener(buttonOnClickListener);
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(buttonOnClickListener);
        resendButton.setOnClickListener(buttonOnClickListener);
        agreeText.setOnClickListener(buttonOnClickListener);

        // The keyboard's send action in the phone field requests a code; returning false leaves
        // the event unconsumed, so the default editor handling still runs.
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
        // Taps on the root layout outside the input fields call closeInput.
        findViewById(R.id.root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeInput();
            }
        });
    }

    /**
     * A single listener serves the back button, resend, confirm and agreement text, dispatching on
     * the view id; the agreement case opens WebViewActivity with url and title extras.
     */
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_button:
                    finish();
                    break;
                case R.id.resend_button:
                    sendCode();
                    break;
                case R.id.confirm_button:
                    reg();
                    break;
                case R.id.agree_text:
                    Intent intent = new Intent(RegistActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "http://f.vendor.example/html/agreement.html");
                    intent.putExtra("title", "用户协议");

                    startActivity(intent);
                    break;
            }
        }
    };

    private void sendCode() {
        phone = phoneEdit.getText().toString().trim();
        // Only the length of the trimmed text is checked, so any 11 characters go to the server;
        // any other length shows a message and refocuses the field without sending a request.
        if (phone.length() != 11) {
            AppUtils.showMsgCenter(RegistActivity.this, "手机号码必须为11位");
            phoneEdit.requestFocus();
        } else {
            // The string argument is a loading text handed to HttpHelper; success is decided by
            // the reply's success code, not by the request completing.
            new HttpHelper(this).post(Request.getRequset("/user/reg/check"), "获取中...", new AbstractHttpListener() {
                @Override
                public void doInUI(Request request, Response response) {
                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                        AppUtils.showMsgCenter(RegistActivity.this, "验证码短信发送成功");

                        // Cancelling the earlier timer keeps two countdowns from writing to the
                        // same button at once.
                        if (time != null) {
                            time.cancel();
                            time = null;
                        }
                        // Sixty seconds in one-second steps, so onTick fires about once a second
                        // until onFinish.
                        time = new TimeCount(60000, 1000);
                        time.start();
                    } else {
                        phoneEdit.requestFocus();
                        AppUtils.showMsgCenter(RegistActivity.this, response.getMsg());
                    }
                }

                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    // TreeMap keeps keys in sorted order, so with several parameters they are
                    // always built in the same order.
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
        phone = phoneEdit.getText().toString().trim();

        // Rules are checked in this order and the first failure shows its message and sends
        // nothing: agreement, then code length, then password length.
        if (!agreeBox.isChecked()) {
            AppUtils.showMsgCenter(RegistActivity.this, "请先同意使用条款");
        } else if (vc.length() != 4) {
            AppUtils.showMsgCenter(RegistActivity.this, "短信验证码为4位");
        } else if (password == null || password.length() < 6 || password.length() > 16) {
            AppUtils.showMsgCenter(RegistActivity.this, "密码为6~16位");
        } else {
            // The dialog stays up across both chained requests; each failure branch dismisses it,
            // and so does the final success.
            showProgressDialog("注册中...");
            new HttpHelper(this).post(Request.getRequset("/user/reg/reg"), new AbstractHttpListener() {
                @Override
                public void doInUI(Request request, Response response) {
                    if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                        // The second request starts only after the server accepts the code, and it
                        // carries the password that this request leaves out.
                        addUserInfo();
                    } else {
                        dismissProgressDialog();
                        AppUtils.showMsgCenter(RegistActivity.this, response.getMsg());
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
        new HttpHelper(this).post(Request.getRequset("/user/info/add"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    dismissProgressDialog();
                    // The user comes from the reply's "user" object, while its tk token is read
                    // from the top level of the same JSON.
                    User user = response.modelFrom(User.class, "user");
                    user.tk = JSONUtil.getString(response.jSON(), "tk");

                    // The user is saved before MainActivity starts.
                    SharePrefUtil.getInstance().saveLoginUser(user);

                    OutingApplication.getInstance().doFinish();

                    Intent intent = new Intent(RegistActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    dismissProgressDialog();
                    AppUtils.showMsgCenter(RegistActivity.this, response.getMsg());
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
            // Integer division truncates, e.g. 59600 ms left gives 59600 / 1000 = 59 and shows "(
            // 59s )".
            resendButton.setText("( " + millisUntilFinished / 1000 + "s )");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here stops pending ticks from touching the button after the activity is gone.
        if (time != null) {
            time.cancel();
            time = null;
        }
    }
}
