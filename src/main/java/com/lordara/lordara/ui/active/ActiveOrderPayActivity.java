/*
 * Pays one order, identified by ori, for the price passed in by the caller, using either Alipay or
 * the wallet. The Alipay path first posts to /order/get for payment parameters and then hands them
 * to AlipayHelper.startPay. The wallet path posts to /order/pay. A result of 9000 or a wallet
 * success goes through paySuccess. The back key, the left button and any other Alipay result go
 * through doFinish(false). doFinish posts a bus event, sets RESULT_OK only when paid, finishes,
 * and opens ActiveOrderPayResultActivity with a status, the order number and the price.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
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
import com.lordara.lordara.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.TreeMap;

import org.json.JSONObject;

public class ActiveOrderPayActivity extends BaseBackTextActivity {
	private RadioButton alipayRadio,walletRadio;
	private TextView priceInfoText;
	private int color,fontPreSize,fontNumSize;
	private TextView confirmButton;
	private float price;
	private String ori;
	String partner,seller,private_key,subject,body,return_url,out_trade_no;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bear_enroll);
		Intent data=getIntent();
		ori=data.getStringExtra("ori");
		// The price falls back to 0 when the extra is absent. It is kept as a float for display
		// and for Alipay.
		price=data.getFloatExtra("price",0);
		initView();
		initListener();
	}
	private void initView() {
		initBackView();
		color=getResources().getColor(R.color.red);
		// Font sizes are scaled by screen density. For example, at density 2.0 they become 24 and
		// 44.
		fontPreSize=(int) (12*AppUtils.getDensity());
		fontNumSize=(int) (22*AppUtils.getDensity());
		titleText.setText("选择支付方式");
		rightButton.setVisibility(View.GONE);
		alipayRadio=(RadioButton) findViewById(R.id.alipay_radio);
		walletRadio=(RadioButton) findViewById(R.id.wallet_radio);
		priceInfoText=(TextView) findViewById(R.id.priceinfo_text);
		confirmButton=(TextView) findViewById(R.id.confirm_button);
		// The price is shown with exactly two decimals. For example, 300.0 prints as 300.00 and
		// 12.5 prints as 12.50.
		DecimalFormat format = new DecimalFormat("0.00");
		priceInfoText.setText(StringUtils.getPriceSpan(format.format(price), color, fontPreSize, fontNumSize));
	}
	private void initListener() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.confirm_button:
						// If neither radio is checked, the click does nothing. The progress dialog
						// opened here is dismissed either in getOrder's error branch or in the
						// payment result callback.
						if (alipayRadio.isChecked()) {
							showProgressDialog();
							getOrder();
						}else if(walletRadio.isChecked()) {
							payWithWallet();
						}
						break;
					case R.id.left_button:
						doFinish(false);
						break;
				}
			}
		};
		leftButton.setOnClickListener(onClickListener);
		rightButton.setOnClickListener(onClickListener);
		confirmButton.setOnClickListener(onClickListener);
	}
	private void getOrder(){
		new HttpHelper(this).post(Request.getRequset("/order/get"), new AbstractHttpListener() {
			 // These fields shadow the activity's fields of the same names. What doInBackground
			 // parses stays on this listener and is read by its doInUI.
			 String partner,seller,private_key,subject,body,return_url,out_trade_no;
			@Override
			public void doInBackground(Request request, Response response) {
				if(response.getSuccess()==Constants.STATUS_SUCCESS){
					JSONObject jo=response.jSON();
					partner=JSONUtil.getString(jo, "partner");
					seller=JSONUtil.getString(jo, "seller");
					private_key=JSONUtil.getString(jo, "private_key");
					subject=JSONUtil.getString(jo, "subject");
					body=JSONUtil.getString(jo, "body");
					return_url=JSONUtil.getString(jo, "notify_url");
					out_trade_no=JSONUtil.getString(jo, "out_trade_no");
				}
			}
			@Override
			public void doInUI(Request request, Response response) {
				if(response.getSuccess()==Constants.STATUS_SUCCESS){
					// price+"" uses Java's float text, not the two-decimal display. For example,
					// 300.0f becomes "300.0".
					new AlipayHelper(ActiveOrderPayActivity.this).startPay(price+"",
							 partner,
							 private_key,
							 seller,
							 out_trade_no,
							 subject,
							 body,
							 return_url,
							 new AlipayListener() {
								
								@Override
								public void doPayResult(String resultStatus) {
									dismissProgressDialog();
									// Only 9000 counts as paid. 8000 shows its own message, but
									// like any other status it still ends in doFinish(false), so
									// the result screen gets status 1.
									if (TextUtils.equals(resultStatus, "9000")) {
										paySuccess();
									} else {
										if (TextUtils.equals(resultStatus, "8000")) {
											AppUtils.showMsgCenter(ActiveOrderPayActivity.this, "支付结果确认中");
										}else {
											AppUtils.showMsgCenter(ActiveOrderPayActivity.this, "支付失败");
										}
										doFinish(false);
									}
								}
							});
				}else {
					AppUtils.showMsgCenter(ActiveOrderPayActivity.this, response.getMsg());
					dismissProgressDialog();
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String,Object> params=new TreeMap<>();
				params.put("tk", loginUser.tk);
				params.put("ori", ori);
				return params;
			}
		});
	}
	private void payWithWallet(){
		new HttpHelper(this).post(Request.getRequset("/order/pay"), "支付中...", new AbstractHttpListener() {
			@Override
			public void doInUI(Request request, Response response) {
				if(response.getSuccess()==Constants.STATUS_SUCCESS){
					paySuccess();
				}else {
					AppUtils.showMsgCenter(ActiveOrderPayActivity.this, response.getMsg());
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String,Object> params=new TreeMap<>();
				params.put("tk", loginUser.tk);
				// The same ori goes out under the key order_id here, while /order/get receives it
				// as ori.
				params.put("order_id", ori);
				return params;
			}
		});
	}
	private void doFinish(boolean hadPay) {
		// The bus event, the result code, finish() and the result screen run in this order.
		// setResult must precede finish() to reach the caller.
		EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
		if(hadPay){
			setResult(RESULT_OK);
		}
		ActiveOrderPayActivity.this.finish();
		Intent intent1=new Intent(ActiveOrderPayActivity.this,ActiveOrderPayResultActivity.class);
		if(hadPay){
			// The status is 2 when paid and 1 otherwise, and the order number and price are passed
			// along unchanged.
			intent1.putExtra("status", 2);
		}else {
			intent1.putExtra("status", 1);
		}
		intent1.putExtra("orderNo", ori);
		intent1.putExtra("price", price);
		startActivity(intent1);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back takes the same unpaid exit as the left button. The method never calls super and
		// returns false for every key.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			doFinish(false);
		}
		return false;
	};
	/**
	 * 支付成功
	 */
	private void paySuccess(){
		// This is reached from both a 9000 Alipay result and a successful wallet payment.
		AppUtils.showMsgCenter(this, "支付成功");
		doFinish(true);
	}
}
