/*
 * Downloads an application update package and hands it to the system installer, reporting progress
 * in one status-bar notification with id 0. onStartCommand builds the notification and then,
 * through the base Service implementation, reaches onStart, which normalises the URL and calls
 * startThread. Download callbacks post messages to MyHandler: what 1 redraws progress, what 2
 * checks the package signature and launches the installer, and what 3 shows a tap-to-retry
 * notification. The url field marks the running download; it is cleared on install or failure so a
 * later request for the same URL downloads again.
 */
package com.lordara.lordara.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lordara.libs.net.downloader.bizs.DLManager;
import com.lordara.libs.net.downloader.interfaces.SimpleDListener;
import com.lordara.libs.util.FileUtil;
import com.lordara.libs.util.TimeTransHelper;
import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.base.ReUpdateActivity;
import com.lordara.lordara.utils.AppUtils;

import java.io.File;
import java.util.Arrays;

public class UpdateService extends Service {

	/**
	 * URL of the current download; null or empty means none is running, and onStart ignores a
	 * request whose URL equals it.
	 */
	private String url;

	/**
	 * Recreated on every start command; every download callback and the install check post their
	 * results here.
	 */
	private MyHandler updateHandler;

	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	private String appName;
	/**
	 * Set from the starting intent in onStart; used in the dated file name and passed on to a
	 * retry.
	 */
	private String versionName;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Created on the thread running onStartCommand, which is the main thread for a Service, so
		// handleMessage may update notifications.
		updateHandler = new MyHandler();

		appName = getResources().getString(R.string.app_name);

		int icon = R.drawable.umeng_push_notification_default_small_icon;
		updateNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		updateNotification.icon = icon;
		// The ticker prefers the intent's versionName and otherwise falls back to the field left
		// by an earlier start.
		updateNotification.tickerText = appName + (intent != null && intent.getStringExtra("versionName") != null ? intent.getStringExtra("versionName") : versionName) + "开始下载";

		updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		updateIntent = new Intent(this, MainActivity.class);
		// Until a failure replaces it, tapping the notification opens MainActivity.
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, PendingIntent.FLAG_IMMUTABLE);
		updateNotification.contentIntent = updatePendingIntent;

		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_progress);
		remoteViews.setTextViewText(R.id.text, appName);

		updateNotification.contentView = remoteViews;

		remoteViews.setProgressBar(R.id.progressBar, 100, 0, false);

		updateNotificationManager.notify(0, updateNotification);

		// The base implementation calls onStart, which starts the download, so the notification is
		// posted before any progress arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			return;
		}
		String urlTem = intent.getStringExtra("url");
		if (TextUtils.isEmpty(urlTem)) {
        	AppUtils.showMsg(this, "下载链接异常");
        } else if (TextUtils.isEmpty(url) || !TextUtils.equals(urlTem, url)) {
        	// Reached only when no download is running or the URL differs from the current one; a
        	// repeat of the running URL is dropped.
        	url = urlTem;
        	versionName = intent.getStringExtra("versionName");
        	
			if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
        		url = "http://" + url;
        	}
			
        	startThread(url);
        }
	}

	/**
	 * 启动下载，已下载过的安装包直接安装
	 */
	private void startThread(String url) {
		try {
			// The name joins LordaRa_, the version and today's date, so the same version fetched
			// earlier on the same day is installed without downloading again.
			File file = new File(FileUtil.getDir(), "LordaRa_" + versionName + "" + TimeTransHelper.longToString(System.currentTimeMillis(), "yyyy-MM-dd") + ".apk");
			if (file != null && file.exists()) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("filePath", file.getAbsolutePath());
				msg.setData(b);
				msg.what = 2;
				updateHandler.sendMessage(msg);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Downloads go to a millisecond-stamped .tem file and are renamed only on finish, so a
		// partial download never carries the apk name.
		String filename = System.currentTimeMillis() + ".tem";
		DLManager.getInstance(this).dlStart(url, FileUtil.getDir().getAbsolutePath(), filename, new SimpleDListener() {
			int fileLength;

			@Override
			public void onStart(String fileName, String realUrl, int fileLength) {
				// Kept for onProgress, which reports bytes relative to this length.
				this.fileLength = fileLength;
			}

			@Override
			public void onProgress(int progress) {
				Message message = new Message();
				message.what = 1;
				Bundle b = new Bundle();
				// E.g. 512 of 2048 bytes gives 0.25 and sends 25; it travels as a float but holds
				// a whole percentage.
				float num = (float) progress / fileLength;
				int result = (int) (num * 100); // 算出所占百分比
				b.putFloat("progress", result);
				message.setData(b);
				updateHandler.sendMessage(message);
			}

			@Override
			public void onFinish(File file) {
				try {
					// Rebuilt with the date at finish time, matching the name startThread looks
					// for on a later run that day.
					File apkFile = new File(FileUtil.getDir(), "LordaRa_" + versionName + "" + TimeTransHelper.longToString(System.currentTimeMillis(), "yyyy-MM-dd") + ".apk");
					FileUtil.moveFile(file.getAbsolutePath(), apkFile.getAbsolutePath());
					file.delete();
					file = apkFile;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("filePath", file.getAbsolutePath());
				msg.setData(b);
				msg.what = 2;
				updateHandler.sendMessage(msg);
			}

			@Override
			public void onError(int status, String error) {
				// Status and error text are not passed on; the handler only shows the retry
				// notification.
				updateHandler.sendEmptyMessage(3);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 安装包必须与当前应用包名一致且签名相同
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Rejects an unreadable archive, one with no signatures, or one whose package name
			// differs from this app.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element, so count, order
			// and content must all match the installed app.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Handles the three message kinds on the thread that created it, reading and writing the
	 * service's url and notification fields.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 更新状态栏下载进度
				Bundle b = msg.getData();
				float num = b.getFloat("progress");
				// A new RemoteViews replaces the content view on each update, so the notification
				// shows only the latest name and percentage.
				RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_progress);
				updateNotification.contentView = remoteViews;
				remoteViews.setTextViewText(R.id.text, appName);
				remoteViews.setProgressBar(R.id.progressBar, 100, (int) num, false);
				// 设置比例为100，进度为当前进度

				updateNotificationManager.notify(0, updateNotification);
				break;
			case 2:
				// 弹出安装apk的窗口
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				File downFile = new File(msg.getData().getString("filePath"));
				// A package that fails the check is deleted and turned into the failure path,
				// message 3.
				if (!isSignedAsThisApp(downFile)) {
					downFile.delete();
					updateHandler.sendEmptyMessage(3);
					break;
				}
				// The installer reads the package through this app's FileProvider.
				installIntent.setDataAndType(FileProvider.getUriForFile(UpdateService.this, getPackageName() + ".fileprovider", downFile), "application/vnd.android.package-archive");
				installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(installIntent);

				// 取消通知栏
				updateNotificationManager.cancel(0);
				// The notification is removed and url cleared only after the installer is started;
				// stopSelf then ends the service.
				url = null;
				stopSelf();
				break;
			case 3:
				// 更新状态栏上的下载失败，点击重新下载
				RemoteViews reView = new RemoteViews(getPackageName(), R.layout.notification_progress);
				updateNotification.contentView = reView;
				reView.setTextViewText(R.id.text, appName + "下载失败，点击重新下载");
				Intent intent = new Intent(UpdateService.this, ReUpdateActivity.class);
				// URL and version go into the retry intent before url is cleared, since clearing
				// first would send null.
				intent.putExtra("url", url);
				intent.putExtra("versionName", versionName);
				// Clearing url lets a retry of the same URL pass onStart's repeat check.
				url = null;
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				updateNotification.contentIntent = updatePendingIntent;
				updateNotificationManager.notify(0, updateNotification);
				stopSelf();
				break;
			}
		}
	}
}
