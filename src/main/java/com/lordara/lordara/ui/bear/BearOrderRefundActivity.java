/*
 * Collects a refund reason of up to 100 characters and submits it for an order that arrives in the
 * intent as a parcelable "order", a serializable "orderListInfo", or both. onCreate reads the
 * extras, and initListener then wires a text watcher that trims overflow and updates the counter,
 * plus click handling for cancel and confirm. Confirm requires a non-blank reason, after which
 * operateOrder picks a request by orderListInfo's order type. On STATUS_SUCCESS each request
 * returns RESULT_OK with "result" 1 and finishes; on any other status it shows the server message
 * and the screen stays open.
 */
package com.lordara.lordara.ui.bear;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.OrderListInfo;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearOrder;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

/**
 * 订单申请退款页
 */
public class BearOrderRefundActivity extends BaseBackImageActivity {

    /**
     * Optional; when present its order type chooses the request in operateOrder, and its order id
     * is used whenever order is absent.
     */
    private OrderListInfo orderListInfo;
    /**
     * Optional; when present its id takes priority as order_id in both bearcamp requests.
     */
    private BearOrder order;

    private EditText editText;
    private TextView cancelButton;
    private TextView confirmButton;

    private TextView limitText;
    /**
     * Character cap enforced by the text watcher and shown as the counter's denominator, for
     * example "37/100".
     */
    private int maxLen = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bear_order_refund);

        // Each extra is read only when present, so either field may stay null; the parameter
        // builders check order first and fall back to orderListInfo.
        if (getIntent().hasExtra("order")) {
            order = getIntent().<BearOrder>getParcelableExtra("order");
        }
        if (getIntent().hasExtra("orderListInfo")) {
            orderListInfo = (OrderListInfo) getIntent().getSerializableExtra("orderListInfo");
        }

        initView();
        initListener();
    }

    private void initView() {
        initBackView();
        limitText = (TextView) findViewById(R.id.limit_text);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        // The header's right button is hidden but still receives the click listener below, where
        // its id is handled the same way as confirm.
        rightButton.setVisibility(View.INVISIBLE);

        editText = (EditText) findViewById(R.id.edit_text);

        titleText.setText("申请退款");
    }

    private void initListener() {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's live Editable rather than s, so the length check and
                // truncation act on the current full content.
                Editable editable = editText.getText();
                int len = editable.length();
                // Example: a paste that makes 105 characters with the cursor at 105 keeps the
                // first 100, and the cursor is clamped to 100. Because setText fires this watcher
                // again, the nested call sees 100, skips this branch and only updates the counter.
                if (len > maxLen) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    //截取新字符串
                    String newStr = str.substring(0, maxLen);
                    editText.setText(newStr);
                    editable = editText.getText();
                    //新字符串的长度
                    int newLen = editable.length();
                    //旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        // Clamping is needed because Selection.setSelection on an index past the
                        // end of the text would be out of range.
                        selEndIndex = editable.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);
                }
                // Runs on every change, including the nested call caused by truncation, so the
                // counter always matches the visible text.
                limitText.setText(editable.length() + "/" + maxLen);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves cancel, confirm and the right button, and dispatches on the
                // view id.
                switch (v.getId()) {
                    case R.id.cancel_button:
                        finish();
                        break;
                    case R.id.right_button:
                    case R.id.confirm_button:
                        // The reason is trimmed, so input made only of whitespace is rejected, and
                        // the trimmed text is what gets sent.
                        String value = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(value)) {
                            AppUtils.showMsgCenter(BearOrderRefundActivity.this, "请先填写退款原因");
                            return;
                        }
                        closeInput();
                        // Always passes type 2; only the two bearcamp requests forward it, and the
                        // goods request sends the reason alone.
                        operateOrder(2, value);
                        break;
                    default:
                        break;
                }
            }
        };
        cancelButton.setOnClickListener(buttonOnClickListener);
        confirmButton.setOnClickListener(buttonOnClickListener);
        rightButton.setOnClickListener(buttonOnClickListener);
    }

    /**
     * 操作订单
     */
    private void operateOrder(int type, String reason) {
        // Order type 2 goes to operateAvitityOrder and 3 goes to operateGoodsOrder; any other
        // type, or a missing orderListInfo, goes to operateCourseOrder. operateGoodsOrder is
        // therefore reached only with a non-null orderListInfo.
        if (orderListInfo != null) {
            if (orderListInfo.getOrderType() == 2) {
                operateAvitityOrder(type, reason);
            } else if (orderListInfo.getOrderType() == 3) {
                operateGoodsOrder(type, reason);
            } else {
                operateCourseOrder(type, reason);
            }
        } else {
            operateCourseOrder(type, reason);
        }
    }

    /**
     * Posts to the bearcamp operate_order endpoint while showing a wait message; success sets
     * RESULT_OK with "result" 1 and finishes, and failure leaves the reason in place for another
     * try.
     */
    private void operateCourseOrder(final int type, final String reason) {
        final HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/bearcamp/operate_order"), "请稍等...",
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status == Constants.STATUS_SUCCESS) {
                            Intent data = new Intent();
                            data.putExtra("result", 1);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            AppUtils.showMsgCenter(BearOrderRefundActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        // order_id comes from order if present, else from orderListInfo; if both
                        // are null the key is left out of the request.
                        params.put("token", loginUser.tk);
                        if (order != null) {
                            params.put("order_id", order.id);
                        } else if (orderListInfo != null) {
                            params.put("order_id", orderListInfo.getOrder_id());
                        }
                        params.put("type", type);
                        params.put("comments", reason);
                        return params;
                    }
                });
    }

    /**
     * Uses the same endpoint, parameters and result handling as operateCourseOrder; the two differ
     * only in which branch of operateOrder calls them.
     */
    private void operateAvitityOrder(final int type, final String reason) {
        final HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/bearcamp/operate_order"), "请稍等...",
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status == Constants.STATUS_SUCCESS) {
                            Intent data = new Intent();
                            data.putExtra("result", 1);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            AppUtils.showMsgCenter(BearOrderRefundActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        if (order != null) {
                            params.put("order_id", order.id);
                        } else if (orderListInfo != null) {
                            params.put("order_id", orderListInfo.getOrder_id());
                        }
                        params.put("type", type);
                        params.put("comments", reason);
                        return params;
                    }
                });
    }

    /**
     * Posts to the outing_store refund_apply endpoint with the reason under "reason" instead of
     * "comments" and with no type; success and failure handling match the other two requests.
     */
    private void operateGoodsOrder(final int type, final String reason) {
        final HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/outing_store/order_sys/refund_apply"), "请稍等...",
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        if (status == Constants.STATUS_SUCCESS) {
                            Intent data = new Intent();
                            data.putExtra("result", 1);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            AppUtils.showMsgCenter(BearOrderRefundActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        // Reads orderListInfo without a null check, relying on operateOrder to
                        // route here only after confirming it is non-null.
                        params.put("order_id", orderListInfo.getOrder_id());
                        params.put("reason", reason);
                        return params;
                    }
                });
    }

    /**
     * closeInput runs after super.finish, so it happens on every exit path: cancel, the success
     * callbacks and the base class's back handling.
     */
    @Override
    public void finish() {
        super.finish();
        closeInput();
    }

}
