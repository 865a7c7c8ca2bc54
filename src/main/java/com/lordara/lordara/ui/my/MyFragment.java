/*
 * Shows the signed-in user's profile header and order-count badges, and sends taps on its rows and
 * buttons to other screens. onActivityCreated binds the views, shows a loading overlay, then posts
 * two requests: /user/show replaces loginUser and redraws the header, and
 * /order/get_my_order_count fills five count fields that initOrderRed turns into badges. A shared
 * orderCountRefresh flag makes onResume request the counts again. Order-button taps and a
 * RedIconNew event set it. The fragment registers with EventBus in onActivityCreated and
 * unregisters in onDestroy.
 */
package com.lordara.lordara.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.ActiveListCollectActivity;
import com.lordara.lordara.ui.active.ActiveManageActivity;
import com.lordara.lordara.ui.active.MyJourneyListActivity;
import com.lordara.lordara.ui.active.MyOrderListActivity;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.setting.SettingActivity;
import com.lordara.lordara.ui.user.UserFeedActivity;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 用户中心
 */
public class MyFragment extends BaseFragment {

	/**
	 * Title bar views. The side buttons are hidden in onActivityCreated because this screen gives
	 * them no action.
	 */
	private TextView titleText;
			
	private ImageButton leftButton;
	private ImageButton rightButton;
	
	// headers
	private ImageView headImage;
	private ImageView sexImage;
	private ImageView myHeaderImage;
	private TextView usernameText;
	private TextView labelText;

	/**
	 * Rows that open another screen through buttonOnClickListener.
	 */
	private View userLayout;
	private View myActiveLayout;
	private View walletLayout;
	private View manageLayout;
	private View collectLayout;
	private View feedLayout;
	private View orderLayout;
	private View settingLayout;
	
	/**
	 * Shortcut buttons that each open the order list with a different status extra.
	 */
	private TextView orderWaitPayButton;
	private TextView orderWaitApproveButton;
	private TextView orderPayButton;	
	private TextView orderWaitCommentButton;
	private TextView orderRefundingButton;
	
	/**
	 * Number badges next to the order shortcuts. initOrderRed shows each one only while its count
	 * is above zero.
	 */
	private TextView orderWaitPayRedText;
	private TextView orderWaitApproveRedText;
	private TextView orderPayRedText;	
	private TextView orderWaitCommentRedText;
	private TextView orderRefundingRedText;
	private TextView manageRedText;
	
	/**
	 * Counts written by the getOrderCount response and read by initOrderRed. They start at 0 and
	 * keep their last values when a request fails.
	 */
	private int wait_pay_num;
	private int wait_approve_num;
	private int pay_num; 
	private int wait_comment_num;
	private int refund_num;
	
	/**
	 * Marks the counts as possibly stale. onResume reads it once and then clears it.
	 */
	private boolean orderCountRefresh;
	
