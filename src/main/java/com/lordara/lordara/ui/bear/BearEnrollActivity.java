/*
 * Shows the payment screen for a camp enrollment and turns the chosen payment method into a server
 * order. onCreate reads the issue, activity id, member list and price from the launching intent,
 * builds the views, and loads the user's vouchers into a selectable list. A selected voucher and
 * an applied redemption code both lower the displayed total, and resetPrice recomputes it. On
 * confirm, enroll creates the order and hands off to Alipay or WeChat, or payWithWallet pays an
 * order directly. Each payment outcome funnels into doFinish, which sets the activity result and
 * opens the result screen.
 */
package com.lordara.lordara.ui.bear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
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
import com.lordara.lordara.model.BearEnrollInfo;
import com.lordara.lordara.model.Voucher;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.base.WebViewActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;

public class BearEnrollActivity extends BaseBackTextActivity {

	/**
	 * The three radio buttons decide the confirm action; if none is checked, confirm does nothing.
	 */
	private RadioButton weixinRadio;
	private RadioButton alipayRadio;
	private RadioButton walletRadio;
	private TextView agreeText;
	private CheckBox agreeBox;
	private TextView priceText;
	private TextView voucherPriceText;
	private EditText codeEdit;
	private TextView useCodeButton;
	private ListView voucherList;
	private TextView priceInfoText;
	private TextView confirmButton;
	
	/**
	 * Members come from the intent as parcelables and are sent to the server as Gson JSON in
	 * enroll.
	 */
	private ArrayList<BearEnrollInfo> members;
	/**
	 * Base price from the "price" extra, 0 when absent; vouchers and codes are subtracted from it
	 * only for display.
	 */
	private float price;
	private int color ;//颜色
	/**
	 * Pixel sizes from density times 12 and 22, passed with the red color to
	 * StringUtils.getPriceSpan for the total.
	 */
	private int fontPreSize ;
	private int fontNumSize ;
	/**
	 * codePrice and code are set together when a code is accepted and cleared together when it is
	 * cancelled, so a non-empty code means a discount is applied.
	 */
	private float codePrice;
	private String code;
	private Voucher selectVoucher;
	private String issue;
	private String activity_id;
	/**
	 * Order number taken from the enroll response, later passed to the result screen and to the
	 * wallet payment request.
	 */
	private String ori;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here so WeChat payment results arrive through onEventMainThread; onDestroy
		// unregisters.
		EventBus.getDefault().register(BearEnrollActivity.this);
		setContentView(R.layout.activity_bear_enroll);
		
