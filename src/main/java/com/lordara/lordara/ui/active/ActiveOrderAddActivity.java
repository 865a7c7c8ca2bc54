/*
 * Builds an order for the event passed in as the "active" extra. The user picks participants,
 * fills in the emergency contact's name, phone and email, and edits a remark; send then validates
 * the input and hands everything to ActiveOrderAddConfirmActivity. enrollList and the child views
 * of enrollLayout are kept in the same order, one view per ActiveEnrollInfo, and each view's
 * remove callback drops its entry from the list. Results arrive in onActivityResult keyed by
 * Constants request codes, and a RESULT_OK for CODE_FINISH closes this screen too. Leaving by the
 * back button or the back key goes through a confirmation dialog.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.RegularUtil;
import com.lordara.lordara.view.ActiveOrderUserEditView;

import java.util.ArrayList;

/**
 * 添加活动订单界面
 */
public class ActiveOrderAddActivity extends BaseBackTextActivity {
    /**
     * Read from the "active" parcelable extra in onCreate. Its child_cost decides, for each
     * participant view, whether setCheckInvisible is called, and the object is forwarded to the
     * confirm screen.
     */
    private Active active;

    private TextView addUserButton, confirmButton, desText;
    private EditText nameEdit, phoneEdit, emailEdit;
    private LinearLayout enrollLayout;
    private int color, fontPreSize, fontNumSize;

    /**
     * Parallel to enrollLayout's children: index i in the list is child i in the layout, and the
     * position-based update in onActivityResult relies on this.
     */
    private ArrayList<ActiveEnrollInfo> enrollList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = getIntent().getParcelableExtra("active");

