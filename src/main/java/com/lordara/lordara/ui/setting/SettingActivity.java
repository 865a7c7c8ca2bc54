/*
 * Settings hub: initView wires one shared click listener to each row, shows either a new-version
 * label or the installed version name, and starts a background measurement of the cache size.
 * refreshLoginView then shows the logout row only when a token is present. Rows that need an
 * account go through checkLoginStatus, which reloads loginUser and redirects to login otherwise.
 * Clearing and measuring the cache both run on a throwaway single-thread executor and report back
 * through a Handler made on the main thread. The activity is registered on EventBus from onCreate
 * until onDestroy so that user events can refresh the logout row.
 */
package com.lordara.lordara.ui.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.util.FileSizeUtil;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.cache.YoujiCache;
import com.lordara.lordara.helper.UpdateHelper;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.AppVersion;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.my.MySettingActivity;
import com.lordara.lordara.ui.user.LoginActivity;
import com.lordara.lordara.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingActivity extends BaseBackTextActivity {

	private View accountLayout, noticeLayout, cacheLayout, updateLayout,
			aboutLayout, logoutLayout;

	private TextView updateText, cacheText;

	/**
	 * Dispatches by view id: the user info and account rows require a logged-in user, and user
	 * info opens with CODE_EDIT for a result. The notice, cache, update, about and logout rows run
	 * without a login check.
	 */
	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_info_layout: {
				if (checkLoginStatus()) {
					Intent intent = new Intent(SettingActivity.this,
							MySettingActivity.class);
					startActivityForResult(intent, Constants.CODE_EDIT);
				}
				break;
			}
			case R.id.account_layout: {
				if (checkLoginStatus()) {
					Intent intent = new Intent(SettingActivity.this,
							AccountActivity.class);
					startActivity(intent);
				}
				break;
			}
			case R.id.notice_layout: {
				Intent intent = new Intent(SettingActivity.this,
						NoticeSettingActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.cache_layout:
				showCacheDialog();
				break;
			case R.id.update_layout: {
				UpdateHelper updateHelper = new UpdateHelper();
				updateHelper.checkUpdate(SettingActivity.this);
				break;
			}
			case R.id.about_layout: {
				Intent intent = new Intent(SettingActivity.this,
						AboutUsActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.logout_layout: {
				// Only the positive button acts: it posts the logout request, then signs off the
				// analytics profile, then hands the local logout to the application. Any exception
				// from the sign-off is printed and ignored so that the logout still proceeds.
				DialogImpl
						.getInstance()
						.showDialog(SettingActivity.this, null, "要退出登录吗？",
								new DialogCallBack() {
									@Override
									public void onClick(int what) {
										switch (what) {
										case DialogInterface.BUTTON_POSITIVE:
											logout();
											try {
												MobclickAgent
														.onProfileSignOff();
											} catch (Exception e) {
												e.printStackTrace();
											}
											OutingApplication.getInstance()
													.doLogout(
															SettingActivity.this,
															false);
											break;
										}
									}
								});
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the view is built; the matching unregister is in onDestroy, which
		// keeps this activity from receiving events after it is gone.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_setting);
		initView();
		refreshLoginView();
	}

	private void initView() {
		initBackView();
		this.rightButton.setVisibility(View.GONE);
		this.titleText.setText("设置");

		updateText = (TextView) findViewById(R.id.update_text);
		cacheText = (TextView) findViewById(R.id.cache_text);

		accountLayout = (View) findViewById(R.id.account_layout);
		noticeLayout = (View) findViewById(R.id.notice_layout);
		cacheLayout = (View) findViewById(R.id.cache_layout);
		updateLayout = (View) findViewById(R.id.update_layout);
		aboutLayout = (View) findViewById(R.id.about_layout);
		logoutLayout = (View) findViewById(R.id.logout_layout);

		accountLayout.setOnClickListener(buttonOnClickListener);
		noticeLayout.setOnClickListener(buttonOnClickListener);
		cacheLayout.setOnClickListener(buttonOnClickListener);
		updateLayout.setOnClickListener(buttonOnClickListener);
		aboutLayout.setOnClickListener(buttonOnClickListener);
		logoutLayout.setOnClickListener(buttonOnClickListener);

		findViewById(R.id.user_info_layout).setOnClickListener(
				buttonOnClickListener);

		// A cached AppVersion newer than the installed version code shows the new-version label.
		// Otherwise, or when nothing is cached, the label shows the installed versionName; if the
		// package lookup fails, the label keeps its layout text.
		AppVersion updateVersion = ACacheUtil.getInstance().getAppVersion();

		if (updateVersion != null
				&& updateVersion.version > AppUtils.getVersionCode(this)) {
			updateText.setText("有新版本");
		} else {
			try {
				String version = this.getPackageManager().getPackageInfo(
						this.getPackageName(), 0).versionName;
				updateText.setText(version + "版本");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		syncCacheSize();
	}

	private void refreshLoginView() {
		// The logout row is visible only for a user with a non-empty token, the same test that
		// checkLoginStatus uses.
		if (loginUser != null && !TextUtils.isEmpty(loginUser.tk)) {
			logoutLayout.setVisibility(View.VISIBLE);
		} else {
			logoutLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads loginUser from preferences as a side effect. A missing user or one with an empty
	 * token is sent to the login screen and gets false.
	 */
	private boolean checkLoginStatus() {
		boolean result = true;
		loginUser = SharePrefUtil.getInstance().getLoginUser();
		if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
			Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_bottom,
					R.anim.alpha_out_exit);
			result = false;
		}
		return result;
	}

	/**
	 * 同步缓存大小
	 */
	private void syncCacheSize() {

		// Created on the main thread during onCreate, so handleMessage runs there and may touch
		// cacheText.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				float size = msg.getData().getFloat("size");
				cacheText.setText(size + "M");

			}
		};
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The app's cache directory and Glide's photo cache are measured separately and
				// summed; for 1.5 and 0.25 the label reads 1.75M.
				double size = FileSizeUtil.getFileOrFilesSize(FileUtil
						.getCacheDir().getAbsolutePath(), 3);
				double sizeImage = FileSizeUtil.getFileOrFilesSize(
						Glide.getPhotoCacheDir(
								SettingActivity.this).getAbsolutePath(),
						3);

				Message msg = new Message();
				Bundle data = new Bundle();
				data.putFloat("size", (float) (size + sizeImage));
				msg.setData(data);
				handler.sendMessage(msg);
			}
		});
		// shutdown lets the submitted task finish, and the executor's thread then ends instead of
		// idling.
		executor.shutdown();
	}

	private void logout() {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/user/logout/"),
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> params = new TreeMap<String, Object>();
						// getParams reads loginUser when the request is built; the response is
						// ignored because doInUI is empty.
						params.put("token", loginUser.tk);
						params.put("is_logout", "true");
						return params;
					}
				});
	}

	private void showCacheDialog() {
		DialogImpl.getInstance().showDialog(this, null, "确定清除缓存？", "确定", "取消",
				new DialogCallBack() {
					@Override
					public void onClick(int what) {
						switch (what) {
						case DialogInterface.BUTTON_POSITIVE:
							clearCache();
							break;
						}
					}
				});

	}

	private void clearCache() {
		showProgressDialog("请稍等...");

		// Runs on the main thread after the files are deleted: it resets the label, calls
		// detoryInstance on the four cache helpers, and then closes the progress dialog opened at
		// the start.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cacheText.setText("0.0M");
				
				ACacheUtil.detoryInstance();
				MsgNumCacheUtil.detoryInstance();
				ModelCacheUtil.detoryInstance();
				YoujiCache.detoryInstance();
				
				dismissProgressDialog();
			}
		};
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// File deletion and Glide's disk-cache clearing run off the main thread, which
				// Glide's clearDiskCache requires; the empty message is sent only after both
				// return.
				FileUtil.deleteDir(FileUtil.getCacheDir());

				// 清理glide 缓存
				Glide glide = Glide.get(SettingActivity.this);
				glide.clearDiskCache();

				handler.sendEmptyMessage(1);
			}
		});
		executor.shutdown();
	}

	public void onEventMainThread(AppBusEvent.UserEvent event) {
		// Only events of type 6 reload the stored login user and refresh the logout row; other
		// user events are ignored.
		if (event.type == 6) {
			loginUser = SharePrefUtil.getInstance().getLoginUser();
			refreshLoginView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

}
