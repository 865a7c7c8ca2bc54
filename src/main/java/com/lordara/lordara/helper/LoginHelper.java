/*
 * Drives a phone-number plus SMS-code login screen inside an existing activity, with an
 * image-captcha dialog as a fallback when the SMS request is refused. getCode asks the server to
 * text a code and starts a 60 s resend countdown; if refused, showCodeDialog loads an image
 * captcha, and getWebCode sends it with the phone to request the SMS again. doLoginAction
 * validates input, then doLogin posts phone and code and hands the returned User to loginSuccess.
 * That method stores the user and either opens the profile-completion screen or signs into the
 * chat service, whose result is passed back through MyHandler. The captcha, phone and dialog-view
 * fields are shared across these steps.
 */
package com.lordara.lordara.helper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.base.WebViewActivity;
import com.lordara.lordara.ui.user.ReginfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.RegularUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class LoginHelper {
    private BaseActionBarActivity mActivity;
    private TextView loginButton, resendButton, agreeText;
    private EditText codeEdit, phoneEdit;
    /**
     * captcha holds the value returned by a successful SMS request and is reset to null whenever
     * the phone text changes; doLogin only uses it to choose between a "get a code first" prompt
     * and the server's message.
     */
    private String code, captcha = null, phone, imageCodeId;
    private CheckBox agreeBox;
    private TimeCount time;
    private User loginUser;
    /**
     * Created in loginSuccess, so it binds to the looper of the thread running that callback and
     * carries the chat-login result back there.
     */
    private MyHandler handler;
    private ScrollView mScrollView;
    /**
     * dialogCode and the four view fields below stay null until showCodeDialog first runs;
     * getImageCode and getWebCode use them, so they must not run before that.
     */
    private Dialog dialogCode;
    private EditText codeEditText;
    private ImageView codeImageView;
    private View dialogView;
    private TextView hintCodeTv;

    /**
     * The saved phone is read before initView so it can be written into the phone field; the
     * activity's layout must already be set, or every findViewById in initView returns null.
     */
    public LoginHelper(BaseActionBarActivity activity) {
        mActivity = activity;
        loginUser = SharePrefUtil.getInstance().getLoginUser();
        phone = SharePrefUtil.getInstance().getLoginPhone();
        initView();
    }

    private void initView() {
        mScrollView = (ScrollView) mActivity.findViewById(R.id.scroll_view);
        phoneEdit = (EditText) mActivity.findViewById(R.id.phone_edit);
        codeEdit = (EditText) mActivity.findViewById(R.id.code_edit);
        loginButton = (TextView) mActivity.findViewById(R.id.login_button);
        codeEdit = (EditText) mActivity.findViewById(R.id.code_edit);
        agreeText = (TextView) mActivity.findViewById(R.id.agree_text);
        agreeBox = (CheckBox) mActivity.findViewById(R.id.agree_box);
        resendButton = (TextView) mActivity.findViewById(R.id.resend_button);

        phoneEdit.setText(phone);
        // Puts the cursor after the restored number, for example at 11 for an 11-digit phone, and
        // at 0 when nothing was saved.
        phoneEdit.setSelection(phone == null ? 0 : phone.length());
        loginButton.setOnClickListener(buttonOnClickListener);
        resendButton.setOnClickListener(buttonOnClickListener);
        agreeText.setOnClickListener(buttonOnClickListener);
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the number discards the code obtained for the old number.
                captcha = null;
            }
        });

        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing the keyboard's Done key in the code field submits the login the same
                // way as the login button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doLoginAction();
                }
                // Returning false leaves the event unconsumed, so the default Done handling still
                // runs after the login starts.
                return false;
            }
        });

        // One listener instance serves both fields, so touch_flag counts touches on either field
        // and is never reset; it equals 2 only once, on the second event received overall.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            int touch_flag = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touch_flag++;
                // Each finger lift, plus that single second event, schedules the scroll.
                if (event.getAction() == MotionEvent.ACTION_UP || touch_flag == 2) {
                    phoneEdit.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Scrolls to the view's measured height, moving the content to its
                            // bottom 300 ms after the touch.
                            mScrollView.scrollTo(0, mScrollView.getMeasuredHeight());
                        }
                    }, 300);
                }
                // Returning false lets the EditText still take focus and place the cursor.
                return false;
            }
        };
        phoneEdit.setOnTouchListener(onTouchListener);
        codeEdit.setOnTouchListener(onTouchListener);
    }

    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_button:
                    doLoginAction();
                    break;
                case R.id.resend_button:
                    // The button stays disabled until getCode either rejects the input or gets a
                    // server response, which blocks a second request while one is pending.
                    resendButton.setEnabled(false);
                    getCode();
                    break;
                case R.id.agree_text:
                    Intent intent = new Intent(mActivity, WebViewActivity.class);
                    intent.putExtra("url", "http://docs.example/register_deal.html");
                    intent.putExtra("title", "用户协议");
                    mActivity.startActivity(intent);
                    break;
            }
        }
    };

    /**
     * 获取验证码
     */
    private void getCode() {
        // The phone is read again here because the field may have changed since construction.
        phone = phoneEdit.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            AppUtils.showMsgCenter(mActivity, "手机号不能为空");
            resendButton.setEnabled(true);
        } else if (!RegularUtil.isMobileNO(phone)) {
            AppUtils.showMsgCenter(mActivity, "请输入正确的手机号");
            phoneEdit.requestFocus();
            resendButton.setEnabled(true);
        } else {
            // The second argument is the progress text shown while the request is in flight.
            new HttpHelper(mActivity).post(
                    Request.getRequset("/user/register/"), "获取中...",
                    new AbstractHttpListener() {

                        @Override
                        public void doInUI(Request request, Response response) {
                            int status = response.getSuccess();
                            // Re-enabled on success and failure alike; on success the countdown
                            // then makes it unclickable during each tick.
                            resendButton.setEnabled(true);
                            if (status == Constants.STATUS_SUCCESS) {
                                AppUtils.showMsgCenter(mActivity, "验证码短信发送成功");
                                captcha = JSONUtil.getString(response.jSON(), "captcha");
                                // Cancelling any running countdown first keeps two timers from
                                // writing to the button at once.
                                if (time != null) {
                                    time.cancel();
                                    time = null;
                                }
                                // 60000 ms at 1000 ms steps gives about sixty ticks before
                                // onFinish restores the button.
                                time = new TimeCount(60000, 1000);
                                time.start();
                            } else {
                                // A refused SMS request falls back to the image captcha; closing
                                // the keyboard first keeps it from covering the dialog.
                                mActivity.closeInput();
                                showCodeDialog();
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<>();
                            // The phone is not sent as typed: its numeric value is doubled and
                            // written in hex, so 10 would be sent as "14". Long.valueOf needs the
                            // trimmed text to parse as a long.
                            String value = Long.toHexString(Long.valueOf(phone) * 2);
                            params.put("phone", value);
                            return params;
                        }
                    });
        }
    }

    /**
     * 获取图片验证码
     */
    private void getImageCode() {
        // Runs both from the dialog's first display and from its refresh link; it only fills
        // codeImageView, which exists once showCodeDialog has inflated the dialog.
        phone = phoneEdit.getText().toString().trim();
        new HttpHelper(mActivity).post(Request.getRequset("/image/captcha/"),
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status == Constants.STATUS_SUCCESS) {
                            // 执行成功
                            imageCodeId = JSONUtil.getString(response.jSON(), "id");
                            String imageCodeBaseString = JSONUtil.getString(response.jSON(), "image_captcha");
                            // The image arrives as Base64 text in the response; it is decoded to
                            // bytes and then to a Bitmap for the dialog.
                            byte[] bytes = Base64.decode(imageCodeBaseString, Base64.DEFAULT);
                            Bitmap imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            codeImageView.setImageBitmap(imageBitmap);
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<>();
                        params.put("phone", phone);
                        return params;
                    }
                });
    }

    /**
     * 获取验证码(图片验证码)
     */
    private void getWebCode() {
        phone = phoneEdit.getText().toString().trim();
        // Reads the typed image code; this field comes from the dialog, so the method is only
        // reachable from the dialog's Send key.
        final String imageCodeStr = codeEditText.getText().toString().trim();

        if (TextUtils.isEmpty(phone)) {
            AppUtils.showMsgCenter(mActivity, "手机号不能为空");
        } else if (!RegularUtil.isMobileNO(phone)) {
            AppUtils.showMsgCenter(mActivity, "请输入正确的手机号");
            phoneEdit.requestFocus();
        } else if (TextUtils.isEmpty(imageCodeStr)) {
            AppUtils.showMsgCenter(mActivity, "请输入图片验证码");
        } else {
            new HttpHelper(mActivity).post(
                    Request.getRequset("/user/register/"), "获取中...",
                    new AbstractHttpListener() {

                        @Override
                        public void doInUI(Request request, Response response) {
                            int status = response.getSuccess();
                            // On success the dialog closes but no resend countdown starts, unlike
                            // getCode.
                            if (status == Constants.STATUS_SUCCESS) {
                                AppUtils.showMsgCenter(mActivity, "验证码短信发送成功");
                                captcha = JSONUtil.getString(response.jSON(), "captcha");
                                dialogCode.cancel();
                            } else if (status == -2010) {
                                AppUtils.showMsgCenter(mActivity, "图片验证码错误");
                                hintCodeTv.setTextColor(Color.RED);
                            } else {
                                // Other failures show the server message, or a generic one when it
                                // is empty.
                                if (TextUtils.isEmpty(response.getMsg())) {
                                    AppUtils.showMsgCenter(mActivity, "获取验证码失败");
                                } else {
                                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                                }
                            }
                        }

                        @Override
                        public TreeMap<String, Object> getParams(Request request) {
                            TreeMap<String, Object> params = new TreeMap<>();
                            params.put("phone", phone);
                            params.put("image_captcha", imageCodeStr);
                            return params;
                        }
                    });
        }
    }

    //  显示图片验证码
    public void showCodeDialog() {
        // Later calls reuse the dialog built on the first call: they clear the old input, show it
        // again and fetch a fresh image.
        if (dialogCode != null) {
            codeEditText.setText("");
            dialogCode.show();
            getImageCode();
        } else {
            // First call: inflate the dialog content and keep references to the hint, input and
            // image views used by the image-code methods.
            dialogView = mActivity.getLayoutInflater().inflate(R.layout.login_iamge_code_layout, null);
            hintCodeTv = (TextView) dialogView.findViewById(R.id.login_image_code_hint_tv);
            codeEditText = (EditText) dialogView.findViewById(R.id.login_image_code_content_et);
            codeImageView = (ImageView) dialogView.findViewById(R.id.login_image_code_image);
            codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's Send action submits the image code.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // 网络验证图片验证码
                        getWebCode();
                    }
                    return false;
                }
            });

            TextView refreshTv = (TextView) dialogView.findViewById(R.id.login_image_code_refrsh_tv);
            refreshTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            refreshTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The refresh link is disabled for 2 s after each tap to stop repeated image
                    // requests; the Handler is created here on the click thread.
                    v.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 防止重复点击
                            v.setEnabled(true);
                        }
                    }, 2000);
                    getImageCode();
                }
            });
            dialogView.findViewById(R.id.login_image_code_close_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogCode.cancel();
                }
            });

            // The dialog is built and shown by DialogImpl; the image request follows so the
            // picture fills in once loaded.
            dialogCode = DialogImpl.showViewInoutDialog(mActivity, dialogView);

            getImageCode();
        }
    }


    /**
     * 登陆功能
     */
    private void doLoginAction() {
        phone = phoneEdit.getText().toString().trim();
        code = codeEdit.getText().toString().trim();

        // Checks run in order, so only the first failing rule is reported: agreement box, empty
        // phone, phone format, then empty code.
        if (!agreeBox.isChecked()) {
            AppUtils.showMsgCenter(mActivity, "请先同意使用条款");
        } else if (TextUtils.isEmpty(phone)) {
            AppUtils.showMsgCenter(mActivity, "手机号不能为空");
        } else if (!RegularUtil.isMobileNO(phone)) {
            AppUtils.showMsgCenter(mActivity, "请输入正确的手机号");
        } else if (TextUtils.isEmpty(code)) {
            AppUtils.showMsgCenter(mActivity, "验证码不能为空");
        } else {
            mActivity.closeInput();
            // The phone is saved before the request, so it is restored on the next visit even if
            // the login fails.
            SharePrefUtil.getInstance().setLoginPhone(phone);
            doLogin();
        }
    }

    private void doLogin() {
        // The progress dialog is closed on failure here, or in loginSuccess on success.
        mActivity.showProgressDialog("登录中...");
        new HttpHelper(mActivity).post(Request.getRequset("/user/login/"), new AbstractHttpListener() {

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    // The User comes from the "user" object, while the tokens and chat password
                    // are separate top-level fields copied onto it.
                    User user = response.modelFrom(User.class, "user");
                    user.tk = JSONUtil.getString(response.jSON(), "access_token");
                    user.refresh_token = JSONUtil.getString(response.jSON(), "refresh_token");
                    user.hxpw = JSONUtil.getString(response.jSON(), "hxpw");
                    loginSuccess(user);
                } else {
                    mActivity.dismissProgressDialog();
                    // If no SMS code was received in this session, the failure is shown as a
                    // prompt to get one instead of the server's message.
                    if (captcha == null) {
                        AppUtils.showMsg(mActivity, "请先获取验证码！");
                    } else {
                        AppUtils.showMsgCenter(mActivity, response.getMsg());
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("phone", phone);
                params.put("captcha", code);
                return params;
            }
        });
    }

    private void loginSuccess(User user) {
        mActivity.dismissProgressDialog();
        // The user is stored and the UserEvent is posted before branching, so both paths below see
        // a saved login.
        SharePrefUtil.getInstance().saveLoginUser(user);
        EventBus.getDefault().post(new AppBusEvent.UserEvent(6));

        // An empty user.un sends the user to the profile screen with this User as an extra, and
        // chat login is skipped.
        if (TextUtils.isEmpty(user.un)) {
            Intent regInfo = new Intent(mActivity, ReginfoActivity.class);
            regInfo.putExtra("loginUser", user);
            mActivity.startActivity(regInfo);
            mActivity.finish();
        } else {
            loginUser = user;
            // The handler is created before the chat login call so its callbacks can post to it.
            handler = new MyHandler();
            MobclickAgent.onProfileSignIn("" + user.ui);
            // Signs into the chat service with the user id as the account and the hxpw field as
            // the password; its callbacks only send message 1 or 2 to MyHandler.
            EMClient.getInstance().login(user.ui + "", user.hxpw, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // 异步获取群聊和会话列表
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
            // The activity finishes without waiting for the chat login to finish; the result still
            // reaches MyHandler.
            mActivity.finish();
        }
    }

    /**
     * 倒计时
     *
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 构造函数的第一个参数为总的计时时长，第二个参数为计时的间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            resendButton.setText(mActivity.getResources().getString(R.string.resend_text));
            // Clickability is restored here after onTick set it false; enabled state is managed
            // separately in getCode.
            resendButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            resendButton.setClickable(false);
            // Integer division truncates, so 59400 ms remaining shows as "( 59s )".
            resendButton.setText("( " + millisUntilFinished / 1000 + "s )");// 这里是设置button显示剩余秒数的
        }
    }

    /**
     * Handles the two chat-login outcomes posted from loginSuccess on the thread where the handler
     * was created.
     */
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // After a chat login succeeds, sets the nickname from loginUser.un, loads local
                // groups and conversations, and turns on auto-login.
                case 1:
                    // 更新当前用户昵称并加载群组和会话
                    EMClient.getInstance().updateCurrentUserNick(loginUser.un);
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();
                    EMClient.getInstance().getOptions().setAutoLogin(true);
                    break;
                case 2:
                    AppUtils.showMsgCenter(mActivity, "登陆聊天服务器失败！");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The activity should call this when it is destroyed so the countdown stops updating the
     * resend button.
     */
    public void onDestroy() {
        if (time != null) {
            time.cancel();
            time = null;
        }
    }
}
