/*
 * Lets the user enter an amount, creates a recharge order on the server, then hands the returned
 * order details to the payment helper. On confirm the typed amount is parsed, kept in the price
 * field and passed to createOrder. The order response is read in doInBackground into listener
 * fields that doInUI passes on to startPay. A paid result posts a WalletEvent carrying the amount
 * and closes the screen.
 */
package com.lordara.lordara.ui.my;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.helper.alipay.AlipayHelper;
import com.lordara.lordara.helper.alipay.AlipayListener;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

import org.json.JSONObject;

public class RechargeActivity extends BaseBackTextActivity {

    private View alipayView;
    private RadioButton alipayRadio;
    private TextView confirmButton;
    private EditText moneyEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initView();
        initListener();
    }

    private void initView() {
        initBackView();
        titleText.setText("充值");
        rightButton.setVisibility(View.INVISIBLE);
        alipayView = findViewById(R.id.alipay_view);
        alipayRadio = (RadioButton) findViewById(R.id.alipay_radio);
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        moneyEdit = (EditText) findViewById(R.id.money_edit);
    }

    private void initListener(){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.confirm_button:
                        // Float.parseFloat throws on empty or non-numeric text such as "abc"; that
                        // case only shows a message and sends no request, while "12.5" parses to
                        // 12.5f and goes on to createOrder.
                        String text = moneyEdit.getText().toString();
                        try {
                            float price = Float.parseFloat(text);
                            RechargeActivity.this.price = price;
                            createOrder(price);
                        } catch (NumberFormatException e) {
                            AppUtils.showMsgCenter(RechargeActivity.this,"请输入正确的金额");
                        }
                        break;
                }
            }
        };
        confirmButton.setOnClickListener(onClickListener);
    }

    /**
     * Last amount the user confirmed; inside createOrder the parameter of the same name shadows
     * it, so the request and payment callbacks use the argument.
     */
    float price;

    private void createOrder(float price){
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/order/create"), "正在生成订单...", new AbstractHttpListener() {

            // Order details that doInBackground reads from a successful response and doInUI passes
            // to the payment helper; return_url is filled from the notify_url key.
            String partner, seller, private_key, subject, body, return_url, out_trade_no;

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                // tk carries the user token and orp the amount; ortp is always sent as 2.
                params.put("tk", loginUser.tk);
                params.put("orp", price);
                params.put("ortp", 2);
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    JSONObject jo = response.jSON();
                    partner = JSONUtil.getString(jo, "partner");
                    seller = JSONUtil.getString(jo, "seller");
                    private_key = JSONUtil.getString(jo, "private_key");
                    subject = JSONUtil.getString(jo, "subject");
                    body = JSONUtil.getString(jo, "body");
                    return_url = JSONUtil.getString(jo, "notify_url");
                    out_trade_no = JSONUtil.getString(jo, "out_trade_no");
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    AlipayHelper alipayHelper = new AlipayHelper(RechargeActivity.this);
                    // The amount goes to the payment helper as text, e.g. 12.5f becomes "12.5".
                    alipayHelper.startPay("" + price, partner, private_key, seller, out_trade_no,
                            subject, body, return_url, new AlipayListener() {
                                @Override
                                public void doPayResult(String resultStatus) {
                                    // Status 9000 is treated as paid: the wallet event is posted,
                                    // then the screen finishes; 8000 only reports that the result
                                    // is still being confirmed; any other status, null included,
                                    // reports failure.
                                    if (TextUtils.equals(resultStatus, "9000")) {
                                        EventBus.getDefault().post(new AppBusEvent.WalletEvent(1, price));
                                        RechargeActivity.this.finish();
                                        AppUtils.showMsgCenter(RechargeActivity.this, "支付成功");
                                    } else if (TextUtils.equals(resultStatus, "8000")) {
                                        AppUtils.showMsgCenter(RechargeActivity.this, "支付结果确认中");
                                    } else {
                                        AppUtils.showMsgCenter(RechargeActivity.this, "支付失败");
                                    }
                                }
                    });
                }else{
                    AppUtils.showMsgCenter(RechargeActivity.this, response.getMsg());
                }
            }
        });
    }

}