        setContentView(R.layout.activity_active_order_add);
        initView();
        initListener();

    }

    private void initView() {
        color = getResources().getColor(R.color.white);
        fontPreSize = (int) (12 * AppUtils.getDensity());
        fontNumSize = (int) (22 * AppUtils.getDensity());

        this.initBackView();
        this.titleText.setText("创建订单");

        addUserButton = (TextView) this.findViewById(R.id.add_user_button);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        emailEdit = (EditText) findViewById(R.id.email_edit);
        desText = (TextView) findViewById(R.id.des_text);

        confirmButton = (TextView) findViewById(R.id.confirm_button);

        enrollLayout = (LinearLayout) findViewById(R.id.enroll_layout);

    }

    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_button:
                        showExitDialog();
                        break;
                    case R.id.add_user_button:
                        Intent intent = new Intent(ActiveOrderAddActivity.this, ActiveCustomerListActivity.class);
                        // The current list is sent so the picker receives what is already chosen;
                        // its result under CODE_ADD_CUSTOMERS replaces the whole list.
                        intent.putParcelableArrayListExtra("enrollList", enrollList);
                        startActivityForResult(intent, Constants.CODE_ADD_CUSTOMERS);
                        break;
                    case R.id.confirm_button:
                        send();
                        break;
                    case R.id.des_text:
                        // The remark editor gets a title and the current text; the edited value
                        // comes back under CODE_EDIT.
                        intent = new Intent(ActiveOrderAddActivity.this, ActiveDesEditActivity.class);
                        intent.putExtra("title", "订单备注");
                        intent.putExtra("value", desText.getText().toString());
                        startActivityForResult(intent, Constants.CODE_EDIT);
                        break;
                }
            }
        };
        leftButton.setOnClickListener(myClickListener);
        addUserButton.setOnClickListener(myClickListener);
        confirmButton.setOnClickListener(myClickListener);
        desText.setOnClickListener(myClickListener);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a centred message:
     * participants, then name, phone present, phone format, email present, email format. For
     * example, one participant, a name and the phone "123" stops at the phone-format check. The
     * remark is optional. When all checks pass, the confirm screen is launched.
     */
    public void send() {


        // The participant check counts child views, not enrollList entries.
        int count = enrollLayout.getChildCount();

        String name = nameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String des = desText.getText().toString();


        if (count <= 0) {
            AppUtils.showMsgCenter(this, "请至少填写一个报名人信息");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            AppUtils.showMsgCenter(this, "紧急联系人姓名不能为空");
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            AppUtils.showMsgCenter(this, "紧急联系人电话不能为空");
            return;
        }
        if (!RegularUtil.isMobileNO(phone)) {
            AppUtils.showMsgCenter(this, "请填写正确的紧急联系人电话");
            return;
        }
        if (TextUtils.isEmpty(email)) {
            AppUtils.showMsgCenter(this, "紧急联系人邮箱不能为空");
            return;
        }
        if (!RegularUtil.isEmail(email)) {
            AppUtils.showMsgCenter(this, "紧急联系人邮箱格式不正确");
            return;
        }
        Intent intent = new Intent(ActiveOrderAddActivity.this, ActiveOrderAddConfirmActivity.class);
        intent.putParcelableArrayListExtra("enrollList", enrollList);
        intent.putExtra("name", name);
        intent.putExtra("phone", phone);
        intent.putExtra("email", email);
        intent.putExtra("des", des);
        intent.putExtra("active", active);
        // Launched with CODE_FINISH so that this screen closes when the confirm screen returns
        // RESULT_OK.
        startActivityForResult(intent, Constants.CODE_FINISH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            ActiveOrderUserEditView enrollView = null;
            switch (requestCode) {
                case Constants.CODE_EDIT:
                    if(data != null) {
                        desText.setText(data.getStringExtra("value"));
                    }
                    break;
                case Constants.CODE_ADD_CUSTOMER:
                    if(data != null) {
                        final ActiveEnrollInfo enrollInfo = data.getParcelableExtra("enrollInfo");
                        // A position of 0 or more means an existing participant was edited; the
                        // default of -1 means a new participant to append.
                        int position = data.getIntExtra("position", -1);

                        if (position >= 0) {
                            // Updates the view and the list entry at the same index, for example
                            // position 1 changes the second child and the second list item. The
                            // remove listener is set again so that removal targets the edited
                            // object.
                            enrollView = (ActiveOrderUserEditView) enrollLayout.getChildAt(position);
                            enrollView.initData(enrollInfo);
                            enrollList.set(position, enrollInfo);
                            enrollView.setOnEnrollViewRemoveListener(new ViewRemoveListener() {
                                @Override
                                public void onViewRemove() {
                                    // ArrayList.remove(Object) removes the first entry equal to
                                    // enrollInfo.
                                    enrollList.remove(enrollInfo);
                                }
                            });
                        } else {
                            enrollView = new ActiveOrderUserEditView(this);
                            // When child_cost is zero or negative, setCheckInvisible is called on
                            // the new view before its data is set.
                            if (active.child_cost <= 0) {
                                enrollView.setCheckInvisible();
                            }

                            enrollView.initData(enrollInfo);
                            // The entry is appended to the list and the view to the layout, so
                            // both end up at the same index.
                            enrollList.add(enrollInfo);
                            enrollLayout.addView(enrollView);
                            enrollView.setParentView(enrollLayout);
                            enrollView.setOnEnrollViewRemoveListener(new ViewRemoveListener() {
                                @Override
                                public void onViewRemove() {
                                    enrollList.remove(enrollInfo);
                                }
                            });
                        }
                    }
                    break;
                case Constants.CODE_ADD_CUSTOMERS:
                    if(data != null) {// 直接选取参加人
                        // The returned list replaces the field, and all views are rebuilt from it
                        // in order. Remove listeners refer to the field, so they act on this new
                        // list.
                        enrollList = data.getParcelableArrayListExtra("enrollList");

                        enrollLayout.removeAllViews();

                        for (int i = 0; i < enrollList.size(); i++) {
                            final ActiveEnrollInfo enrollInfo = enrollList.get(i);
                            enrollView = new ActiveOrderUserEditView(this);
                            if (active.child_cost <= 0) {
                                enrollView.setCheckInvisible();
                            }
                            enrollView.initData(enrollInfo);
                            enrollLayout.addView(enrollView);
                            enrollView.setParentView(enrollLayout);
                            enrollView.setOnEnrollViewRemoveListener(new ViewRemoveListener() {
                                @Override
                                public void onViewRemove() {
                                    enrollList.remove(enrollInfo);
                                }
                            });
                        }
                    }

                    break;
                case Constants.CODE_FINISH:
                    // The confirm screen returned RESULT_OK, so the order flow is complete and
                    // this screen closes as well.
                    finish();
                    break;
            }
        }
    }

    protected void showExitDialog() {
        // Only the positive button finishes the screen; any other button value leaves it open.
        DialogImpl.getInstance().showDialog(this, null, "确定退出报名", new DialogCallBack() {
            @Override
            public void onClick(final int what) {
                switch (what) {
                    case Dialog.BUTTON_POSITIVE:
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showExitDialog();
        }
        return false;
    }

}
