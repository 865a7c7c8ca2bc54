/*
 * Provides a single shared helper for activity actions: toggling a user's subscription to an
 * activity and sending a share request. A subscription toggle changes the button and count text
 * right away, then posts to the server. On an exact success status it updates the activity's
 * subscribed flag and count, and may post an EventBus event. getInstance rebinds the Activity and
 * user on every call, so requests use whichever were passed last.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;

public class ActiveHelper {
	private Activity mActivity;
	private User loginUser;
	/**
	 * Held statically, so it keeps the last Activity passed in until the next getInstance call.
	 */
	private static ActiveHelper activeHelper;
	private ActiveHelper(){
	};
	/**
	 * The instance is built on the first call only. Later calls get the same object, updated
	 * with the Activity and user passed to them.
	 */
	public static ActiveHelper getInstance(Activity activity, User loginUser){
		if(activeHelper == null){
			activeHelper = new ActiveHelper();
		}
		activeHelper.mActivity = activity;
		activeHelper.loginUser = loginUser;
		return activeHelper;
	}
	
	/**
	 * Position -1 means no EventBus event is posted after success.
	 */
	public void doCollec(final Active active, final CheckedTextView collecButton){
		doCollec(active, collecButton, -1);
	}
	public void doCollec(final Active active, final CheckedTextView collecButton,final int position){
		doCollec(active, collecButton, null, position);
	}
	/**
	 * Toggles the subscription: the button state is flipped first, and that new state picks the
	 * request path.
	 */
	public void doCollec(final Active active, final CheckedTextView collecButton, final TextView collecText, 
			final int position){	
		// The scale animation plays only when the button is about to become checked.
		if(!collecButton.isChecked()){
			Animation scaleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.active_collec_anim);
			collecButton.startAnimation(scaleAnimation);
		}
		collecButton.setChecked(!collecButton.isChecked());
		final String task;
		// When the button is now unchecked the unsubscribe path is used. Otherwise the subscribe path is used.
		if(!collecButton.isChecked()){
			task = "/activity/unsubscribe";
			// Example: already subscribed (acsd 1) with acsc 5 shows 4; not subscribed shows 5
			// unchanged; the shown value is clamped at 0.
			int count = active.acsd == 1 ? active.acsc - 1 : active.acsc;
			if(collecText != null)
				collecText.setText((count>=0?count:0) + "");
		}else{
			if(collecText != null)
				collecText.setText((active.acsd == 1 ? active.acsc : active.acsc + 1) + "");
			task = "/activity/subscribe";
		}
		
		HttpHelper httpHelper = new HttpHelper(mActivity);
		httpHelper.post(Request.getRequset(task), new AbstractHttpListener() {

			@Override
			public void doInBackground(Request request,
					Response response) {
				int success = response.getSuccess();
				// Only an exact STATUS_SUCCESS updates the model, so a failure leaves acsd and
				// acsc unchanged while the button stays toggled.
				if(success == Constants.STATUS_SUCCESS){
					// The branch is chosen by matching the request id against the subscribe path.
					if(request.requestId.equals("/activity/subscribe")){
						active.acsd = 1;
						active.acsc = active.acsc + 1;
					}else{
						active.acsd = 0;
						active.acsc = active.acsc - 1;
					}
					
					
					// The event is posted only for a non-negative list position, from the
					// background callback, after the model is updated.
					if(position >= 0)
					EventBus.getDefault().post(new AppBusEvent.ActiveEvent(0x2, position, active));
				}
			}
			
			@Override
			public void doInUI(Request request,
					Response response) {
				// The confirmation message matches the path that succeeded; nothing is shown on
				// failure.
				if(response.getSuccess() == Constants.STATUS_SUCCESS){
					if(request.requestId.equals("/activity/subscribe"))
						AppUtils.showMsgCenter(mActivity, "已添加至我的收藏");
					else
						AppUtils.showMsgCenter(mActivity, "已从我的收藏移除");
				}
			}
			
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				
				params.put("tk", loginUser.tk);
				params.put("aci", active.aci);
				return params;
			}
		});
	}
	
	/**
	 * Sends the activity id with the login token to the share path.
	 */
	public void doShare(final Active active, View shareView){
		HttpHelper httpHelper = new HttpHelper(mActivity);
		httpHelper.post(Request.getRequset("/activity/share"), new AbstractHttpListener() {

			@Override
			public void doInUI(Request request,
					Response response) {
				if(response.getSuccess() == Constants.STATUS_SUCCESS){
					
				}
			}
			
			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				
				params.put("tk", loginUser.tk);
				params.put("aci", active.aci);
				return params;
			}
		});
	}
}
