/*
 * Lets the user pay an existing order, whose id comes in the "ori" extra and whose amount comes in
 * "price", by one of three methods chosen with radio buttons. Alipay and WeChat first fetch signed
 * payment parameters through getPayInfo. Alipay then completes in AlipayHelper's callback, while
 * the WeChat result comes back later as an EventBus WeixinEvent, which is why the activity
 * registers in onCreate and unregisters in onDestroy. Each exit goes through doFinish, which posts
 * a red-icon event and sets "result" to 1 when paid or 2 otherwise; after a payment it also opens
 * a survey page built from the idcard that getIdcard loads at start-up.
 */
package com.lordara.lordara.ui.bear;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.helper.alipay.AlipayHelper;
import com.lordara.lordara.helper.alipay.AlipayListener;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearOrder;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

import org.json.JSONObject;

public class BearPayActivity extends BaseBackTextActivity {

    private TextView priceInfoText;

    private RadioButton weixinRadio;
    private RadioButton alipayRadio;
    private RadioButton walletRadio;

    private TextView confirmButton;

    /**
     * Defaults to 0 when the extra is missing; it is shown in the price span and passed to Alipay
     * as a string, for example 12.5 becomes "12.5".
     */
    private float price;
    /**
     * Order id sent as order_id in every request; it is read once from the intent and never
     * changed here.
     */
    private String ori;

    /**
     * The two font sizes are 12 and 22 scaled by screen density (density 2 gives 24 and 44 px);
     * together with color they are used only to style the price text.
     */
    private int fontPreSize;
    private int fontNumSize;
    private int color;

    /**
     * Filled asynchronously by getIdcard from the first order member, and read only in doFinish to
     * build the survey URL.
     */
    private String idcard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any payment can start, so a WeixinEvent posted after the
        // WeChat hand-off can reach onEventMainThread.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_activepay);

        Intent data = getIntent();
        ori = data.getStringExtra("ori");
        price = data.getFloatExtra("price", 0);

