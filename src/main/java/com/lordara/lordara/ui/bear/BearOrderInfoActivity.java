/*
 * Shows one order's details: it loads the order by the id passed in the "ori" extra, then fills
 * the status, price, payment, time and member views from it. onCreate builds the views, wires the
 * buttons and starts getOrderInfo; the network callback stores the result in the shared order
 * field and then re-runs initData so that status-dependent views match the loaded data. The pay
 * and refund buttons open child screens for a result, and cancel and delete go through a
 * confirmation dialog to operateOrder. Any change reported back with result 1 triggers a
 * network-only reload and is passed on to this screen's own caller.
 */
package com.lordara.lordara.ui.bear;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.OrderCountDown;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearEnrollInfo;
import com.lordara.lordara.model.BearOrder;
import com.lordara.lordara.ui.active.OrderRefundInfoActivity;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ActiveUserView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

/**
 * 订单详情：根据传入的订单号请求订单信息并显示
 */
public class BearOrderInfoActivity extends BaseBackTextActivity{

    private TextView statusText;
    private TextView orderNoText;
    ImageView activeImage;
    TextView activeTitleText;
    TextView activeTimeText;
    TextView moneyText;
    private TextView deleteButton;
    private TextView cancelButton;
    private TextView refundButton;
    private TextView payButton;
    TextView priceTotalText;

    TextView activeUserNumText;
    TextView orderCreateTimeText;
    TextView orderPayTimeText;
    TextView orderRefundTimeText;
    View orderCreateTimeLayout;
    View orderPayTimeLayout;
    View orderRefundTimeLayout;
    private LinearLayout enrollLayout;
    private TextView payWayText;
    TextView payNoticeText;
    /**
     * Null until the first successful fetch; every button action checks it, and initData does
     * nothing while it is null.
     */
    private BearOrder order;
    /**
     * Created only for orders in status 1, so it stays null for every other status and onDestroy
     * checks for that.
     */
    private OrderCountDown countDown;
    /**
     * Order id from the "ori" intent extra, sent as order_id when the order is fetched.
     */
    private String ori;
    /**
     * List position from the "position" extra, -1 when absent; it is only forwarded to the refund
     * screen.
     */
    private int position;
    /**
     * Formats the server's second-based timestamps after they are converted to milliseconds, e.g.
     * 2 minutes after midnight on 1 March 2020 local time prints as 2020/03/01 00:02:00.
     */
    SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ori = getIntent().getStringExtra("ori");
        position = getIntent().getIntExtra("position", -1);
        setContentView(R.layout.activity_bear_order_info);
        initView();
        initListener();

