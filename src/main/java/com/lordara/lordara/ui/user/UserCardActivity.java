/*
 * Shows a profile card for the user whose id arrives in the "ui" intent extra. The card is drawn
 * from the model cache when a copy exists and is then refreshed from the network. Whichever User
 * is current is held in the user field and drawn by initUserData, which sets button labels and
 * visibility from isf and from whether the card belongs to the logged-in user. Clicks lead to the
 * chat, friend-application, remark or profile screens. Delete asks for confirmation in a dialog,
 * posts the removal, broadcasts bus events and closes the card.
 */
package com.lordara.lordara.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.CityDataUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.UserViewHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.msg.ChatActivity;
import com.lordara.lordara.ui.msg.FriendApplyActivity;
import com.lordara.lordara.ui.msg.FriendMarkActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserCardActivity extends BaseActionBarActivity {

	/**
	 * Id of the shown user from the "ui" extra; it is 0 when the extra is missing.
	 */
	private int userId;
	/**
	 * Current copy of the shown user; it stays null until a cache hit or a successful fetch, so
	 * the click handlers check it first.
	 */
	private User user;
	private TextView labelText,usernameText,nicknameText,areaText,markText;
	private CircularImage headImage;
	private ImageView headImageIco;
	private ImageView sexImage;
	private View labelLayout;
	protected TextView titleText,birthText;
	protected ImageButton leftButton;
	private TextView rightButton;
	private TextView greenButton;
	private View markView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Registered before loading starts so friend and login events arrive while the card is
		// open; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		userId=getIntent().getIntExtra("ui", 0);
		
		setContentView(R.layout.activity_usercard);
		setSystemBarStyle();
		initView();
		initListener();
		
		// A Handler made here is bound to the main looper, so this runnable runs on the main
		// thread after onCreate returns and the views are set up.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				
				user=ModelCacheUtil.getInstance().getUser(""+userId);
				if(user!=null){
					
					initUserData(user);
				}else{
					showLoading();
				}
				// The network fetch is always made, even after a cache hit; the loading view
				// appears only when nothing was cached, so cached data stays visible while it
				// refreshes.
				getUserInfo(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	
	private void initView() {
		
		leftButton=(ImageButton)findViewById(R.id.left_button);
		rightButton=(TextView) findViewById(R.id.right_button);
		titleText=(TextView) findViewById(R.id.title_text);
		// The delete button starts hidden; initUserData shows it only for a friend who is not the
		// logged-in user.
		rightButton.setText("删除");
		labelText=(TextView) findViewById(R.id.label_text);
		rightButton.setVisibility(View.GONE);
		titleText.setText("名片");
		headImage=(CircularImage) findViewById(R.id.head_image);
		headImageIco=(ImageView) findViewById(R.id.head_image_small_iv);
		// The small badge beside the avatar is forced to a 12dp square.
		headImageIco.getLayoutParams().height=AppUtils.dpToPx(12);
		headImageIco.getLayoutParams().width=AppUtils.dpToPx(12);
		usernameText=(TextView) findViewById(R.id.username_text);
		nicknameText=(TextView) findViewById(R.id.nickname_text);
		markText=(TextView) findViewById(R.id.mark_text);
		areaText=(TextView) findViewById(R.id.area_text);
		birthText=(TextView) findViewById(R.id.birth_text);
		labelLayout=findViewById(R.id.label_layout);
		sexImage=(ImageView) findViewById(R.id.sex_image);
		greenButton=(TextView) findViewById(R.id.green_button);
		markView=findViewById(R.id.mark_view);
	}
	
	private void initUserData(User user) {
		
		if(userId!=loginUser.ui&&user.isf==1)
			rightButton.setVisibility(View.VISIBLE);
		else
			rightButton.setVisibility(View.GONE);
		
		int userRole=UserUtil.getUserRole(user);
		// The last argument is "womanSmall" only when ug is 1, so male and unknown genders both
		// get "manSmall".
		new UserViewHelper(headImage, headImageIco, nicknameText, labelText)
        								.initData(this, userRole, user.un, user.usd, user.iu, (user.ug==1)?"womanSmall":"manSmall");
		
		usernameText.setText("星球号："+user.ui);
		// The title prefers the remark fal and falls back to un when fal is null or empty.
		titleText.setText(TextUtils.isEmpty(user.fal)?user.un:user.fal);
		markText.setText(user.fal);
		areaText.setText(user.ua);
		
		
		// ug 0 shows the male icon and 1 the female icon; any other value hides the icon.
		if(user.ug==0){
			sexImage.setVisibility(View.VISIBLE);
			sexImage.setImageResource(R.drawable.user_sex_man_ic);
		}
		else if(user.ug==1){
			sexImage.setVisibility(View.VISIBLE);
			sexImage.setImageResource(R.drawable.user_sex_woman_ic);
		}
		
		else
			sexImage.setVisibility(View.GONE);
		
		// On the user's own card the action button and the remark row are both hidden.
		if(userId==loginUser.ui){
			greenButton.setVisibility(View.GONE);
			markView.setVisibility(View.GONE);
		}
		else{
			// The button is re-enabled first because initUserData can run again after an earlier
			// call disabled it.
			greenButton.setEnabled(true);
			// isf 1 means friend, so the button sends a message and the remark row shows. isf 2
			// offers add friend. Any other value, such as the 3 set by a friend event, shows a
			// disabled "invitation sent".
			if(user.isf==1){
				greenButton.setText("发消息");
				markView.setVisibility(View.VISIBLE);
			}
			else if(user.isf==2){
				greenButton.setText("加好友");
				markView.setVisibility(View.GONE);
			}
			else{
				greenButton.setText("已发送邀请");
				greenButton.setEnabled(false);
				markView.setVisibility(View.GONE);
			}
		}
		
		// A birthday of -1 means none, and the old text is left as it is. Otherwise the value is
		// in seconds and is scaled to milliseconds, so 946684800 shows as 2000/01/01 on a device
		// set to UTC.
		if(user.birthday!=-1){
			 
			birthText.setText(new SimpleDateFormat("yyyy/MM/dd").format(user.birthday*1000l));
		}
	}
	
	/**
	 * 同步查询城市
	 * @param cityCode
	 */
	private void syncCity(final int cityCode){
		
		// This Handler binds to the looper of the thread that calls syncCity, so the call must
		// come from the main thread for the areaText update to be allowed.
		final Handler handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				String city=msg.getData().getString("city");
				areaText.setText(city);
			}
		};
		
		ExecutorService executor=Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				
				final String city=CityDataUtil.getInstance().getCity(cityCode);
				
				Message msg=new Message();
				Bundle bundle=new Bundle();
				bundle.putString("city", city);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		});
		// shutdown still lets the one queued lookup finish, after which the worker thread ends.
		executor.shutdown();
	}
	
	private void initListener() {

		// One listener serves all five views and branches on the view id.
		View.OnClickListener buttonOnClickListener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switch (v.getId()) {
				case R.id.left_button:
					finish();
					break;
				case R.id.head_image:
					Intent toUserInfoI=new Intent(UserCardActivity.this, UserInfoActivity.class);
			    	toUserInfoI.putExtra("ui", userId);
			    	startActivity(toUserInfoI);
				    break;
				case R.id.right_button:
					showDelDialog();
				    break;
				case R.id.green_button:
					
					if(user==null){
						AppUtils.showMsg(UserCardActivity.this, "用户信息异常");
					}else if(user.isf==1){
						
						// A friend opens the chat, with the user id as text in "to", the remark or
						// name as the title and type 0.
						Intent toChatI=new Intent(UserCardActivity.this, ChatActivity.class);
						toChatI.putExtra("to", user.ui+"");
						toChatI.putExtra("name", TextUtils.isEmpty(user.fal)?user.un:user.fal);
						toChatI.putExtra("type", 0);
						startActivity(toChatI);
					}
					else{
						
						Intent toFriendApplyI=new Intent(UserCardActivity.this, FriendApplyActivity.class);
						toFriendApplyI.putExtra("ui", user.ui);
						toFriendApplyI.putExtra("name", user.un);
						startActivity(toFriendApplyI);
					}
					break;
					
				case R.id.mark_view:
					if(user==null){
						AppUtils.showMsg(UserCardActivity.this, "用户信息异常");
					}else{
						
						Intent toMarkI=new Intent(UserCardActivity.this, FriendMarkActivity.class);	

						toMarkI.putExtra("ui", user.ui);
						toMarkI.putExtra("name", user.fal);
						startActivity(toMarkI);
					}
					
					break;
					
				default:
					break;
				}
			}
		};

		markView.setOnClickListener(buttonOnClickListener);
		greenButton.setOnClickListener(buttonOnClickListener);
		headImage.setOnClickListener(buttonOnClickListener);
		rightButton.setOnClickListener(buttonOnClickListener);
		leftButton.setOnClickListener(buttonOnClickListener);
	}
	
	/**
	 * Fetches the shown user by posting the token and uis=userId to the batch endpoint, then reads
	 * the first entry of "results".
	 */
	private void getUserInfo(CachePolicy cachePolicy) {

		new HttpHelper(this).post(Request.getRequset("/users/batch/"), cachePolicy, 
				new AbstractHttpListener() {
			
					// Passes the parsed user from the background callback to the UI callback; it
					// stays null if the call failed or the list was empty.
					User temUser;
				@Override
				public void doInBackground(Request request, Response response) {
					
					int state=response.getSuccess();
					if(state==Constants.STATUS_SUCCESS){
						
						List<User> list=response.listFrom(User.class, "results");
						
						if(list!=null&&list.size()>0){
							
							
							temUser=list.get(0);
							// This keeps the local "invitation sent" state (3) when the server
							// still reports 2, so the button does not fall back to add friend.
							if(user!=null&&user.isf==3&&temUser.isf==2)
								
								temUser.isf=user.isf;

							// Only fresh network responses are written to the cache, and a clone
							// is stored rather than temUser itself.
							if(!response.isCache()){
								
								ModelCacheUtil.getInstance().saveUser(temUser.clone());
							}
						}
					}
				}

				@Override
				public void doInUI(Request request, Response response) {
					
					int state=response.getSuccess();
					// Success with an empty list goes to the else branch. The error page appears
					// only when the card has nothing shown yet, and the server message is shown in
					// both cases.
					if(state==Constants.STATUS_SUCCESS&&temUser!=null){
						
						hideLoading();
						user=temUser.clone();
						initUserData(user);
					}else{
						
						if(user==null){ 
							
							showError();
						}
						AppUtils.showMsgCenter(UserCardActivity.this, response.getMsg());
					}
				}

				@Override
				public TreeMap<String, Object> getParams(Request request) {

					TreeMap<String, Object> params = new TreeMap<String, Object>();
					params.put("token", loginUser.tk); 
					params.put("uis", ""+userId); 
					return params;
				}
			});
	}

	protected void showDelDialog() {

		// The delete button only becomes visible inside initUserData, so user is set by the time
		// this dialog is built.
		DialogImpl.getInstance().showDialog(this, null, "将联系人"+(TextUtils.isEmpty(user.fal)?user.un:user.fal)+"删除，将同时删除与该联系人的聊天记录", new DialogCallBack() {

			@Override
			public void onClick(int which) {

				switch (which) {
				// Only the positive button deletes; any other button just closes the dialog.
				case DialogInterface.BUTTON_POSITIVE:
					delFriend();
					break;
				default:

					break;
				}
			}
		});
	}
	
	/**
	 * Posts tk and ui to the friend delete endpoint with a "deleting" progress text.
	 */
	private void delFriend() {

		new HttpHelper(this).post(Request.getRequset("/friend/del"), "删除中...",
				new AbstractHttpListener() {

					@Override
					public void doInBackground(Request request, Response response) {
						int state=response.getSuccess();
						if(state>=Constants.STATUS_SUCCESS){
							
							// Any state at or above success removes the local chat conversation
							// with this user, along with its messages because the flag is true.
							EMClient.getInstance().chatManager().deleteConversation(userId+"", true);
						}
						
					}

					@Override
					public void doInUI(Request request, Response response) {

						int state = response.getSuccess();
						if (state == Constants.STATUS_SUCCESS) {

							// When the card never loaded, a stub that carries only the id still
							// lets the cache removal and the events name the right user.
							User delUser=user;
							
							if(delUser==null){
								
								delUser=new User();
								delUser.ui=userId;
							}

							ModelCacheUtil.getInstance().removeUser(delUser);
							
							// Tells other screens to refresh their conversation list and that this
							// friend was removed (FriendEvent type 2), then closes the card.
							EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
							EventBus.getDefault().post(new AppBusEvent.FriendEvent(2, delUser));
							
							finish();
						} else {
							
							AppUtils.showMsgCenter(UserCardActivity.this, response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						params.put("tk", loginUser.tk);
						params.put("ui", userId);
						return params;
					}
				});
	}
	
	@Override
	protected View getLoadingTargetView() {
		// Loading, error and empty overlays cover the root layout.
		return findViewById(R.id.root_layout);
	}
	
	/**
	 * Retry from the error page shows the loading view again and repeats the network-only fetch.
	 */
	public void showError() {
		super.showError(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showLoading();
				getUserInfo(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}

	public void showEmpty() {
		super.showEmpty(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				getUserInfo(CachePolicy.POLICY_NET_ONLY);
			}
		});
	}
	
	public void onEventMainThread(AppBusEvent.FriendEvent event) {
		
		// Type 5 for this user means an invitation was sent: isf becomes 3 and the card is
		// redrawn. Type 8 copies the new remark from the event's user.
		if(event.type==5&&user!=null&&event.ui==userId){
			
			user.isf=3;
			initUserData(user);
		}else if(event.type==8){
			
			user.fal=event.user.fal;
			markText.setText(user.fal);
		}
	}
	
	public void onEventMainThread(AppBusEvent.UserEvent event) {
		
		//登陆信息改变，本界面finish
		if(event.type==6){
			
			// Type 6 reloads the login user from shared preferences, and refreshLoginView closes
			// the card if there is no user or no token.
			loginUser=SharePrefUtil.getInstance().getLoginUser();
	        refreshLoginView();
	    }
	}
	
	private void refreshLoginView() {
	        
	     // A null login user or an empty token means the session has ended.
	     if(loginUser==null||TextUtils.isEmpty(loginUser.tk)){
	    	 
	    	 finish();
	     }
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Pairs with the register call in onCreate so the bus stops delivering events to this
		// closed activity.
		EventBus.getDefault().unregister(this);
	}
}