        initView();
        initListener();
        getIdcard();

    }

    private void initView() {
        initBackView();

        color = getResources().getColor(R.color.red);
        fontPreSize = (int) (12 * AppUtils.getDensity());
        fontNumSize = (int) (22 * AppUtils.getDensity());

        titleText.setText("选择支付方式");
        rightButton.setVisibility(View.GONE);

        weixinRadio = (RadioButton) findViewById(R.id.weixin_radio);
        alipayRadio = (RadioButton) findViewById(R.id.alipay_radio);
        walletRadio = (RadioButton) findViewById(R.id.wallet_radio);

        priceInfoText = (TextView) findViewById(R.id.active_priceinfo_text);
        confirmButton = (TextView) findViewById(R.id.confirm_button);

        priceInfoText.setText(StringUtils.getPriceSpan("" + price, color, fontPreSize, fontNumSize));
    }

    private void initListener() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.left_button:
                        doFinish(false);
                        break;
                    case R.id.confirm_button:
                        // Checks the radios in order and acts on the first checked one; if none is
                        // checked, the click does nothing. The progress dialog shown here is
                        // dismissed later inside getPayInfo's callbacks.
                        if (weixinRadio.isChecked()) {
                            //微信支付
                            if (WXShareHelper.getInstance().isWXAppInstalled()) {
                                showProgressDialog();
                                getPayInfo("3");
                            } else {
                                AppUtils.showMsgCenter(BearPayActivity.this, "您没有安装微信客户端");
                            }
                        } else if (alipayRadio.isChecked()) {
                            //支付宝支付
                            showProgressDialog();
                            getPayInfo("2");
                        } else if (walletRadio.isChecked()) {
                            // The wallet path skips showProgressDialog and relies on the request's
                            // own "支付中..." message instead.
                            payWithWallet();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        leftButton.setOnClickListener(onClickListener);
        rightButton.setOnClickListener(onClickListener);
        confirmButton.setOnClickListener(onClickListener);
    }


    private void getIdcard() {
        final HttpHelper httpHelper = new HttpHelper(this);
        // Loads order details at start-up only to obtain idcard; any status at or above
        // STATUS_SUCCESS is accepted here, whereas the payment requests require STATUS_SUCCESS
        // exactly.
        httpHelper.post(Request.getRequset("/bearcamp/orderinfo"), CachePolicy.POLICY_CACHE_ELSE_NET,
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                            BearOrder order = response.modelFrom(BearOrder.class, "order_info");
                            // Takes the id number of the first entry in the order's members list.
                            idcard = order.members.get(0).idcn;
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        params.put("order_id", ori);
                        return params;
                    }
                });
    }

    /**
     * 获得支付数据
     */
    private void getPayInfo(final String pay_way) {
        final HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/bearcamp/order_pay"), "加载中...",
                new AbstractHttpListener() {
                    // These fields hold the Alipay parameters parsed in doInBackground and read in
                    // doInUI for the same response, so doInUI depends on doInBackground having run
                    // first; they stay null for pay_way "3".
                    String partner;
                    String seller;
                    String private_key;
                    String subject;
                    String body;
                    String return_url;
                    String out_trade_no;

                    @Override
                    public void doInBackground(Request request, Response response) {
                        // Alipay fields are parsed here, away from the UI callback; the "3" branch
                        // is empty because the WeChat fields are read directly in doInUI.
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            if (pay_way.equals("2")) {
                                JSONObject jo = response.jSON();
                                partner = JSONUtil.getString(jo, "partner");
                                seller = JSONUtil.getString(jo, "seller");
                                private_key = JSONUtil.getString(jo, "private_key");
                                subject = JSONUtil.getString(jo, "subject");
                                body = JSONUtil.getString(jo, "body");
                                return_url = JSONUtil.getString(jo, "notify_url");
                                out_trade_no = JSONUtil.getString(jo, "out_trade_no");
                            } else if (pay_way.equals("3")) {

                            }
                        }
                    }

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            if (pay_way.equals("2")) {
                                // The price goes to Alipay as a string, and the progress dialog
                                // stays up until doPayResult reports back.
                                new AlipayHelper(BearPayActivity.this).startPay(price + "", partner, private_key, seller, out_trade_no, subject, body, return_url, new AlipayListener() {
                                    @Override
                                    public void doPayResult(String resultStatus) {
                                        dismissProgressDialog();
                                        // "9000" leads to paySuccess and so to doFinish(true); any
                                        // other status shows a message and then calls
                                        // doFinish(false), so the screen closes with result 2 even
                                        // while a result is still being confirmed.
                                        if (TextUtils.equals(resultStatus, "9000")) {
                                            paySuccess();
                                        } else {
                                            // 判断resultStatus 为非"9000"则代表可能支付失败
                                            // "8000"代表支付结果还在等待确认
                                            if (TextUtils.equals(resultStatus, "8000")) {
                                                AppUtils.showMsgCenter(BearPayActivity.this, "支付结果确认中");
                                            } else {
                                                AppUtils.showMsgCenter(BearPayActivity.this, "支付失败");
                                            }
                                            doFinish(false);
                                        }
                                    }
                                });
                            } else if (pay_way.equals("3")) {
                                // The dialog is dismissed immediately because the WeChat result
                                // arrives later through WeixinEvent, and the activity stays open
                                // to receive it.
                                dismissProgressDialog();
                                JSONObject jo = response.jSON();
                                String prepayId = JSONUtil.getString(jo, "prepayid");
                                String timeStamp = JSONUtil.getString(jo, "timestamp");
                                String sign = JSONUtil.getString(jo, "sign");
                                String partnerId = JSONUtil.getString(jo, "partnerid");
                                String appId = JSONUtil.getString(jo, "appid");
                                String nonceStr = JSONUtil.getString(jo, "noncestr");
                                String packageValue = JSONUtil.getString(jo, "package");

                                WXShareHelper.getInstance().pay(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign);
                            }

                        } else {
                            // On a failed parameter request, the dialog closes and the server
                            // message is shown, leaving the screen open so another method can be
                            // chosen.
                            dismissProgressDialog();
                            AppUtils.showMsgCenter(BearPayActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        // The token comes from SharePrefUtil's stored login user here, while the
                        // other requests use the loginUser field.
                        params.put("token", SharePrefUtil.getInstance().getLoginUser().tk);
                        params.put("order_id", ori);
                        params.put("pay_way", pay_way);
                        return params;
                    }
                });
    }

    /**
     * 钱包支付
     */
    private void payWithWallet() {
        final HttpHelper httpHelper = new HttpHelper(this);
        // Wallet payment uses a different endpoint, and sends the token under the key "tk" rather
        // than "token".
        httpHelper.post(Request.getRequset("/order/pay"), "支付中...",
                new AbstractHttpListener() {

                    @Override
                    public void doInUI(Request request, Response response) {
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            paySuccess();
                        } else {
                            AppUtils.showMsgCenter(BearPayActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("order_id", ori);
                        return params;
                    }
                });
    }

    /**
     * Shared by the Alipay callback, the wallet request and the WeChat event, so each successful
     * route ends in doFinish(true).
     */
    private void paySuccess() {
        AppUtils.showMsgCenter(BearPayActivity.this, "支付成功");
        doFinish(true);
    }

    private void doFinish(boolean hadPay) {
        // The red-icon event is posted on every exit, whether or not the order was paid.
        EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
        Intent data = new Intent();
        // The caller receives RESULT_OK in both cases and tells the outcomes apart by "result": 1
        // means paid, 2 means not paid.
        data.putExtra("result", hadPay ? 1 : 2);
        setResult(RESULT_OK, data);
        finish();
        // The survey page is started right after finish(), so it opens while this screen is
        // closing; it is opened only after a successful payment.
        if (hadPay) {
            //弹出问卷调查
            Intent intent = new Intent(BearPayActivity.this, BearX5WebViewActivity.class);
            intent.putExtra("share", false);
            intent.putExtra("url", "https://www.survey-host.example/app/webinapp/bearSurvey.html?idcard=" + idcard);
            startActivity(intent);
        }
    }

    /**
     * Only events with type 1 are handled; status 0 counts as success, and any other status shows
     * a failure message while the screen stays open for a retry.
     */
    public void onEventMainThread(AppBusEvent.WeixinEvent event) {
        if (event.type == 1) {
            if (event.status == 0) {
                paySuccess();
            } else {
                AppUtils.showMsgCenter(BearPayActivity.this, "支付失败");
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops EventBus from delivering WeixinEvent to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through doFinish(false), so the caller gets result 2 and the red-icon
        // event is posted; the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish(false);
        }
        return false;
    }

}
