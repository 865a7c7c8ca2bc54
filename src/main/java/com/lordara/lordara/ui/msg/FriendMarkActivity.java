/*
 * Lets the user change the alias shown for one other user and sends it to the server. The target
 * id and the current alias arrive as the intent extras "ui" and "name". Both the keyboard's Done
 * key and the title bar's right button call doApply. doApply posts the text and, on success,
 * announces the change over EventBus and closes the screen.
 */
package com.lordara.lordara.ui.msg;

import android.os.Bundle;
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
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class FriendMarkActivity extends BaseBackTextActivity {

    private EditText editText;
    private int ui;
    private String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendmark);
        // A missing extra leaves ui at -1, and that value is sent to the server unchanged.
        ui = getIntent().getIntExtra("ui", -1);
        name = getIntent().getStringExtra("name");
        initView();
    }

    private void initView() {
        initBackView();
        editText = (EditText) findViewById(R.id.edit_text);

        titleText.setText("设置备注");
        rightButton.setText("确定");

        // Prefills the field with the current alias; a null name leaves it empty.
        editText.setText(name);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doApply();
                }
                // Returning false lets the editor also run its default Done handling after doApply
                // has started the request.
                return false;
            }
        });

        rightButton.setOnClickListener(buttonOnClickListener);
    }

    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.right_button:
                    doApply();
                    break;
            }
        }
    };

    public void doApply() {
        // The text is read once and kept final, so the request parameters and the success handler
        // use the same value even if the field changes while the request runs.
        final String ual = this.editText.getText().toString();
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/friend/alias"), "设置中...", new AbstractHttpListener() {

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                params.put("ui", ui);
                params.put("ual", ual);

                return params;
            }
            @Override
            public void doInUI(Request request, Response response) {
                // 设置备注
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    User user = new User();
                    user.fal = ual;
                    user.ui = ui;
                    // A type 8 FriendEvent carries a User with only ui and the new alias (fal)
                    // set, which tells listeners which friend was renamed and to what.
                    EventBus.getDefault().post(
                            new AppBusEvent.FriendEvent(8, user));
                    finish();
                } else {
                    AppUtils.showMsg(FriendMarkActivity.this, response.getMsg());
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The input is closed after super.finish, so the successful save and any other call to
        // finish both hide the keyboard.
        closeInput();
    }
}