		Intent data = getIntent();
		issue = data.getStringExtra("issue");
		activity_id = data.getStringExtra("activity_id");
		members = data.getParcelableArrayListExtra("members");
		price = data.getFloatExtra("price", 0.f);
		// initView must run before initListener, because the listener setup uses the views it
		// looks up.
		initView();
		initListener();
		getVouchers();
	}
	
	private void initView() {
		initBackView();
		color = getResources().getColor(R.color.red);
		fontPreSize = (int) (AppUtils.getDensity() * 12);
		fontNumSize = (int) (AppUtils.getDensity() * 22);
		titleText.setText("选择支付方式");
		rightButton.setVisibility(View.GONE);
		weixinRadio = (RadioButton) findViewById(R.id.weixin_radio);
		alipayRadio = (RadioButton) findViewById(R.id.alipay_radio);
		walletRadio = (RadioButton) findViewById(R.id.wallet_radio);
		agreeText = (TextView) findViewById(R.id.agree_text);
		agreeBox = (CheckBox) findViewById(R.id.agree_box);
		priceText = (TextView) findViewById(R.id.price_text);
		voucherPriceText = (TextView) findViewById(R.id.voucher_price_text);
		priceInfoText = (TextView) findViewById(R.id.priceinfo_text);
		codeEdit = (EditText) findViewById(R.id.code_edit);
		useCodeButton = (TextView) findViewById(R.id.use_code_button);
		voucherList = (ListView) findViewById(R.id.voucher_list);
		confirmButton = (TextView) findViewById(R.id.confirm_button);
		
		// Renders the base price right away, before any voucher or code exists, so the total
		// starts as the full price.
		resetPrice();
	}
	
	private void initListener() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.confirm_button:
					// WeChat is checked for installation first because its payment is handed to
					// the WeChat app.
					if(weixinRadio.isChecked()){
						if(!WXShareHelper.getInstance().isWXAppInstalled()){
							AppUtils.showMsgCenter(BearEnrollActivity.this, "您没有安装微信客户端");
							return ;
						}
						// The pay_way string is "3" for WeChat and "2" for Alipay; enroll branches
						// on it when reading the response.
						enroll("3");
					}else if(alipayRadio.isChecked()){
						enroll("2");
					}else if(walletRadio.isChecked()){
						payWithWallet();
					}
					break;
				case R.id.left_button:
					finish();
					break;
				// Toggles the code: apply when none is applied, otherwise cancel and restore the
				// editable field.
				case R.id.use_code_button:{
					String codeString = codeEdit.getText().toString();
					// The empty check also runs on cancel; it passes then because the field is
					// disabled while a code is applied and so keeps its text.
					if(TextUtils.isEmpty(codeString)){
						AppUtils.showMsgCenter(BearEnrollActivity.this, "兑换码不能为空");
						return ;
					}
					if(TextUtils.isEmpty(code)){
						getCodeInfo();
					}else{
						code = null;
						codePrice = 0;
						codeEdit.setEnabled(true);
						useCodeButton.setText("使用");
						resetPrice();
					}
					break;
				}
				case R.id.agree_text:{
					Intent intent = new Intent(BearEnrollActivity.this, WebViewActivity.class);
					intent.putExtra("url", "http://text.trailclub.example/app_activitydeal.html");
					intent.putExtra("title", "户外活动免责声明");
					startActivity(intent);
					break;
				}
				default:
					break;
				}
			}
		};
		leftButton.setOnClickListener(listener);
		rightButton.setOnClickListener(listener);
		confirmButton.setOnClickListener(listener);
		useCodeButton.setOnClickListener(listener);
		agreeText.setOnClickListener(listener);
	}

	/**
	 * Sums voucher and code discounts into quan and shows price minus quan with two decimals.
	 */
	private void resetPrice() {
		DecimalFormat df = new DecimalFormat("0.00");
		priceText.setText("￥"+price);
		float quan = 0;
		if(selectVoucher!=null){
			// Grade 1 is a fixed amount; a value that fails to parse leaves the discount at 0.
			if(selectVoucher.grade==1){
				try {
					float fQuan = Float.parseFloat(selectVoucher.grade_value);
					quan = fQuan;
				} catch (NumberFormatException e) {
				}
			}else if(selectVoucher.grade==2){
				// Grade 2 is "limit-value": with "100-20" and price 150, 150 > 100 gives quan 20
				// and a total of 130.00; at price 100 exactly nothing is taken off.
				String[] args = selectVoucher.grade_value.split("-");
				if(args.length==2){
					try {
						float limit = Float.parseFloat(args[0]);
						float value = Float.parseFloat(args[1]);
						if(price>limit){
							quan = value;
						}
					} catch (NumberFormatException e) {
					}
				}
			}else if(selectVoucher.grade==3){
				try {
					// Grade 3 is a percentage: "80" gives dis 0.8, so price 150 yields quan 30 and
					// a total of 120.00.
					float dis = Float.parseFloat(selectVoucher.grade_value)/100.f;
					quan = price*(1-dis);
				} catch (NumberFormatException e) {
				}
			}
		}
		// The code discount is added whether or not a voucher applies, so both can stack.
		quan+=codePrice;
		voucherPriceText.setText("-￥"+quan);
		priceInfoText.setText(StringUtils.getPriceSpan(df.format(price-quan), color, fontPreSize, fontNumSize));
	}
	
	/**
	 * Needs the agreement box checked; after that a progress dialog stays up until a payment
	 * branch or an error dismisses it.
	 */
	private void enroll(final String pay_way){
		if(!agreeBox.isChecked()){
			AppUtils.showMsgCenter(BearEnrollActivity.this, "请先勾选报名协议");
			return ;
		}
		showProgressDialog();
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/bearcamp/enroll"), new AbstractHttpListener() {
			@Override
			public void doInUI(Request request, Response response) {
				int status = response.getSuccess();
				if(status==Constants.STATUS_SUCCESS){
					// For Alipay the dialog stays open during the Alipay flow and is dismissed
					// only in its result callback.
					if(pay_way.equals("2")){
						JSONObject jo = response.jSON();
						String partner = JSONUtil.getString(jo, "partner");
						String seller = JSONUtil.getString(jo, "seller");
						String private_key = JSONUtil.getString(jo, "private_key");
						String subject = JSONUtil.getString(jo, "subject");
						String body = JSONUtil.getString(jo, "body");
						String return_url = JSONUtil.getString(jo, "notify_url");
						String out_trade_no = JSONUtil.getString(jo, "out_trade_no");
						ori = out_trade_no;
						String out_trade_price = JSONUtil.getString(jo, "out_trade_price");
						AlipayHelper alipayHelper = new AlipayHelper(BearEnrollActivity.this);
						alipayHelper.startPay(""+out_trade_price, partner, private_key, seller, out_trade_no, subject, body, return_url, new AlipayListener() {
							@Override
							public void doPayResult(String resultStatus) {
								dismissProgressDialog();
								// Only "9000" counts as paid; every other status, including "8000"
								// which also shows a message, ends with doFinish(false).
								if (TextUtils.equals(resultStatus, "9000")) {
									paySuccess();
								} else {
									if (TextUtils.equals(resultStatus, "8000")) {
										AppUtils.showMsgCenter(BearEnrollActivity.this,
												"支付结果确认中");
									}
									doFinish(false);
								}
							}
						});
					}else if(pay_way.equals("3")){
						// For WeChat the dialog is dismissed before the call, because the outcome
						// arrives later as a WeixinEvent.
						dismissProgressDialog();
						JSONObject jo = response.jSON();
						String prepayid = JSONUtil.getString(jo, "prepayid");
						String timestamp = JSONUtil.getString(jo, "timestamp");
						String sign = JSONUtil.getString(jo, "sign");
						String partnerid = JSONUtil.getString(jo, "partnerid");
						String appid = JSONUtil.getString(jo, "appid");
						String noncestr = JSONUtil.getString(jo, "noncestr");
						String packageValue = JSONUtil.getString(jo, "package");
						String order_id = JSONUtil.getString(jo, "order_id");
						ori = order_id;
						WXShareHelper.getInstance().pay(appid, partnerid, prepayid, noncestr, timestamp, packageValue, sign);
					}
				}else {
					dismissProgressDialog();
					AppUtils.showMsgCenter(BearEnrollActivity.this, response.getMsg());
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				// A TreeMap, so parameters are kept in sorted key order; code and voucher_id are
				// included only when set.
				TreeMap<String,Object> params = new TreeMap<String,Object>();
				params.put("token", SharePrefUtil.getInstance().getLoginUser().tk);
				params.put("platform", "APP");
				params.put("pay_way", pay_way);
				if(!TextUtils.isEmpty(code)){
					params.put("code", code);
				}
				params.put("activity_id", activity_id);
				params.put("issue", issue);
				params.put("members", new Gson().toJson(members));
				if(selectVoucher!=null){
					params.put("voucher_id", selectVoucher.id);
				}
				return params;
			}
		});
	}
	
	/**
	 * Sends the current ori as the order to pay; ori is set only by an earlier enroll response,
	 * and no agreement check is made here.
	 */
	private void payWithWallet(){
		HttpHelper httpHelper = new HttpHelper(this);
		// This post overload takes a progress message, so no manual show or dismiss is needed
		// here.
		httpHelper.post(Request.getRequset("/order/pay"), "支付中...",new AbstractHttpListener() {
			@Override
			public void doInUI(Request request, Response response) {
				if(response.getSuccess()==Constants.STATUS_SUCCESS){
					paySuccess();
				}else{
					AppUtils.showMsgCenter(BearEnrollActivity.this, response.getMsg());
				}
			}
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String,Object> params = new TreeMap<String,Object>();
				params.put("tk", loginUser.tk);
				params.put("order_id", ori);
				return params;
			}
		});
	}
	
	/**
	 * Checks the typed code with the server; the discount is applied only on success.
	 */
	private void getCodeInfo(){
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/welfare/coupon_info"), "加载中...",new AbstractHttpListener() {
			@Override
			public void doInUI(Request request, Response response) {
				if(response.getSuccess()==Constants.STATUS_SUCCESS){
					// The code is read from the field again when the response arrives, not taken
					// from the value sent in the request.
					code = codeEdit.getText().toString();
					// The response field "voucher" becomes the code discount added in resetPrice.
					codePrice = JSONUtil.getFloat(response.jSON(), "voucher");
					codeEdit.setEnabled(false);
					useCodeButton.setText("取消");
					resetPrice();
				}else {
					AppUtils.showMsgCenter(BearEnrollActivity.this, response.getMsg());
				}
			}
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String,Object> params = new TreeMap<String,Object>();
				params.put("tk", loginUser.tk);
				String codeString = codeEdit.getText().toString();
				params.put("code", codeString);
				params.put("type", 1);
				return params;
			}
		});
	}
	
	private void paySuccess(){
		doFinish(true);
	}
	
	/**
	 * Posts a RedIconNew(5) event, returns result 1 when paid and 2 when not, then opens the
	 * result screen with status 3 or 1 and the order number.
	 */
	private void doFinish(boolean hadPay){
		EventBus.getDefault().post(new AppBusEvent.RedIconNew(5));
		Intent data = new Intent();
		data.putExtra("result", hadPay?1:2);
		setResult(RESULT_OK, data);
		// finish() comes before the new activities are started; both still launch because finish
		// only schedules the teardown.
		finish();
		Intent intent = new Intent(this,BearPayResultActivity.class);
		if(hadPay){
			intent.putExtra("status", 3);
		}else{
			intent.putExtra("status", 1);
		}
		intent.putExtra("ori", ori);
		startActivity(intent);
		// Only a successful payment also opens the survey page, with sharing disabled.
		if(hadPay){
			Intent intent2 = new Intent(this,BearX5WebViewActivity.class);
			intent2.putExtra("url", "http://www.trailclub.example/app/webinapp/bearSurvey.html");
			intent2.putExtra("share", false);
			startActivity(intent2);
		}
	}

	/**
	 * EventBus calls this on the main thread; only type 1 with status 0 counts as success, and
	 * other WeChat results leave the screen as it is.
	 */
	public void onEventMainThread(AppBusEvent.WeixinEvent event){
		if(event.type==1){
			if(event.status == 0){
				paySuccess();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(BearEnrollActivity.this);
	}

	/**
	 * Loads vouchers with state 0 and shows them in voucherList.
	 */
	private void getVouchers() {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/voucher/my_vouchers"), new AbstractHttpListener() {
			// Filled in doInBackground and read in doInUI; it stays null if the status check
			// fails, and then no adapter is set.
			List<Voucher> list;
			int listSize;
			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					List<Voucher> allList = response.listFrom(
							Voucher.class, "vouchers");
					list = new ArrayList<Voucher>();
					if(allList!=null){
						for(int i=0;i<allList.size();i++){
							Voucher voucher = allList.get(i);
							try{
								// Type 3 vouchers are left out, and so is any voucher whose type
								// doesn't parse as an integer, because the exception skips the
								// add.
								int v = Integer.valueOf(voucher.type);
								if(v!=3){
									list.add(voucher);
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					listSize = list.size();
				}
			}
			@Override
			public void doInUI(Request request, Response response) {
				if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
					VoucherAdapter mAdapter = new VoucherAdapter(BearEnrollActivity.this, list);
					voucherList.setAdapter(mAdapter);
				}
			}
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("token", loginUser.tk);
				params.put("state", 0);
				return params;
			}
		});
	}
	
	/**
	 * Inner class so that clicks can read and write the activity's selectVoucher and call
	 * resetPrice.
	 */
	class VoucherAdapter extends SimpleBaseAdapter<Voucher> {
		
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.getDefault());

		public VoucherAdapter(Activity context, List<Voucher> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Voucher voucher = list.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_voucher_pay, null);
				holder = new ViewHolder();
				holder.itemView = convertView.findViewById(R.id.item_layout);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.price_text);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.time_text);
				holder.checkBox = (CheckedTextView) convertView
						.findViewById(R.id.check_box);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Checked state comes from selectVoucher, not from the recycled view, so reused rows
			// show the right selection after notifyDataSetChanged.
			if(selectVoucher!=null&&selectVoucher.id==voucher.id){
				holder.checkBox.setChecked(true);
				holder.itemView.setBackgroundResource(R.drawable.item_voucher_pay_bg_select);
			}else{
				holder.checkBox.setChecked(false);
				holder.itemView.setBackgroundResource(R.drawable.item_voucher_pay_bg);
			}
			if (voucher.grade == 1) {
				holder.priceText.setText(voucher.grade_value + "元");
			} else if (voucher.grade == 2) {
				String[] args = voucher.grade_value.split("-");
				if (args.length == 2) {
					holder.priceText.setText("满" + args[0] + "减" + args[1]
							+ "元");
				}
			} else if (voucher.grade == 3) {
				try {
					// The label divides by 10, so "80" shows as 8.0折, while resetPrice divides the
					// same value by 100.
					float dis = Float.parseFloat(voucher.grade_value) / 10;
					holder.priceText.setText(dis + "折");
				} catch (NumberFormatException e) {
				}
			}
			// end_time is parsed as a long and formatted as a yyyy-MM-dd date in the default
			// locale.
			holder.timeText.setText("有效期至" + sdf.format(Long.valueOf(voucher.end_time)));
			final ViewHolder finalHolder = holder;
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click selects the row if it was unchecked and deselects it if checked, so
					// at most one voucher is selected at a time.
					if(!(finalHolder.checkBox.isChecked())){
						selectVoucher = voucher;
					}else{
						selectVoucher = null;
					}
					// Redraws every row so any previously selected row loses its check, then
					// recomputes the total.
					notifyDataSetChanged();
					resetPrice();
				}
			};
			holder.checkBox.setOnClickListener(listener);
			convertView.setOnClickListener(listener);
			return convertView;
		}

		final class ViewHolder {
			View itemView;
			TextView priceText;
			TextView timeText;
			CheckedTextView checkBox;
			TextView getButton;
		}
	}
}
