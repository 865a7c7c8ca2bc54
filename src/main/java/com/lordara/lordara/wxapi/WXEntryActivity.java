/*
 * Receives WeChat SDK callbacks through its launch intent and routes each response by type. Type 5
 * and any other non-auth type are posted as a WeixinEvent on EventBus, then the activity closes.
 * An auth response (type 1) starts a chain of two requests. The first exchanges the auth code for
 * an access_token and openid. The second fetches the profile, builds a User and posts a UserEvent.
 * Each path, including failures, ends in finish().
 */
package com.lordara.lordara.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.NetTask;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.XNet;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.registerApp("YOUR_WX_APP_ID");
    	
    	// handleIntent calls back onReq or onResp on this activity.
    	api.handleIntent(getIntent(), this);
    }

	/**
	 * Incoming requests from WeChat are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// The first WeixinEvent argument tells the cases apart: 1 for type 5 and 2 for every other
		// non-auth type. Only the latter also carries the response's transaction string.
		if (resp.getType() == 5) {
			EventBus.getDefault().post(
					new AppBusEvent.WeixinEvent(1, resp.errCode));
			finish();
		} else if (resp.getType() == 1){
			doAuthRes((SendAuth.Resp) resp);
		}else {
			AppBusEvent.WeixinEvent event = new AppBusEvent.WeixinEvent(2, resp.errCode);
			event.transaction = resp.transaction;
			EventBus.getDefault().post(event);
			finish();
		}
	}
	
	/**
	 * On ERR_OK the activity stays open until the token and profile requests finish. Every other
	 * error code shows a message and closes it right away.
	 */
	private void doAuthRes(SendAuth.Resp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// the auth code is a credential and is kept out of the log
			AppUtils.log(resp.country);
			getAccessToken(resp.code);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			AppUtils.showMsgCenter(WXEntryActivity.this, "授权失败");
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			AppUtils.showMsgCenter(WXEntryActivity.this, "取消授权");
			finish();
			break;
		default:
			AppUtils.showMsgCenter(WXEntryActivity.this, "出现异常");
			finish();
			break;
		}
	}

	private void getAccessToken(String code) {
		new XNet(
				"https://api.weixin.qq.com/sns/oauth2/access_token?")
				.addParam("appid", "YOUR_WX_APP_ID")
				.addParam("secret", "YOUR_WX_APP_SECRET")
				.addParam("code", code)
				.addParam("grant_type", "authorization_code")
				.doGet(new NetTask(WXEntryActivity.this) {
					@Override
					public void doInUI(Response response, Integer transfer) {
						JSONObject jo = response.jSON();
						String access_token = JSONUtil.getString(jo, "access_token");
						String openid = JSONUtil.getString(jo, "openid");
						// Both values are required by the userinfo request. Missing either one
						// ends the flow with the failure message.
						if(TextUtils.isEmpty(access_token)||TextUtils.isEmpty(openid)){
							AppUtils.showMsgCenter(WXEntryActivity.this, "授权失败");
							WXEntryActivity.this.finish();
						}
						else{
							getUserInfo(access_token, openid);
						}
					}
					
					// Errors are sent through doInBackground and then doInUI with transfer -1. An
					// error body lacks access_token, so it ends in the failure branch.
					@Override
					public void onError(Response resp) {
						doInBackground(resp);
						doInUI(resp, -1);
					}
				});
	}
	
	private void getUserInfo(String access_token, final String openid) {
		new XNet(
				"https://api.weixin.qq.com/sns/userinfo?")
				.addParam("access_token", access_token)
				.addParam("openid", openid)
				.doGet(new NetTask(WXEntryActivity.this) {
					@Override
					public void doInUI(Response response, Integer transfer) {
						// All profile handling happens in doInBackground, so here the activity
						// only closes.
						WXEntryActivity.this.finish();
					}
					
					@Override
					public void doInBackground(Response response) {
						AppUtils.log(response.plain());
						JSONObject jo = response.jSON();
						User user = new User();
						// ot is fixed at 1 for users created on this path.
						user.ot = 1;
						if(jo.has("unionid"))
							user.oui = JSONUtil.getString(jo, "unionid");
						if(jo.has("headimgurl"))
							user.iu = JSONUtil.getString(jo, "headimgurl");
						if(jo.has("nickname"))
							user.un = JSONUtil.getString(jo, "nickname");
						// sex is shifted down by one, so 1 becomes 0 and 2 becomes 1. If the key
						// is missing, ug keeps its default.
						if(jo.has("sex"))
							user.ug = JSONUtil.getInt(jo, "sex")-1;
						// A UserEvent with code 2 is posted only when a non-empty unionid was
						// parsed and openid is non-empty.
						if(TextUtils.isEmpty(user.oui)||TextUtils.isEmpty(openid)){
							AppUtils.showMsgCenter(WXEntryActivity.this, "授权失败");
						}
						else{
							AppBusEvent.UserEvent event = new AppBusEvent.UserEvent(2, user);
							EventBus.getDefault().post(event);
						}
					}
					
					@Override
					public void onError(Response resp) {
						// Error responses take the same parse-then-finish path. A response without
						// unionid gets the failure message.
						doInBackground(resp);
						doInUI(resp, -1);
					}
				});
	}
}
