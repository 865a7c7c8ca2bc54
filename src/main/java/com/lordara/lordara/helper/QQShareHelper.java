/*
 * Wraps the Tencent QQ SDK for sharing to QQ and Qzone and for QQ login. A single lazily created
 * helper holds the static Tencent client that every method uses, so getInstance must run before
 * any other call. The share methods fill a Bundle with the SDK's keys and hand it to doShareToQQ
 * or doShareToQzone. Their ShareUiListener reports cancel, success or error as a centered message.
 * Login stores the returned token and openid on the client, then fetches the profile and posts it
 * as a User on the default EventBus.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lordara.libs.net.JSONUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONObject;

public class QQShareHelper {
	/**
	 * Created once by getInstance and shared by every caller; mTencent is set in the same step, so
	 * both are null until the first getInstance call.
	 */
	private static QQShareHelper qqHelper;
	private static Tencent mTencent;

	private QQShareHelper() {
	}

	public static QQShareHelper getInstance() {
		if (qqHelper == null) {

			qqHelper = new QQShareHelper();
			// The client is bound to the application context rather than an activity, so it
			// outlives any one screen.
			mTencent = Tencent.createInstance(
					"YOUR_QQ_APP_ID", OutingApplication.getInstance());
		}
		return qqHelper;
	}
	public void shareToQQ(Activity activity, String title,
			String summary,String targetUrl,String imageUrl) {
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("targetUrl", targetUrl);
		params.putString("summary", summary);
		// A URL starting with http is sent as a remote image; anything else, including null, goes
		// under the local path key, so "/sdcard/a.jpg" becomes imageLocalUrl.
		if(imageUrl!=null&&imageUrl.startsWith("http")){
		params.putString("imageUrl", imageUrl);
		}else{
			params.putString("imageLocalUrl", imageUrl);
		}
		params.putString("appName", activity.getResources()
				.getString(R.string.app_name));
		// req_type and cflag are integer codes passed straight to the SDK; the image-only methods
		// use different values for both.
		params.putInt("req_type",
				1);
		params.putInt("cflag", 2);
		doShareToQQ(activity, params);
	}
	public void shareToQQImage(Activity activity, String targetUrl,String imageUrl) {
		Bundle params = new Bundle();
		if(imageUrl!=null&&imageUrl.startsWith("http")){
		params.putString("imageUrl", imageUrl);
		}else{
			params.putString("imageLocalUrl", imageUrl);
		}
		params.putString("appName", activity.getResources()
				.getString(R.string.app_name));
		params.putInt("req_type",
				5);
		params.putInt("cflag", 1);
		doShareToQQ(activity, params);
	}
	public void shareToQzoneImage(Activity activity, String targetUrl,String imageUrl) {
		Bundle params = new Bundle();
		if(imageUrl!=null&&imageUrl.startsWith("http")){
		params.putString("imageUrl", imageUrl);
		}else{
			params.putString("imageLocalUrl", imageUrl);
		}
		params.putString("appName", activity.getResources()
				.getString(R.string.app_name));
		params.putInt("req_type",
				5);
		params.putInt("cflag", 1);
		doShareToQzone(activity, params);
	}

	public void shareToQzone(Activity activity, String title, String summary,String targetUrl,String imageUrl) {
		// Wraps the single URL in a list so the list overload builds the Bundle; a null imageUrl
		// becomes a one-element list holding null.
		ArrayList<String> images = new ArrayList<String>();
		images.add(imageUrl);
		shareToQzone(activity, title, summary, targetUrl, images);
	}
	/**
	 * 分享到qq空间
	 * @param activity
	 */
	public void shareToQzone(Activity activity, String title, String summary,
			String targetUrl,ArrayList<String> imageUrls) {
		final Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("targetUrl", targetUrl);
		params.putString("summary", summary);
		// Qzone takes the images as a string list under the imageUrl key, whereas the QQ share
		// puts one string there.
		params.putStringArrayList("imageUrl", imageUrls);
		params.putString("appName",
				activity.getResources().getString(R.string.app_name));
		params.putInt("req_type",
				1);
		params.putInt("cflag",
				1);
		doShareToQzone(activity, params);
	}

	/**
	 * 调用QQShare分享到QQ
	 * 
	 * @param activity
	 * @param params
	 */
	private void doShareToQQ(Activity activity, Bundle params) {
		// A new listener per share ties each result message to the activity that started that
		// share.
		mTencent.shareToQQ(activity, params, new ShareUiListener(activity));
	}

	/**
	 * 调用QzoneShare分享到Qzone
	 * 
	 * @param activity
	 * @param params
	 */
	private void doShareToQzone(Activity activity, Bundle params) {
		mTencent.shareToQzone(activity, params, new ShareUiListener(activity));
	}
	class ShareUiListener implements IUiListener {
		Activity activity;
		public ShareUiListener(Activity activity) {
			this.activity = activity;
		}
		@Override
		public void onCancel() {
			AppUtils.showMsgCenter(activity, "取消分享");
		}
		@Override
		public void onComplete(Object response) {
			AppUtils.showMsgCenter(activity, "已分享");
		}
		@Override
		public void onError(UiError e) {
			AppUtils.showMsgCenter(activity, "分享出错");
		}
	}
	/**
	 * 登陆QQ
	 * @param activity
	 */
	public void login(final Activity activity){
		// The "all" scope is passed to the SDK login; the result arrives asynchronously in the
		// listener below, and errors and cancels do nothing.
		mTencent.login(activity, "all", new IUiListener() {
			
			@Override
			public void onError(UiError err) {
			}
			
			@Override
			public void onComplete(Object response) {
				
				if (response != null) {
					// The response is cast to JSONObject; an empty object ends login without
					// storing a token or fetching the profile.
					JSONObject jsonResponse = (JSONObject) response;
					if (jsonResponse != null && jsonResponse.length() == 0) {
						return;
					}
					// The token must be stored first, since getUserInfo only sends its request
					// when the session is valid.
					initOpenidAndToken(jsonResponse);
					getUserInfo(activity);	
				}
					
			}
			
			@Override
			public void onCancel() {
			}
		});
		
	}
	public void initOpenidAndToken(JSONObject jsonObject) {
		// Any missing key makes getString throw, and the exception is swallowed, so the client
		// keeps its previous token and openid; an empty value likewise skips both setters.
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取用户信息
	 * @param activity
	 */
	private  void getUserInfo(Activity activity) {
		if(mTencent!=null &&mTencent.isSessionValid()){
			IUiListener listener=new IUiListener() {
				
				@Override
				public void onError(UiError error) {
					
				}
				
				@Override
				public void onComplete(Object result) {
					AppUtils.log(result.toString());
					JSONObject response = (JSONObject) result;
					User user=new User();
					// The openid set during login identifies the user; profile fields are copied
					// only when their keys are present, so absent ones keep User's defaults.
					user.oui=mTencent.getOpenId();
					user.ot=2;
					if (response.has("figureurl")) {
						user.iu=JSONUtil.getString(response, "figureurl_qq_2");
					}
					if (response.has("nickname")) {
						user.un=JSONUtil.getString(response, "nickname");
					}
					// Gender maps 男 to 0, 女 to 1 and any other text to 2; if the key is missing ug
					// is left unset.
					if (response.has("gender")) {
						String sex=JSONUtil.getString(response, "gender");
						if("男".equals(sex)){
							user.ug=0;
						}
						else if("女".equals(sex)){
							user.ug=1;
						}else{
							user.ug=2;
						}
					}
					// Subscribers receive the User through the EventBus rather than a return
					// value, because this callback runs after getUserInfo has returned.
					EventBus.getDefault().post(
							new AppBusEvent.UserEvent(2,user));
				}
				
				@Override
				public void onCancel() {
					
				}
			};
			UserInfo mInfo = new UserInfo(activity, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}

}
