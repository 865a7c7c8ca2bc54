/*
 * Second step of a withdrawal: reads the amount and channel type passed by the amount screen and
 * collects the real name and an account for that channel. It then posts them to /order/withdraw.
 * On success it closes itself and posts a WalletEvent of type 2 with the amount, so the wallet
 * deducts it, plus a Finish event, which closes the amount screen.
 */
package com.lordara.lordara.ui.my;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class WithDrawEditActivity extends BaseBackTextActivity {

	private EditText realnameEdit;
	private EditText cardEdit;

	private TextView confirmButton;

	/**
	 * The channel code from the intent: 1 bank card, 2 Alipay, 3 WeChat, 4 QQ wallet. It is both
	 * sent as "wt" and used to choose the title and account label.
	 */
	private int type;
	private int price;
	private String typeString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing extras default to 0.
		type = getIntent().getIntExtra("type", 0);
		price = getIntent().getIntExtra("price", 0);
		setContentView(R.layout.activity_withdraw_edit);
		initView();
	}

	private void initView() {
		initBackView();
		rightButton.setVisibility(View.INVISIBLE);

		realnameEdit = (EditText) findViewById(R.id.realname_edit);
		cardEdit = (EditText) findViewById(R.id.card_edit);
		confirmButton = (TextView) findViewById(R.id.confirm_button);

		if (type == 1) {
			titleText.setText("银行卡提现");
			typeString = "银行卡号";
		} else if (type == 2) {
			titleText.setText("支付宝提现");
			typeString = "支付宝账号";
		} else if (type == 3) {
			titleText.setText("微信提现");
			typeString = "微信账号";
		} else if (type == 4) {
			titleText.setText("QQ钱包提现");
			typeString = "QQ账号";
		}
		// typeString is also reused in the empty-account message in commit.
		cardEdit.setHint(typeString);

		cardEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's Done action submits just like the confirm button; returning false
				// leaves the action unconsumed, so default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) { // 判断是否是完成键
					commit();
				}
				return false;
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
	}

	/**
	 * Both fields are trimmed, so whitespace-only input counts as empty. The name is checked
	 * first, and the request is sent only when both fields are non-empty.
	 */
	private void commit() {
		String realname = realnameEdit.getText().toString().trim();
		String idcard = cardEdit.getText().toString().trim();
		if (TextUtils.isEmpty(realname)) {
			AppUtils.showMsgCenter(WithDrawEditActivity.this, "姓名不能不空");
		} else if (TextUtils.isEmpty(idcard)) {
			AppUtils.showMsgCenter(WithDrawEditActivity.this, typeString + "不能不空");
		} else {
			withdraw(price, realname, idcard);
		}
	}

	private void withdraw(final int price, final String realname,
			final String idcard) {
		HttpHelper helper = new HttpHelper(this);
		helper.post(Request.getRequset("/order/withdraw"), "正在发送提现请求...",
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						// The activity finishes before the two events are posted, so the wallet
						// sees the deduction and the amount screen closes in the same pass.
						if (response.getSuccess() == Constants.STATUS_SUCCESS) {
							finish();
							AppUtils.showMsgCenter(WithDrawEditActivity.this,
									"提现成功");
							EventBus.getDefault().post(
									new AppBusEvent.WalletEvent(2, price));
							EventBus.getDefault().post(new AppBusEvent.Finish());
						} else {
							// On failure the server's message is shown and the screen stays open
							// so the user can retry.
							AppUtils.showMsgCenter(WithDrawEditActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						// Parameters sent: orp is the amount, wan the real name, wa the account,
						// and wt the channel code.
						params.put("orp", price);
						params.put("wan", realname);
						params.put("wa", idcard);
						params.put("wt", type);
						return params;
					}
				});
	}
}