        // The loading view covers root_layout (see getLoadingTargetView) until the first response
        // hides it or replaces it with the error view.
        showLoading();
        getOrderInfo(CachePolicy.POLICY_ON_NET_ERROR);
    }

    private void initView() {
        initBackView();
        titleText.setText("订单详情");

        statusText = (TextView) findViewById(R.id.order_status_text);
        orderNoText = (TextView) findViewById(R.id.order_no_text);
        activeImage = (ImageView) findViewById(R.id.active_image);
        activeTitleText = (TextView) findViewById(R.id.active_title_text);
        activeTimeText = (TextView) findViewById(R.id.active_time_text);
        moneyText = (TextView) findViewById(R.id.active_money_text);

        deleteButton = (TextView) findViewById(R.id.delete_button);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        refundButton = (TextView) findViewById(R.id.refund_button);
        payButton = (TextView) findViewById(R.id.pay_button);

        priceTotalText = (TextView) findViewById(R.id.active_price_total_text);
        activeUserNumText = (TextView) findViewById(R.id.active_usernum_text);
        orderCreateTimeText = (TextView) findViewById(R.id.order_create_time_text);
        orderPayTimeText = (TextView) findViewById(R.id.order_pay_time_text);
        orderRefundTimeText = (TextView) findViewById(R.id.order_refund_time_text);

        orderCreateTimeLayout = findViewById(R.id.order_create_time_layout);
        orderPayTimeLayout = findViewById(R.id.order_pay_time_layout);
        orderRefundTimeLayout = findViewById(R.id.order_refund_time_layout);

        enrollLayout = (LinearLayout) findViewById(R.id.enroll_layout);

        payWayText = (TextView) findViewById(R.id.payway_text);
        payNoticeText = (TextView) findViewById(R.id.pay_notice_text);

        // At this point order is still null, so this call changes nothing; the real fill happens
        // when getOrderInfo's UI callback calls initData again.
        initData();
    }

    @Override
    protected View getLoadingTargetView() {
        return findViewById(R.id.root_layout);
    }

    /**
     * Only sets text and toggles views, so it can run again after every reload. Views that no
     * switch case touches keep their visibility from the layout or from an earlier run.
     */
    private void initData() {
        if (null != order) {
            orderNoText.setText("订单号："+order.id);
            ImageCacheUtil.bindImage(this, activeImage, order.activity_pic_url, "auto",
                    R.drawable.lordara_item_bg);
            activeTitleText.setText(order.activity_name);
            moneyText.setText("￥" + order.price);
            priceTotalText.setText("￥" + order.price);
            // Values 1 and 3 both show the WeChat label and 0 clears the text; any other value
            // leaves the text from an earlier run or the layout unchanged.
            if (order.pay_way == 0) {
                payWayText.setText("");
            } else if (order.pay_way == 1) {
                payWayText.setText("微信支付");
            } else if (order.pay_way == 2) {
                payWayText.setText("支付宝");
            } else if (order.pay_way == 3) {
                payWayText.setText("微信支付");
            }
            View.OnClickListener myClickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BearOrderInfoActivity.this, OrderRefundInfoActivity.class);
                    intent.putExtra("order", order);
                    startActivity(intent);
                }
            };

            // The status codes and their labels come from the cases below. The bottom action bar
            // shows only for 1 (cancel and pay) and for 3 and 12 (refund). Codes 6, 7 and 9 all
            // show the refunding state, and 12 shows the same label and buttons as 3. An unknown
            // code falls to default and leaves everything unchanged.
            switch (order.status) {
                //待支付
                case 1:
                    findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                    // The countdown started in getOrderInfo writes into this notice for pending
                    // orders.
                    payNoticeText.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    payButton.setVisibility(View.VISIBLE);
                    refundButton.setVisibility(View.GONE);
                    statusText.setText("待支付");
                    break;
                //支付完成
                case 3:
                    findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    payButton.setVisibility(View.GONE);
                    refundButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    statusText.setText("支付完成");
                    break;
                    //退款中
                case 6:
                case 7:
                case 9:
                    findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    payButton.setVisibility(View.GONE);
                    refundButton.setVisibility(View.GONE);
                    statusText.setText("退款中");
                    break;
                    //已退款
                case 8:
                    findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    payButton.setVisibility(View.GONE);
                    refundButton.setVisibility(View.GONE);
                    statusText.setText("已退款");
                    deleteButton.setVisibility(View.GONE);
                    break;
                    //已取消
                case 10:
                    findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    payButton.setVisibility(View.GONE);
                    refundButton.setVisibility(View.GONE);
                    statusText.setText("已取消");
                    // Only the cancelled state hides the payment-method text.
                    payWayText.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    break;
                    //已完结
                case 11:
                    findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    payButton.setVisibility(View.GONE);
                    refundButton.setVisibility(View.GONE);
                    statusText.setText("已完结");
                    break;
                case 12:
                    findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    payButton.setVisibility(View.GONE);
                    refundButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                    statusText.setText("支付完成");
                    break;

                default:
                    break;
            }
        }
    }

    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Opens the web payment page with order-id and order-type=course as query
                    // parameters. It uses the same request code as refund, so a payment that
                    // reports result 1 reloads this order in onActivityResult.
                    case R.id.pay_button: {
                        if(order != null) {
                            Intent intent = new Intent(BearOrderInfoActivity.this, BearX5WebViewActivity.class);
                            TreeMap<String,String> param = new TreeMap<>();
                            param.put("order-id", order.id);
                            param.put("order-type", "course");
                            intent.putExtra("url", HttpHelper.createGetUrl("/shop-mobile/web-pay/index.html", param));
                            startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                        }
                    }
                    break;
                    case R.id.refund_button:
                        if(order != null) {
                            Intent intent = new Intent(BearOrderInfoActivity.this, BearOrderRefundActivity.class);
                            intent.putExtra("order", order);
                            // Passing position along lets whatever the refund screen returns carry
                            // the list index back through onActivityResult to this screen's
                            // caller.
                            intent.putExtra("position", position);
                            startActivityForResult(intent, Constants.CODE_ORDER_REFRESH);
                        }
                        break;
                    case R.id.cancel_button:
                        if(order != null) {
                            showCancelDialog();
                        }
                        break;
                    case R.id.delete_button:
                        if(order != null) {
                            showDelDialog();
                        }
                        break;
                }
            }
        };
        // The cancel, refund, pay and delete buttons share one listener that switches on the view id. Each
        // branch does nothing until order has been loaded.
        cancelButton.setOnClickListener(myClickListener);
        deleteButton.setOnClickListener(myClickListener);
        refundButton.setOnClickListener(myClickListener);
        payButton.setOnClickListener(myClickListener);
    }

    /**
     * Posts the order id and the login token. Parsing happens in doInBackground and the views are
     * updated in doInUI, which relies on order having been set by then. The first load uses
     * POLICY_ON_NET_ERROR; retries and refreshes use POLICY_NET_ONLY.
     */
    private void getOrderInfo(CachePolicy cachePolicy){
        HttpHelper helper = new HttpHelper(this);
        helper.post(Request.getRequset("/bearcamp/orderinfo"), cachePolicy, new AbstractHttpListener() {
            @Override
            public void doInBackground(Request request, Response response) {
                // Success is any code at or above STATUS_SUCCESS. The order is read from the
                // "order_info" key of the response.
                if(response.getSuccess() >= Constants.STATUS_SUCCESS){
                    order = response.modelFrom(BearOrder.class, "order_info");
                }
            }
            @Override
            public void doInUI(Request request, Response response) {
                // The same threshold is checked again here, so order is only dereferenced when
                // doInBackground has set it on the same response.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS){
                    hideLoading();

                    // Server times are in seconds, so they are multiplied by 1000 for Date; for
                    // example 1,600,000,000 s becomes 1,600,000,000,000 ms.
                    orderCreateTimeText.setText(sdfTime.format(new Date((long) order.create_time * 1000)));
                    // The pay and refund rows are made visible only when their timestamp is
                    // positive; otherwise they keep the visibility from the layout.
                    if (order.pay_time > 0) {
                        orderPayTimeLayout.setVisibility(View.VISIBLE);
                        orderPayTimeText.setText(sdfTime.format(new Date((long) order.pay_time * 1000)));
                    }
                    if (order.refund_time > 0){
                        orderRefundTimeLayout.setVisibility(View.VISIBLE);
                        orderRefundTimeText.setText(sdfTime.format(new Date((long) order.refund_time * 1000)));
                    }
                    if(order.status == 1){
                        countDown = new OrderCountDown(payNoticeText, order.status);
                        // The deadline is the creation time plus 1000*60*60*2 = 7,200,000 ms, two
                        // hours. For create_time 1,000 s the target is 1,000,000 + 7,200,000 =
                        // 8,200,000 ms.
                        countDown.cDown(new Date((long)(order.create_time * 1000 + 1000 * 60 * 60 * 2)));
                    }
                    // Clearing first means a refresh replaces the member rows instead of adding
                    // them again. When members is null the list stays empty and the count text is
                    // not updated.
                    enrollLayout.removeAllViews();
                    if (order.members != null) {
                        activeUserNumText.setText(order.members.size() + "人");
                        for (int i = 0; i < order.members.size(); i++) {
                            BearEnrollInfo userInfo = order.members.get(i);
                            ActiveUserView userView = new ActiveUserView(BearOrderInfoActivity.this);
                            userView.initData(userInfo);
                            enrollLayout.addView(userView);
                        }
                    }

                    // Runs last so the status switch sees the freshly loaded order.
                    initData();
                } else {
                    showError(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            // The retry shows the loading view again and requests from the network
                            // only.
                            getOrderInfo(CachePolicy.POLICY_NET_ONLY);
                        }
                    });
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                // loginUser comes from the base activity; its tk field is sent as the session
                // token.
                params.put("token", loginUser.tk);
                params.put("order_id", ori);
                return params;
            }

        });
    }

    /**
     * Only the positive button acts; dismissing or choosing the negative button does nothing. A
     * confirmed delete sends type 3.
     */
    protected void showDelDialog() {
        DialogImpl.getInstance().showDialog(BearOrderInfoActivity.this,
                null,
                "确定删除订单", new DialogCallBack() {
                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case DialogInterface.BUTTON_POSITIVE:
                                operateOrder(order, 3);
                                break;
                        }
                    }
                });
    }
    /**
     * A confirmed cancel sends operation type 1 for the same order.
     */
    protected void showCancelDialog() {
        DialogImpl.getInstance().showDialog(BearOrderInfoActivity.this,
                null,
                "确定取消订单", new DialogCallBack() {
                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case DialogInterface.BUTTON_POSITIVE:
                                operateOrder(order, 1);
                                break;
                        }
                    }
                });
    }

    /**
     * 操作订单（取消、删除）
     */
    private void operateOrder(final BearOrder order, final int type) {
        // The "请稍等..." string is passed to the post call along with the request. There is no
        // background step, so the result is handled entirely in doInUI.
        new HttpHelper(this).post(
                Request.getRequset("/bearcamp/operate_order"), "请稍等...", new AbstractHttpListener() {

                    @Override
                    public void doInUI(Request request, Response response) {
                        int status = response.getSuccess();
                        // Unlike the fetch, success here must equal STATUS_SUCCESS exactly; any
                        // other code shows the server's message and keeps the screen open.
                        if (status == Constants.STATUS_SUCCESS) {
                            Intent data = new Intent();
                            // Result 1 with RESULT_OK is the same signal that onActivityResult
                            // checks, so the caller can refresh its list before this screen
                            // closes.
                            data.putExtra("result", 1);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            AppUtils.showMsgCenter((BearOrderInfoActivity.this), response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("token", loginUser.tk);
                        // Uses the order parameter rather than the field; both dialogs pass the
                        // field's current value.
                        params.put("order_id", order.id);
                        params.put("type", type);
                        return params;
                    }
                });
    }
    @Override
    public void onPause() {
        super.onPause();

    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // countDown is non-null only when the loaded order was in status 1; clear is called on it
        // here when the screen is destroyed.
        if (countDown != null) {
            countDown.clear();
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        // Only RESULT_OK with CODE_ORDER_REFRESH and a "result" extra of 1 causes a reload. Any
        // other result leaves the screen as it is.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_ORDER_REFRESH:
                    if(data.getIntExtra("result", 0) == 1) {
                        // The reload is network-only and does not show the loading view, so the
                        // current details stay visible until initData runs again.
                        getOrderInfo(CachePolicy.POLICY_NET_ONLY);
                        // The child's data is passed on unchanged as this screen's result, so the
                        // extras sent by the child also reach this screen's caller.
                        setResult(RESULT_OK, data);
                    }
                    break;
            }
        }
    }
}
