/*
 * Shows a leader's event-management hub: four order-status shortcuts with red count badges, plus
 * entries to order lists, organised events, routes, album and drafts. onCreate registers with
 * EventBus, builds the views, wires one shared click listener, then fetches the counts.
 * getOrderCount stores the four numbers in fields, and initOrderRed turns them into badges. A
 * RedIconNew event of type 6 only sets orderCountRefresh, and the next onResume consumes that flag
 * to fetch again, so counts update when the screen comes back into view rather than while it is
 * hidden. onDestroy unregisters to match the registration in onCreate.
 */
package com.lordara.lordara.ui.active;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.my.MyAlbumActivity;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

import org.json.JSONObject;

public class ActiveManageActivity extends BaseBackTextActivity {

    // 待队长审核 2
    // 待付款 3
    // 待退款 6
    // 退款中 7

    private TextView orderWaitApproveButton,orderPayButton,orderWaitRefundButton,orderRefundingButton;
    /**
     * Badge views paired one-to-one with the four buttons above; initOrderRed shows each one only
     * when its count is above zero.
     */
    private TextView orderWaitApproveRedText,orderPayRedText,orderWaitRefundRedText,orderRefundingRedText;


    /**
     * Rows that open other screens; each is registered with the same click listener, which
     * dispatches on the view id.
     */
    private View orderLayout,addActiveLayout,myActiveLayout,lineLayout,albumLayout,draftLayout;
    /**
     * Set by a type-6 RedIconNew event and cleared in onResume just before fetching again, so
     * several events while the screen is paused cause a single request.
     */
    private boolean orderCountRefresh;
    /**
     * Latest counts from the server, starting at zero; only the success branch of the request
     * writes them, so a failed request leaves the previous values in place.
     */
    private int wait_approve_num,pay_num,wait_refund_num,refund_num;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration must be balanced by the unregister in onDestroy; otherwise EventBus
        // keeps a reference to the finished activity and keeps delivering events to it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_active_manage);
        initView();
        initListener();
        // First fetch; later fetches happen only through onResume after a refresh event has set
        // orderCountRefresh.
        getOrderCount();
    }
    private void initView(){
        initBackView();
        rightButton.setVisibility(View.GONE);
        titleText.setText("我要发活动");


        orderWaitApproveButton = (TextView) findViewById(R.id.order_wait_approve_button);
        orderPayButton = (TextView) findViewById(R.id.order_pay_button);
        orderWaitRefundButton = (TextView) findViewById(R.id.order_wait_refund_button);
        orderRefundingButton = (TextView) findViewById(R.id.order_refunding_button);

        orderWaitApproveRedText = (TextView) findViewById(R.id.order_wait_approve_red_text);
        orderPayRedText = (TextView) findViewById(R.id.order_pay_red_text);
        orderWaitRefundRedText = (TextView) findViewById(R.id.order_wait_refund_red_text);
        orderRefundingRedText = (TextView) findViewById(R.id.order_refunding_red_text);

        orderLayout = findViewById(R.id.order_layout);
        addActiveLayout = findViewById(R.id.add_active_layout);
        myActiveLayout  = findViewById(R.id.my_active_layout);
        lineLayout = findViewById(R.id.my_line_layout);
        albumLayout = findViewById(R.id.my_album_layout);
        draftLayout = findViewById(R.id.my_draft_layout);

    }
    private void initListener(){
        // One listener serves all ten views. The status extra passed to OrderListManageActivity
        // follows the codes listed at the top of the class, for example the pay button sends 3.
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                switch (v.getId()){
                    case R.id.order_wait_approve_button:// 待队长审核
                        intent = new Intent(ActiveManageActivity.this,OrderListManageActivity.class);
                        intent.putExtra("status",2);
                        startActivity(intent);
                        break;
                    case R.id.order_pay_button:// 待付款
                        intent = new Intent(ActiveManageActivity.this,OrderListManageActivity.class);
                        intent.putExtra("status",3);
                        startActivity(intent);
                        break;
                    case R.id.order_wait_refund_button:// 待退款
                        intent = new Intent(ActiveManageActivity.this,OrderListManageActivity.class);
                        intent.putExtra("status",6);
                        startActivity(intent);
                        break;
                    case R.id.order_refunding_button:// 退款中
                        intent = new Intent(ActiveManageActivity.this,OrderListManageActivity.class);
                        intent.putExtra("status",7);
                        startActivity(intent);
                        break;
                    // The whole order row opens the same list screen without any status extra,
                    // unlike the four status buttons.
                    case R.id.order_layout:
                        intent = new Intent(ActiveManageActivity.this,OrderListManageActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.my_active_layout:// 组织活动
                        intent = new Intent(ActiveManageActivity.this,ActiveManagePagerActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.add_active_layout:// 添加活动
                        intent = new Intent(ActiveManageActivity.this,LineManageActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.my_line_layout:// 路线管理
                        intent = new Intent(ActiveManageActivity.this,LineManageActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.my_album_layout:// 我的相册
                        intent = new Intent(ActiveManageActivity.this,MyAlbumActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.my_draft_layout:// 草稿箱
                        intent = new Intent(ActiveManageActivity.this,ActiveDraftActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }


            }
        };
        orderWaitApproveButton.setOnClickListener(buttonOnClickListener);
        orderPayButton.setOnClickListener(buttonOnClickListener);
        orderWaitRefundButton.setOnClickListener(buttonOnClickListener);
        orderRefundingButton.setOnClickListener(buttonOnClickListener);

        myActiveLayout.setOnClickListener(buttonOnClickListener);
        addActiveLayout.setOnClickListener(buttonOnClickListener);
        orderLayout.setOnClickListener(buttonOnClickListener);
        lineLayout.setOnClickListener(buttonOnClickListener);
        albumLayout.setOnClickListener(buttonOnClickListener);
        draftLayout.setOnClickListener(buttonOnClickListener);
    }

    /**
     * Posts to /order/get_leader_order_count with the login token. doInBackground parses the JSON
     * into the four count fields and doInUI applies them to the badges; both check for
     * Constants.STATUS_SUCCESS, so a failed response changes neither the fields nor the badges.
     */
    private void getOrderCount(){
        HttpHelper httpHelper = new HttpHelper(ActiveManageActivity.this);
        httpHelper.post(Request.getRequset("/order/get_leader_order_count"), new AbstractHttpListener() {

            @Override
            public void doInBackground(final Request request, final Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    JSONObject jo = response.jSON();
                    // The key names must match the field names in the server's JSON response.
                    wait_approve_num= JSONUtil.getInt(jo,"wait_approve_num");
                    pay_num= JSONUtil.getInt(jo,"pay_num");
                    wait_refund_num= JSONUtil.getInt(jo,"wait_refund_num");
                    refund_num= JSONUtil.getInt(jo,"refund_num");
                }
            }

            @Override
            public void doInUI(final Request request, final Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    initOrderRed();
                }
            }

            @Override
            public TreeMap<String, Object> getParams(final Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                // The token comes from loginUser in the base class; the TreeMap keeps parameters
                // sorted by key.
                params.put("tk", loginUser.tk);
                return params;
            }
        });
    }

    /**
     * Each count follows the same rule: above zero shows its badge with the number as text,
     * otherwise the badge is hidden. Example: pay_num 3 shows "3" on the pay badge, while 0 or a
     * negative value hides it.
     */
    private void initOrderRed(){
        if(wait_approve_num > 0){
            orderWaitApproveRedText.setVisibility(View.VISIBLE);
            orderWaitApproveRedText.setText(wait_approve_num+"");
        }else{
            orderWaitApproveRedText.setVisibility(View.GONE);
        }

        if(pay_num > 0){
            orderPayRedText.setVisibility(View.VISIBLE);
            orderPayRedText.setText(pay_num+"");
        }else{
            orderPayRedText.setVisibility(View.GONE);
        }

        if(wait_refund_num > 0){
            orderWaitRefundRedText.setVisibility(View.VISIBLE);
            orderWaitRefundRedText.setText(wait_refund_num+"");
        }else{
            orderWaitRefundRedText.setVisibility(View.GONE);
        }

        if(refund_num > 0){
            orderRefundingRedText.setVisibility(View.VISIBLE);
            orderRefundingRedText.setText(refund_num+"");
        }else{
            orderRefundingRedText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

            default:
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the request, so an event that arrives while the request is
        // running sets it again and causes another fetch on the next resume.
        if (orderCountRefresh) {
            orderCountRefresh = false;
            getOrderCount();
        }
    }
    /**
     * greenrobot EventBus delivers onEventMainThread on the main thread. Only type 6 has an effect
     * here; every other RedIconNew type is ignored.
     */
    public void onEventMainThread(AppBusEvent.RedIconNew event) {
        if(event.type == 6){
            orderCountRefresh = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
