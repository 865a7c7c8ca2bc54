/*
 * Lets the user schedule sessions of an activity that belongs to the route passed in the "line"
 * extra. The user picks the activity from that route's list, adds session entries one by one
 * through a child screen (each shown as an ActiveArrangeView row), and picks a cancellation lead
 * time in days. On "next", the rows are validated and collected into arrangeData, and addActive
 * posts one "/activity/add_arrange" request per session. The callbacks share the pubActiveSize
 * counter and close the screen once every request has succeeded.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.view.switchbutton.CheckSwitchButton;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveArrange;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ActiveArrangeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class AddArrangeActivity extends BaseBackTextActivity {
	/**
	 * Summary widgets of the chosen activity; initData fills them after an activity is picked.
	 */
	private ImageView activeImage;
	private ImageView userHeadImage;
	private TextView activeTitleText;
	private TextView usernameText;
	private TextView moneyText;
	private TextView dayText;
	private CheckSwitchButton approveCheckButton;
	private TextView addArrangeButton;
	/**
	 * Holds one ActiveArrangeView per added session; its child order is the order in which
	 * sessions are posted.
	 */
	private LinearLayout arrangeLayout;
	/**
	 * Activity chosen via LineActiveListActivity; null until then, which blocks publishing.
	 */
	private Active pubActive;
	/**
	 * Rebuilt from arrangeLayout's rows on each publish attempt.
	 */
	private List<ActiveArrange> arrangeData = new ArrayList<ActiveArrange>();
	private ActiveLine activeLine;
	private View costTypeView;
	private View deadlineView;
	private TextView deadlineText;
	private TextView costTypeText;
	private TextView saveButton;
	private TextView nextButton;
	
	/**
	 * Cancellation lead time in days; 0 means none was picked, which createActive rejects.
	 */
	private int headDay;
	/**
	 * Payment mode sent as acpt: "online" maps to 1, any other value to 2.
	 */
	private String pay="online";
	/**
	 * Count of successful add_arrange responses in the current publish run, reset by addActive.
	 */
	int pubActiveSize;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_arrange);
		// Route handed on to the activity picker and attached to the picked activity as line_info.
		activeLine = getIntent().getParcelableExtra("line");
		initView();
	}

	private void initView() {
		initBackView();
		titleText.setText("创建排期");
		activeImage = (ImageView) findViewById(R.id.active_image);
		userHeadImage = (ImageView) findViewById(R.id.userhead_image);
		activeTitleText = (TextView) findViewById(R.id.active_title_text);
		moneyText = (TextView) findViewById(R.id.active_money_text);
		usernameText = (TextView) findViewById(R.id.username_text);
		dayText = (TextView) findViewById(R.id.active_day_text);
		approveCheckButton = (CheckSwitchButton) findViewById(R.id.active_approve_toggle);
		arrangeLayout = (LinearLayout) findViewById(R.id.arrange_layout);
		addArrangeButton = (TextView) findViewById(R.id.add_arrange_button);
		costTypeView = findViewById(R.id.active_cost_type_layout);
		deadlineView = findViewById(R.id.active_cancel_deadline_layout);
		deadlineText = (TextView) findViewById(R.id.active_cancel_deadline_text);
		costTypeText = (TextView) findViewById(R.id.active_cost_type_text);
		saveButton = (TextView) findViewById(R.id.save_button);
		nextButton = (TextView) findViewById(R.id.next_button);
		// Approval defaults to on; its state is read when each request's parameters are built.
		approveCheckButton.setChecked(true);
		addArrangeButton.setOnClickListener(onclickListener);
		deadlineView.setOnClickListener(onclickListener);
		saveButton.setOnClickListener(onclickListener);
		nextButton.setOnClickListener(onclickListener);
		findViewById(R.id.active_view).setOnClickListener(onclickListener);
	}

	private void initData(Active active) {
		if (active != null) {
			ImageCacheUtil.bindImage(this, activeImage, active.acpu, "auto");
			ImageCacheUtil.bindImage(this, userHeadImage, active.acliu, "auto");
			activeTitleText.setText(active.acn);
			usernameText.setText(active.acln);
			moneyText.setText("￥"+active.accs);
			// Shows the activity's date range, for example "2020/01/02—2020/01/05", from the acst
			// and acet millisecond timestamps.
			String dayString=sdf.format(new Date(active.acst))+"—"+sdf.format(new Date(active.acet));
			dayText.setText(dayString);
		}
	}
	
	protected void showDayDialog() {
		DialogImpl.getInstance().showItemDialog(this, null,
				getResources().getStringArray(R.array.line_days), new DialogCallBack() {

					@Override
					public void onClick(int what) {
						// Dialog item indices start at 0, so the first item means 1 day.
						headDay = what+1;
						deadlineText.setText(headDay+"天");
					}
				});
	}

	SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat sdfTime=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	View.OnClickListener onclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.active_view:
				Intent intent = new Intent(AddArrangeActivity.this,
						LineActiveListActivity.class);
				intent.putExtra("line", activeLine);
				// The picked activity comes back in onActivityResult under CODE_CHOOSE_ACTIVE.
				startActivityForResult(intent,Constants.CODE_CHOOSE_ACTIVE);
				break;
			case R.id.add_arrange_button:
				Intent intentArrange = new Intent(AddArrangeActivity.this,
						AddActiveArrangeActivity.class);
				// The current row count becomes the new row's index, so the returned arrangement
				// is appended instead of overwriting a row.
				intentArrange.putExtra("position", arrangeLayout.getChildCount());
				startActivityForResult(intentArrange,Constants.CODE_ADD_ARRANGE);
				break;
			case R.id.active_cancel_deadline_layout:
				showDayDialog();
				break;
			case R.id.next_button:
				createActive();
				break;
			}
		}
	};
	
	public void createActive(){
		// The button stays disabled while the input is checked, and every branch turns it back on.
		nextButton.setEnabled(false);
		if(arrangeLayout.getChildCount()<=0){
			AppUtils.showMsgCenter(this, "活动排期不能为空");
			nextButton.setEnabled(true);
		}else if(pubActive==null){
			AppUtils.showMsgCenter(this, "活动详情不能为空");
			nextButton.setEnabled(true);
		}else if(headDay<=0){
			AppUtils.showMsgCenter(this, "退订时间不能为空");
			nextButton.setEnabled(true);
		}else{
			arrangeData.clear();
			// Reads each row's current data in layout order, so arrangeData lines up with the rows
			// on screen.
			for (int i = 0; i < arrangeLayout.getChildCount(); i++) {
				ActiveArrangeView arrangeView = (ActiveArrangeView) arrangeLayout
						.getChildAt(i);
				ActiveArrange arrange = arrangeView.getData();
				arrangeData.add(arrange);
			}
			showProgressDialog("正在发布...");
			nextButton.setEnabled(true);
			closeInput();
			addActive();
		}
	}
	
	private synchronized void addActive() {
		pubActiveSize=0;
		for(int i=0;i<arrangeData.size();i++){
			ActiveArrange aa=arrangeData.get(i);
			// One pubActive object is reused: each session's times and set_info are copied onto it
			// before its request is issued.
			pubActive.acst = aa.acst;
			pubActive.acet = aa.acet;
			pubActive.acert = aa.acert;
			pubActive.set_info = aa.set_info;
			// Cancellation deadline is the session's acert minus headDay days in milliseconds; for
			// example, headDay 2 subtracts 172,800,000 ms.
			pubActive.cancel_deadline = pubActive.acert-headDay*24*3600*1000;
			addActive(pubActive);
		}
	}
	
	private synchronized void addActive(final Active active) {
		HttpHelper helper = new HttpHelper(this);
		helper.post(Request.getRequset("/activity/add_arrange"),
				new AbstractHttpListener() {

					@Override
					public void doInBackground(Request request, Response response) {
						int status = response.getSuccess();
						if (status >= Constants.STATUS_SUCCESS) {
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						int status = response.getSuccess();
						// The progress dialog closes on the first failure, or when this success is
						// the last one expected; with 3 sessions, the third success sees
						// pubActiveSize 2, and 2+1 >= 3 holds.
						if (status < Constants.STATUS_SUCCESS || pubActiveSize + 1 >= arrangeData.size()) {
							dismissProgressDialog();
						}
						if (status >= Constants.STATUS_SUCCESS) {
							pubActiveSize+=1;
							// The screen closes only after all sessions are confirmed; after a
							// failure the counter can't reach the total, so the screen stays open.
							if(pubActiveSize==arrangeData.size()){
								AppUtils.showMsgCenter(AddArrangeActivity.this, "活动发布成功");
								finish();
							}
						} else {
							AppUtils.showMsgCenter(AddArrangeActivity.this, response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
						treeMap.put("tk", loginUser.tk);
						treeMap.put("activity_id", active.aci);
						// Sent as 1 when approveCheckButton is checked, otherwise 0.
						treeMap.put("need_approve", approveCheckButton.isChecked() ? 1 : 0);
						treeMap.put("acst", active.acst);
						treeMap.put("acet", active.acet);
						treeMap.put("acert", active.acert);
						// set_info is sent as a JSON string built with Gson.
						treeMap.put("set_info", new Gson().toJson(active.set_info));
						treeMap.put("acpt", pay.equals("online")?1:2);
						treeMap.put("cancel_deadline", active.cancel_deadline);
						return treeMap;
					}
				});
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that aren't RESULT_OK, such as a cancelled child screen, change nothing.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case Constants.CODE_PAY://付费方式
				if(data!=null){
					String _pay=data.getStringExtra("pay");
					if(_pay.equals("online")){
						costTypeText.setText("在线支付");
					}else{
						costTypeText.setText("线下支付");
					}
					pay=_pay;
				}
				break;
			case Constants.CODE_ADD_ARRANGE://选择排期
				if(data!=null){
					int position=data.getIntExtra("position", -1);
					ActiveArrange arrange=data.getParcelableExtra("arrange");
					// ViewGroup.getChildAt returns null for an index past the end, so a new
					// position appends a row and an existing index updates that row in place.
					ActiveArrangeView arrangeView=(ActiveArrangeView) arrangeLayout.getChildAt(position);
					if(arrangeView==null){
						arrangeView=new ActiveArrangeView(this);
						arrangeLayout.addView(arrangeView);
					}
					arrangeView.initData(arrange,position);
				}
				break;
			case Constants.CODE_CHOOSE_ACTIVE://选择活动
				if(data!=null){
					pubActive=data.getParcelableExtra("active");
					// Attaches the route to the picked activity before its summary is shown.
					pubActive.line_info = activeLine;
					initData(pubActive);
				}
				break;
			default:
				break;
			}
		}
	}

	
}
