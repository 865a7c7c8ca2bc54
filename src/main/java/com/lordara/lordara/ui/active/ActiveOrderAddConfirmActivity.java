/*
 * Shows an enrollment summary built only from the launching intent's extras: the event in active,
 * one ActiveUserView per entry of enrollList, a contact row from name and phone, the remark, head
 * counts and a total. On the confirm button, enroll() reads each enrollee view back into a map,
 * posts the maps as JSON with the contact fields to /activity/enroll, and on success posts a bus
 * event, returns RESULT_OK to its caller, finishes, and opens ActiveOrderPayActivity with a price
 * and the returned out_trade_no. The other buttons open the event details, the profile in
 * active.acli, a chat, or the phone dialer.
 */
package com.lordara.lordara.ui.active;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.ChatActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ActiveUserView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ActiveOrderAddConfirmActivity extends BaseBackTextActivity {
    /**
     * These come from the intent once. They are shown in the contact row and sent again in the
     * enroll request without being re-read from the screen.
     */
    private String name,phone,email,des;
	List<ActiveEnrollInfo> enrollList;
	private LinearLayout enrollLayout,loveLayout;
	private TextView confirmButton,chatButton,phoneButton,desText;
	private ArrayList<Map<String,Object>> enrollMap=new ArrayList<>();
	Active active;
	ImageView activeImage,userHeadImage;
	TextView activeTitleText,moneyText,usernameText,dayText,activeUserNumText,priceTotalText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every extra must be read before initView(), because initView() calls initData(), which
		// reads them all.
		enrollList=getIntent().getParcelableArrayListExtra("enrollList");
		active=getIntent().getParcelableExtra("active");
		name=getIntent().getStringExtra("name");
		phone=getIntent().getStringExtra("phone");
		email=getIntent().getStringExtra("email");
		des=getIntent().getStringExtra("des");
		setContentView(R.layout.activity_active_add_order_confirm);
		initView();
		initListener();
	}
	private void initView() {
		initBackView();
		titleText.setText("订单确认");
		activeImage=(ImageView) findViewById(R.id.active_image);
		userHeadImage=(ImageView) findViewById(R.id.userhead_image);
		activeTitleText=(TextView) findViewById(R.id.active_title_text);
		moneyText=(TextView) findViewById(R.id.active_money_text);
		usernameText=(TextView) findViewById(R.id.username_text);
		dayText=(TextView) findViewById(R.id.active_day_text);
		priceTotalText=(TextView) findViewById(R.id.active_price_total_text);
		activeUserNumText=(TextView) findViewById(R.id.active_usernum_text);
		enrollLayout=(LinearLayout) findViewById(R.id.enroll_layout);
		loveLayout=(LinearLayout) findViewById(R.id.love_layout);
		desText=(TextView) findViewById(R.id.des_text);
		confirmButton=(TextView) findViewById(R.id.confirm_button);
		chatButton=(TextView) findViewById(R.id.chat_button);
		phoneButton=(TextView) findViewById(R.id.phone_button);
		initData();
	}
	@Override
	protected View getLoadingTargetView() {
		return findViewById(R.id.root_layout);
	}
	private void initData() {
		// The whole summary is bound only when active is present. Otherwise the views keep
		// whatever the layout gives them.
		if(active!=null){
			ImageCacheUtil.bindImage(this,activeImage,active.acpu,"auto");
			ImageCacheUtil.bindImage(this,userHeadImage,active.acliu,"auto");
			activeTitleText.setText(active.acn);
			usernameText.setText(active.acln);
			moneyText.setText("￥"+active.accs);
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
			// acst and acet are taken as millisecond timestamps by Date(long), and both ends are
			// formatted as yyyy/MM/dd around a dash.
			String dayString=sdf.format(new Date(active.acst))+"—"+sdf.format(new Date(active.acet));
			dayText.setText(dayString);
			int adultCount=0,childCount=0;
			for(int i=0;i<enrollList.size();i++){
				ActiveEnrollInfo userInfo=enrollList.get(i);
				// Only is_child == 1 counts as a child, and any other value counts as an adult.
				// For example, values 1, 0, 2 give one child and two adults.
				if(userInfo.is_child==1){
					childCount++;
				}else{
					adultCount++;
				}
				// The views are added in enrollList order, and enroll() later reads them back from
				// enrollLayout in that same order.
				ActiveUserView userView=new ActiveUserView(this);
				userView.initData(userInfo);
				enrollLayout.addView(userView);
			}
			ActiveUserView loveView=new ActiveUserView(this);
			// This entry carries only acern and acec and is drawn with initLove. It is not among
			// the enrollLayout children, so it never lands in enrollMap.
			ActiveEnrollInfo love=new ActiveEnrollInfo();
			love.acern=name;
			love.acec=phone;
			loveView.initLove(love);
			loveLayout.addView(loveView);
			if(TextUtils.isEmpty(des)){
				desText.setText("无");
			}else {
				desText.setText(des);
			}
			activeUserNumText.setText(Html.fromHtml("包含：<font color='#12C38D'>"+adultCount+"</font>个成人 <font color='#12C38D'>"+childCount+"</font>个儿童"));
			// The total is accs times adults plus child_cost times children. For example, accs
			// 100, child_cost 50, two adults and one child give 250.
			priceTotalText.setText("￥"+(active.accs*adultCount+active.child_cost*childCount));
		}
	}
	private void initListener() {
		View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves five views and picks its action by view id.
				switch (v.getId()) {
					case R.id.active_view:
						Intent intent1 = new Intent(ActiveOrderAddConfirmActivity.this,ActiveInfoActivity.class);
						intent1.putExtra("aci", active.aci);
						startActivity(intent1);
						break;
					case R.id.userhead_image:
						Intent intent = new Intent(ActiveOrderAddConfirmActivity.this, UserInfoActivity.class);
						intent.putExtra("ui", active.acli);
						startActivity(intent);
						break;
					case R.id.chat_button:
						if (active != null) {
							// The chat opens only when active.acli differs from loginUser.ui.
							// Otherwise a centered message is shown instead.
							if (active.acli != loginUser.ui) {
								Intent intent2 = new Intent(ActiveOrderAddConfirmActivity.this, ChatActivity.class);
								intent2.putExtra("name", active.acln);
								intent2.putExtra("to", active.acli + "");
								intent2.putExtra("type", 0);
								startActivity(intent2);
							} else {
								AppUtils.showMsgCenter(ActiveOrderAddConfirmActivity.this, "不能和自己聊天");
							}
							return;
						}
						break;
					case R.id.phone_button:
						if (active != null) {
							// ACTION_DIAL only opens the dialer with the number filled in. It does
							// not place the call.
							Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + active.contact));
							phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(phoneIntent);
						}
						break;
					case R.id.confirm_button:
						enroll();
						break;
				}
			}
		};
		confirmButton.setOnClickListener(myClickListener);
		userHeadImage.setOnClickListener(myClickListener);
		chatButton.setOnClickListener(myClickListener);
		phoneButton.setOnClickListener(myClickListener);
		findViewById(R.id.active_view).setOnClickListener(myClickListener);
	}
	private void enroll() {
		// rebuilt from the views on every submit
		enrollMap.clear();
		// Each child is cast to ActiveUserView, so enrollLayout must hold nothing else. Map order
		// follows view order.
		for (int i = 0; i < enrollLayout.getChildCount(); i++) {
			ActiveUserView view=(ActiveUserView) enrollLayout.getChildAt(i);
			enrollMap.add(view.getMap());
		}
		// doInBackground stores the parsed reply on this listener object. doInUI reads
		// out_trade_no from there, and it is set only under the same success check.
		new HttpHelper(this).post(Request.getRequset("/activity/enroll"), "提交中...", new AbstractHttpListener() {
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
					EventBus.getDefault().post(new AppBusEvent.ActiveEvent(3));
					// setResult comes before finish() so the caller receives RESULT_OK. The pay
					// screen still starts after finish(), since finish() does not end this method.
					ActiveOrderAddConfirmActivity.this.setResult(RESULT_OK);
					ActiveOrderAddConfirmActivity.this.finish();
					Intent intent=new Intent(ActiveOrderAddConfirmActivity.this,ActiveOrderPayActivity.class);
					// Every enrollee view is counted at accs. For example, three views at accs 100
					// give a price of 300.0.
					intent.putExtra("price", (float) active.accs*enrollLayout.getChildCount());
					intent.putExtra("ori", out_trade_no);
					startActivity(intent);
				}else {
					AppUtils.showMsgCenter(ActiveOrderAddConfirmActivity.this, response.getMsg());
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				// In the TreeMap the keys are held in sorted order. acea is enrollMap serialized
				// by Gson into a JSON array of the per-view maps.
				TreeMap<String,Object> params=new TreeMap<>();
				params.put("tk",loginUser.tk);
				params.put("aci", active.aci);
				params.put("acer",des);
				params.put("aceep", name);
				params.put("aceepc", phone);
				params.put("email", email);
				params.put("acea", new Gson().toJson(enrollMap));
				return params;
			}
		});
	}
}
