/*
 * Shows the outcome chosen by the "status" extra and offers two exits: back to the caller with
 * RESULT_OK, or on to BearOrderInfoActivity for the order id in "ori" before closing. onNewIntent
 * reuses an existing instance with a new status and re-runs initView to redraw it. The listeners
 * bound once in onCreate keep working, because initView looks up the same views again.
 */
package com.lordara.lordara.ui.bear;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseActionBarActivity;

/**
 * 熊孩子支付结果页
 */
public class BearPayResultActivity extends BaseActionBarActivity {


    private TextView orderButton;
    private TextView mainButton;

    private ImageView statusImage;
    private TextView statusText;

    /**
     * A missing extra defaults to 0, which falls into the last branch of initView.
     */
    private int status;  //1-支付失败   3-支付成功   其他-提交成功
    private String ori;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        status = getIntent().getIntExtra("status", 0);
        ori = getIntent().getStringExtra("ori");

        setContentView(R.layout.activity_bear_pay_result);

        initView();
        initListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        status = intent.getIntExtra("status", 0);
        // The previous ori is kept when the new intent carries none, so the order button still
        // opens the last known order.
        String ori = intent.getStringExtra("ori");
        if (!TextUtils.isEmpty(ori)) {
            this.ori = ori;
        }
        initView();
    }

    private void initView() {
        statusText = (TextView) findViewById(R.id.status_text);
        statusImage = (ImageView) findViewById(R.id.status_image);
        orderButton = (TextView) findViewById(R.id.order_button);
        mainButton = (TextView) findViewById(R.id.main_button);

        // Status 3 and the default case share the success image and differ only in their text.
        if (status == 1) {
            statusText.setText("支付失败!");
            statusImage.setImageResource(R.drawable.bear_pay_fail_ic);
        } else if (status == 3) {
            statusText.setText("支付成功!");
            statusImage.setImageResource(R.drawable.bear_pay_success_ic);
        } else {
            statusText.setText("提交成功!");
            statusImage.setImageResource(R.drawable.bear_pay_success_ic);
        }
    }

    private void initListener() {
        View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.main_button:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case R.id.order_button:
                        // Opens the order details, then returns RESULT_OK and closes; the caller
                        // gets the same result as from the main button.
                        Intent intent = new Intent(BearPayResultActivity.this, BearOrderInfoActivity.class);
                        intent.putExtra("ori", ori);
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        orderButton.setOnClickListener(buttonOnClickListener);
        mainButton.setOnClickListener(buttonOnClickListener);
    }
}
