/*
 * Sends a friend request to the user given by the ui extra, with an editable message prefilled
 * with the logged-in user's name. Either the Done key or the right button calls doApply, which
 * posts tk, ui and ctx to "/friend/apply" while showing a progress text. A success or a -1009
 * result marks the cached user as isf 3 and posts a FriendEvent carrying the list position. Only a
 * success closes the screen. finish also closes the keyboard.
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
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class FriendApplyActivity extends BaseBackTextActivity{
    private EditText editText;
    private int position;
    private int ui;
    private String name;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendapply);
        // The extras come from a list row. Missing position or ui extras default to -1.
        position= getIntent().getIntExtra("position",-1);
        ui= getIntent().getIntExtra("ui",-1);
        name= getIntent().getStringExtra("name");
        initView();
    }
    private void initView(){
        initBackView();
        editText=(EditText) findViewById(R.id.edit_text);
        titleText.setText("加好友验证");

        rightButton.setText("发送");
        editText.setText("我是"+loginUser.un+"，想加你为好友");
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId== EditorInfo.IME_ACTION_DONE){
                    doApply();
                }
                // Returning false leaves the Done key's default editor handling in place after the
                // request starts.
                return false;
            }
        });
        rightButton.setOnClickListener(buttonOnClickListener);
    }
    View.OnClickListener buttonOnClickListener=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.right_button:
                    doApply();
                    break;
                default:
                    break;
            }
        }
    };

    public void doApply(){
        // The text is read at call time, so the message sent is whatever was in the box when Send
        // or Done was pressed.
        final String reason=editText.getText().toString();
        new HttpHelper(this).post(Request.getRequset("/friend/apply"), "发送中...",new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int success=response.getSuccess();
                // On success the cached user is marked isf 3 and a FriendEvent(5, position) with
                // the user's ui is posted so the list rows can change, then the screen closes.
                if(success==Constants.STATUS_SUCCESS) {
                    AppUtils.showMsgCenter(FriendApplyActivity.this,"好友邀请已发送");
                    User user= ModelCacheUtil.getInstance().getUser(""+ui);
                    if(user!=null){
                        user.isf=3;
                        ModelCacheUtil.getInstance().saveUser(user);
                    }
                    AppBusEvent.FriendEvent event=new AppBusEvent.FriendEvent(5,position);
                    event.ui=ui;
                    event.user=user;
                    EventBus.getDefault().post(event);
                    finish();
                } else{
                    // A -1009 result updates the cache and posts the same event as a success, but
                    // the screen stays open and shows the server's message.
                    if(success==-1009){
                        User user= ModelCacheUtil.getInstance().getUser(""+ui);
                        if(user!=null){
                            user.isf=3;
                            ModelCacheUtil.getInstance().saveUser(user);
                        }
                        AppBusEvent.FriendEvent event=new AppBusEvent.FriendEvent(5,position);
                        event.ui=ui;
                        event.user=user;
                        EventBus.getDefault().post(event);
                    }
                    AppUtils.showMsg(FriendApplyActivity.this,response.getMsg());
                }
            }
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params=new TreeMap<>();
                params.put("tk",loginUser.tk);
                params.put("ui",ui);
                params.put("ctx",reason);
                return params;
            }
        });
    }
    @Override
    public void finish(){
        // closeInput runs after super.finish, so every path that closes this screen also closes
        // the keyboard.
        super.finish();
        closeInput();
    }
}
