/*
 * Edits one traveller's details. onCreate reads an optional ActiveEnrollInfo and a list position
 * from the launching Intent. initView prefills the form when both are present, and the save button
 * runs commit. commit validates the fields in a fixed order and copies them into enrollInfo.
 * addCustomer then posts it to the add or edit endpoint, depending on whether acei is positive. On
 * success the activity returns RESULT_OK with the same position and the updated object; on failure
 * the form stays open and shows the server message.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.RegularUtil;

import java.util.TreeMap;

/**
 * 新增/编辑常用旅客
 */

public class ActiveCustomerAddActivity extends BaseActionBarActivity {

    protected ImageButton leftButton;
    protected ImageButton rightButton;
    protected TextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_customer_add);
        Intent data = getIntent();
        enrollInfo = data.getParcelableExtra("enrollInfo");
        // -1 marks the add case; the prefill below needs a position of 0 or more as well as a
        // non-null enrollInfo.
        position = data.getIntExtra("position", -1);
        initView();
    }


    private int position ;
    ActiveEnrollInfo enrollInfo;

    private void initView(){
        leftButton = (ImageButton) findViewById(R.id.left_button);
        rightButton = (ImageButton) findViewById(R.id.right_button);
        titleText = (TextView) findViewById(R.id.title_text);

        realnameEdit = (EditText) findViewById(R.id.realname_edit);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        idcardEdit = (EditText) findViewById(R.id.idcard_edit);

        sexGroup = (RadioGroup) findViewById(R.id.sex_group);
        manButton = (RadioButton) findViewById(R.id.man_button);
        womanButton = (RadioButton) findViewById(R.id.woman_button);

        rightButton.setImageResource(R.drawable.top_save_ic);
        // The title depends only on enrollInfo, so an object passed without a position shows the
        // edit title over an empty form.
        if(enrollInfo == null){
            titleText.setText("新增旅客");
        } else {
            titleText.setText("编辑旅客");
        }

        /** 设置参数 */
        if(position >= 0 && enrollInfo != null){
            realnameEdit.setText(enrollInfo.acern);
            phoneEdit.setText(enrollInfo.acec);
            idcardEdit.setText(enrollInfo.aceuin);
            // Only aceg 1 checks the woman button; any other value, including 0, checks the man
            // button.
            if(enrollInfo.aceg == 1){
                womanButton.setChecked(true);
            }else {
                manButton.setChecked(true);
            }
        }

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActiveCustomerAddActivity.this.finish();
            }
        });
        leftButton.setOnClickListener(buttonOnClickListener);
        rightButton.setOnClickListener(buttonOnClickListener);
    }



    /**
     * Both title buttons share this listener, which dispatches on view id; any other id does
     * nothing.
     */
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_button:
                    finish();
                    break;
                case R.id.right_button:
                    /** 提交 */
                    commit();
                    break;
            }
        }
    };


    private EditText realnameEdit, phoneEdit, idcardEdit;
    RadioGroup sexGroup;
    RadioButton manButton, womanButton;

    /**
     * Checks run in order and only the first failure is shown, e.g. an empty name plus a bad phone
     * reports just the name; nothing is sent until every check passes.
     */
    private void commit()
    {
        String realname = realnameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String idcard = idcardEdit.getText().toString();

        // If neither radio button is checked the value stays 0.
        int aceg = 0; // 1：女 ； 0：男
        if(womanButton.isChecked()){
            aceg = 1;
        }

        if(TextUtils.isEmpty(realname)){
            AppUtils.showMsgCenter(this,"姓名不能为空");
        } else if(TextUtils.isEmpty(phone)){
            AppUtils.showMsgCenter(this,"电话不能为空");
        } else if (!RegularUtil.isMobileNO(phone)){
            AppUtils.showMsgCenter(this,"请填写正确的手机号");
        } else if(TextUtils.isEmpty(idcard)){
            AppUtils.showMsgCenter(this,"身份证不能为空");
        } else if(!RegularUtil.isPersonId(idcard)){
            AppUtils.showMsgCenter(this,"请填写正确的身份证");
        } else {

            // In the add case a fresh object is created here; otherwise the object unpacked from
            // the Intent is changed in place, keeping its acei so the request becomes an edit.
            if(enrollInfo == null){
                enrollInfo = new ActiveEnrollInfo();
            }
            enrollInfo.aceg = aceg;
            enrollInfo.acern = realname;
            enrollInfo.acec = phone;
            enrollInfo.aceuin = idcard;
            addCustomer(enrollInfo);
        }
    }

    /** 提交旅客信息，已有 id 时为编辑 */
    private void addCustomer(final ActiveEnrollInfo info) {
        String task = "/activity/add_customer";
        // For example acei 0 posts to add_customer, while acei 12 posts to edit_customer and also
        // sends customer_id 12.
        if(info.acei > 0){
            task = "/activity/edit_customer";
        }
        new HttpHelper(this).post(Request.getRequset(task), "提交中..", new AbstractHttpListener() {
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                params.put("phone_num", info.acec);
                params.put("gender", info.aceg);
                params.put("real_name", info.acern);
                params.put("id_number", info.aceuin);
                if(info.acei > 0){
                    params.put("customer_id", info.acei);
                }
                return params;
            }

            @Override
            public void doInUI(Request request, Response response) {
                if(response.getSuccess() == Constants.STATUS_SUCCESS){

                    // position is echoed back unchanged (-1 for a new traveller) so the caller can
                    // tell which row was edited.
                    Intent data = new Intent();
                    data.putExtra("position",position);
                    data.putExtra("enrollInfo",info);
                    setResult(RESULT_OK,data);
                    finish();

                } else {
                    AppUtils.showMsgCenter(ActiveCustomerAddActivity.this, response.getMsg());
                }
            }
        });
    }


    @Override
    public void finish() {
        // closeInput runs after super.finish, both for the back button and after a successful
        // save.
        super.finish();
        closeInput();
    }
}
