/*
 * Checks whether a newer app version exists and shows the matching dialog. checkUpdate picks a
 * version source and fetches an AppVersion in a background callback, where it is also cached. The
 * UI callback then compares the fetched version with the installed version code. A higher number
 * opens the update dialog; otherwise the up-to-date dialog appears only when the host is
 * SettingActivity. Every method uses the stored Activity, so initData or checkUpdate must run
 * before either dialog method.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.NetTask;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.XNet;
import com.lordara.libs.util.NetworkUtils;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.AppVersion;
import com.lordara.lordara.service.UpdateService;
import com.lordara.lordara.ui.setting.SettingActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.Calendar;
import java.util.TreeMap;

import org.json.JSONObject;

public class UpdateHelper {
	private Activity mActivity;

	public void initData(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void checkUpdate(Activity mActivity) {
		this.mActivity = mActivity;
		// With BUILD_TYPE fixed to "release", the third branch runs and the version comes from the
		// app's own server; the other two branches read a hosted distribution endpoint.
		String BUILD_TYPE = "release";
		if (TextUtils.equals("teest", BUILD_TYPE)) {
			firVersion("http://api.fir.im/apps/latest/YOUR_FIR_TEST_APP_ID?type=android&api_token=YOUR_FIR_API_TOKEN");
		} else if (TextUtils.equals("preview", BUILD_TYPE)) {
			firVersion("http://api.fir.im/apps/latest/YOUR_FIR_PREVIEW_APP_ID?type=android&api_token=YOUR_FIR_API_TOKEN");
		} else if (TextUtils.equals("release", BUILD_TYPE)) {
			getAppVersion();
		}
	}

	private void firVersion(String url) {
		new XNet(url).doGet(new NetTask(mActivity) {
			// Set in doInBackground and read in doInUI; it stays null when the request fails,
			// because onError does nothing, so no dialog is shown.
			AppVersion appVersion;

			@Override
			public void onError(Response response) {
			}

			@Override
			public void doInUI(Response response, Integer transfer) {
				if (appVersion != null) {
					if(AppUtils.getVersionCode(mActivity) < appVersion.version) {
						showUpdateDialog(appVersion);
					}else if (mActivity instanceof SettingActivity) {
						showVersionDialog(appVersion);
					}
				}
			}

			@Override
			public void doInBackground(Response response) {
				JSONObject json = response.jSON();
				appVersion = new AppVersion();
				// The endpoint's "build" number becomes the comparable version, while its
				// "version" field goes into id.
				appVersion.version = JSONUtil.getInt(json, "build");
				appVersion.id = JSONUtil.getInt(json, "version");
				appVersion.url= JSONUtil.getString(json, "install_url");
				appVersion.name = JSONUtil.getString(json, "versionShort");
				appVersion.description = JSONUtil.getString(json, "changelog");
				// updated_at arrives in seconds and create_time holds milliseconds, so 1500
				// becomes 1500000.
				appVersion.create_time = JSONUtil.getLong(json, "updated_at")*1000L;
				//保存版本信息
				ACacheUtil.getInstance().saveAppVersion(appVersion);
			}
		});
	}
	
	private void getAppVersion() {
		new HttpHelper(mActivity).post(Request.getRequset("/outingman/version"), new AbstractHttpListener() {
			AppVersion updateVersion;
			
			@Override
			public void doInBackground(Request request, Response response) {
				// Only a success status records the check and caches the version; on any other
				// status updateVersion stays null and doInUI shows nothing.
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					// Records the day of the year (1 to 366) of this successful check under
					// "checkDay".
					ACacheUtil.getInstance().putInt("checkDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
					updateVersion = response.modelFrom(AppVersion.class,
							"version");//获取版本信息
					ACacheUtil.getInstance().saveAppVersion(updateVersion);//保存版本信息
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				// Sends the platform name and the installed version code, e.g. ost=android and
				// v=12.
				TreeMap<String, Object> params = new TreeMap<>();
				params.put("ost", "android");
				params.put("v", AppUtils.getVersionCode(mActivity));
				return params;
			}

			@Override
			public void doInUI(Request request, Response response) {
				if (updateVersion != null) {
					// Example: installed code 12 against server version 13 opens the update
					// dialog; 13 against 13 shows only the up-to-date dialog, and only inside
					// SettingActivity.
					if(AppUtils.getVersionCode(mActivity) < updateVersion.version) {
						showUpdateDialog(updateVersion);
					}else if (mActivity instanceof SettingActivity) {
						showVersionDialog(updateVersion);
					}
				}
			}
		});
	}
	
	
	/**
	 * A forced update (force == 1) also makes the dialog non-cancelable, leaving the two buttons
	 * as the only way out; without Wi-Fi a red notice line is appended to the message.
	 */
	public void showUpdateDialog(final AppVersion appVersion) {
		DialogImpl.getInstance().showDialog(mActivity, "发现新版本", Html.fromHtml("版本号：" + appVersion.name + "<br/>" + appVersion.description + (!NetworkUtils.isWifi(mActivity) ? "<p><br><span style=\"color: rgb(255, 0, 0);\">当前不是在WIFI环境下</span></p>" : "")), "更新", "取消", new DialogCallBack() {

			@Override
			public void onClick(int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					try {
						// Hands the download URL and version name to UpdateService; any failure to
						// start it is only printed.
						Intent intent = new Intent(mActivity, UpdateService.class);
						intent.putExtra("url", appVersion.url);
						intent.putExtra("versionName", appVersion.name);
						mActivity.startService(intent);//启动服务下载apk文件
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case Dialog.BUTTON_NEGATIVE:
					// force equal to 1 marks a required update, so declining it closes the app
					// through OutingApplication.
					if (appVersion.force == 1) {//如果不更新 则退出应用
						OutingApplication.getInstance().doFinish();
					}
					break;
				}
			}
		}).setCancelable(appVersion.force == 1 ? false : true);
	}
	public void showVersionDialog(AppVersion appVersion) {
		// Shows the installed version name, not the server's, beside the server's description
		// text.
		DialogImpl.getInstance().showAlertDialog(mActivity, "已是最新版本", Html.fromHtml("版本号：" + AppUtils.getVersionName(mActivity) + "<br/>" + appVersion.description), "确定", null);
	}
}