	public static MyFragment getInstance() {
		MyFragment fragment = new MyFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my, container, false);
	}

	/**
	 * Views must be bound in initView before the two requests start, because their callbacks write
	 * into those views. The isRegistered check guards against registering twice if this method
	 * runs again, which EventBus rejects.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		titleText = (TextView) mainView.findViewById(R.id.title_text);
		leftButton = (ImageButton) mainView.findViewById(R.id.left_button);
		rightButton = (ImageButton) mainView.findViewById(R.id.right_button);

		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);

		initView();
		showLoading();
		getUserInfo();
		getOrderCount();
	}

	/**
	 * Only getUserInfo's response hides this overlay, so the order-count request never affects it.
	 */
	@Override
	protected View getLoadingTargetView() {
		return mainView.findViewById(R.id.root_layout);
	}

	private void initView() {
		titleText.setText("我");

		//====headers====
		headImage = (ImageView) mainView.findViewById(R.id.head_image);
		sexImage = (ImageView) mainView.findViewById(R.id.sex_image);
		myHeaderImage = (ImageView) mainView.findViewById(R.id.my_header_image);
		usernameText = (TextView) mainView.findViewById(R.id.username_text);
		labelText = (TextView) mainView.findViewById(R.id.label_text);

		userLayout = mainView.findViewById(R.id.user_layout);
		myActiveLayout = mainView.findViewById(R.id.my_active_layout);
		walletLayout = mainView.findViewById(R.id.wallet_layout);
		manageLayout = mainView.findViewById(R.id.manage_layout);
		collectLayout = mainView.findViewById(R.id.collect_layout);
		feedLayout = mainView.findViewById(R.id.feed_layout);
		orderLayout = mainView.findViewById(R.id.order_layout);
		settingLayout = mainView.findViewById(R.id.setting_layout);

		//====order button====
		orderWaitPayButton = (TextView) mainView.findViewById(R.id.order_wait_pay_button);
		orderWaitApproveButton = (TextView) mainView.findViewById(R.id.order_wait_approve_button);
		orderPayButton = (TextView) mainView.findViewById(R.id.order_pay_button);
		orderWaitCommentButton = (TextView) mainView.findViewById(R.id.order_wait_comment_button);
		orderRefundingButton = (TextView) mainView.findViewById(R.id.order_refunding_button);

		//====red text====
		orderWaitPayRedText = (TextView) mainView.findViewById(R.id.order_wait_pay_red_text);
		orderWaitApproveRedText = (TextView) mainView.findViewById(R.id.order_wait_approve_red_text);
		orderPayRedText = (TextView) mainView.findViewById(R.id.order_pay_red_text);
		orderWaitCommentRedText = (TextView) mainView.findViewById(R.id.order_wait_comment_red_text);
		orderRefundingRedText = (TextView) mainView.findViewById(R.id.order_refunding_red_text);
		manageRedText = (TextView) mainView.findViewById(R.id.activemanage_red_text);


		userLayout.setOnClickListener(buttonOnClickListener);
		myActiveLayout.setOnClickListener(buttonOnClickListener);
		walletLayout.setOnClickListener(buttonOnClickListener);
		orderLayout.setOnClickListener(buttonOnClickListener);
		settingLayout.setOnClickListener(buttonOnClickListener);
		manageLayout.setOnClickListener(buttonOnClickListener);
		feedLayout.setOnClickListener(buttonOnClickListener);
		collectLayout.setOnClickListener(buttonOnClickListener);

		orderWaitPayButton.setOnClickListener(buttonOnClickListener);
		orderWaitApproveButton.setOnClickListener(buttonOnClickListener);
		orderPayButton.setOnClickListener(buttonOnClickListener);
		orderWaitCommentButton.setOnClickListener(buttonOnClickListener);
		orderRefundingButton.setOnClickListener(buttonOnClickListener);

		// Fills the header from the current loginUser straight away, so the screen is not blank
		// while /user/show is pending.
		initUserData(loginUser);
	}

	/**
	 * Avatar, name and label come from loginUser, and the gender icon comes from the argument. A
	 * gender code of 0 shows the man icon, 1 shows the woman icon, and any other value hides the
	 * icon. In a label, commas become spaces: "hiking,camping" shows as "hiking camping". An empty
	 * label leaves labelText untouched.
	 */
	private void initUserData(User user) {
		ImageCacheUtil.bindImage(mActivity, headImage, loginUser.iu, "media");
		usernameText.setText(loginUser.un);
		
		if (user.ug == 0) {
			sexImage.setVisibility(View.VISIBLE);
			sexImage.setImageResource(R.drawable.user_sex_man_ic);

		} else if (user.ug == 1){
			sexImage.setVisibility(View.VISIBLE);
			sexImage.setImageResource(R.drawable.user_sex_woman_ic);
		} else {
			sexImage.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(loginUser.label)) {
			labelText.setText(loginUser.label.replace(",", " "));
		}

	}
	
	/**
	 * Posts tk and ui. On success the parsed "user" takes the token of the current loginUser
	 * before replacing it. Later requests read loginUser.tk, so this keeps them authenticated.
	 * Only fresh responses are saved to preferences; a cached response updates memory only.
	 */
	private void getUserInfo() {
		HttpHelper helper = new HttpHelper(mActivity);
		helper.post(Request.getRequset("/user/show"), new AbstractHttpListener() {

			// Carries the parsed model to doInUI. It stays null on failure, and then doInUI skips
			// initUserData.
			User user;
			
			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() == Constants.STATUS_SUCCESS){
					user = response.modelFrom(User.class, "user");
					user.tk = loginUser.tk;
					loginUser = user;
					if (!response.isCache()) {
						SharePrefUtil.getInstance().saveLoginUser(user);
					}
				}
			}

			@Override
			public void doInUI(Request request, Response response) {
				// Runs on success and failure alike, so the overlay never stays up after the
				// profile request ends.
				hideLoading();
				if (response.getSuccess() == Constants.STATUS_SUCCESS){
					initUserData(user);
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				params.put("ui", loginUser.ui);
				return params;
			}
		});
	}
	
	/**
	 * Sends only the token. The counts are written into the fields during doInBackground, and
	 * doInUI only redraws them.
	 */
	private void getOrderCount() {
		HttpHelper helper = new HttpHelper(mActivity);
		helper.post(Request.getRequset("/order/get_my_order_count"), new AbstractHttpListener() {
			
			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					final JSONObject jo = response.jSON();
					wait_pay_num = JSONUtil.getInt(jo, "wait_pay_num");
					wait_approve_num = JSONUtil.getInt(jo, "wait_approve_num");
					pay_num = JSONUtil.getInt(jo, "pay_num");
					wait_comment_num = JSONUtil.getInt(jo, "wait_comment_num");
					refund_num = JSONUtil.getInt(jo, "refund_num");
				}
			}
			
			@Override
			public void doInUI(Request request, Response response) {
				// On failure the badges keep whatever they last showed.
				if (response.getSuccess() ==Constants.STATUS_SUCCESS) {
					initOrderRed();
				}
			}
			
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("tk", loginUser.tk);
				return params;
			}
		});
	}

	/**
	 * Applies the same rule to each of the five badges: a positive count shows its number, and
	 * zero or less hides it. For example, wait_pay_num 3 shows "3", and 0 sets GONE.
	 */
	private void initOrderRed() {

		if (wait_pay_num > 0) {
			orderWaitPayRedText.setVisibility(View.VISIBLE);
			orderWaitPayRedText.setText(""+wait_pay_num);
		} else {
			orderWaitPayRedText.setVisibility(View.GONE);
		}

		if (wait_approve_num > 0) {
			orderWaitApproveRedText.setVisibility(View.VISIBLE);
			orderWaitApproveRedText.setText("" + wait_approve_num);
		} else {
			orderWaitApproveRedText.setVisibility(View.GONE);
		}

		if (pay_num > 0) {
			orderPayRedText.setVisibility(View.VISIBLE);
			orderPayRedText.setText("" + pay_num);
		} else {
			orderPayRedText.setVisibility(View.GONE);
		}

		if (wait_comment_num > 0) {
			orderWaitCommentRedText.setVisibility(View.VISIBLE);
			orderWaitCommentRedText.setText("" + wait_comment_num);
		} else {
			orderWaitCommentRedText.setVisibility(View.GONE);
		}

		if (refund_num > 0) {
			orderRefundingRedText.setVisibility(View.VISIBLE);
			orderRefundingRedText.setText("" + refund_num);
		} else {
			orderRefundingRedText.setVisibility(View.GONE);
		}

	}
	
	/**
	 * One listener shared by every row and shortcut, chosen by view id. Ids not listed fall to the
	 * default case and do nothing.
	 */
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			// Started for a result with CODE_EDIT, so onActivityResult can fetch the profile again
			// after an edit.
			case R.id.user_layout:
				Intent intent = new Intent(mActivity, MySettingActivity.class);
				startActivityForResult(intent, Constants.CODE_EDIT);

				break;
				
			case R.id.my_active_layout:
				intent = new Intent(mActivity, MyJourneyListActivity.class);
				startActivity(intent);
				break;

			case R.id.wallet_layout:
				intent = new Intent(mActivity, WalletActivity.class);
				startActivity(intent);
				break;

				
			case R.id.order_layout:
				intent = new Intent(mActivity, MyOrderListActivity.class);
				startActivity(intent);
				break;
				
			case R.id.setting_layout:
				intent = new Intent(mActivity, SettingActivity.class);
				startActivity(intent);
				break;
				
			case R.id.manage_layout:
				intent = new Intent(mActivity, ActiveManageActivity.class);
				startActivity(intent);
				break;

			// Passes loginUser as the "user" extra and starts through the host activity, not the
			// fragment.
			case R.id.feed_layout:
				intent = new Intent(mActivity, UserFeedActivity.class);
				intent.putExtra("user", loginUser);
				mActivity.startActivity(intent);

				break;
				
			case R.id.collect_layout:
				intent = new Intent(mActivity, ActiveListCollectActivity.class);
				startActivity(intent);
				break;
				
			// Each order shortcut sets orderCountRefresh before launching, so coming back to this
			// screen reloads the counts. The buttons pass status 1, 2, 3, 4 and 7 in order.
			case R.id.order_wait_pay_button:
				intent = new Intent(mActivity, MyOrderListActivity.class);
				orderCountRefresh = true;
				intent.putExtra("status", 1);
				startActivity(intent);
				break;
				
			case R.id.order_wait_approve_button:
				intent = new Intent(mActivity, MyOrderListActivity.class);
				orderCountRefresh = true;
				intent.putExtra("status", 2);
				startActivity(intent);
				break;
				
			case R.id.order_pay_button:
				intent = new Intent(mActivity, MyOrderListActivity.class);
				orderCountRefresh = true;
				intent.putExtra("status", 3);
				startActivity(intent);
				break;
				
			case R.id.order_wait_comment_button:
				intent = new Intent(mActivity, MyOrderListActivity.class);
				orderCountRefresh = true;
				intent.putExtra("status", 4);
				startActivity(intent);
				break;
				
			case R.id.order_refunding_button:
				intent = new Intent(mActivity, MyOrderListActivity.class);
				orderCountRefresh = true;
				intent.putExtra("status", 7);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Only an OK result for CODE_EDIT triggers a profile reload. Other request codes and cancelled
	 * results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == mActivity.RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE_EDIT:
				getUserInfo();
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * The flag is cleared before the request starts, so each flagged return sends exactly one
	 * count request.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (orderCountRefresh) {
			orderCountRefresh = false;
			getOrderCount();
		}
	}


	/**
	 * EventBus calls this method on the main thread because of its name. Only type 5 events mark
	 * the counts stale, and the request itself waits until the next onResume.
	 */
	public void onEventMainThread(AppBusEvent.RedIconNew event) {
		if (event.type == 5){
			orderCountRefresh = true;
		}
	}

	/**
	 * Pairs with the registration in onActivityCreated, so the bus stops calling a destroyed
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
