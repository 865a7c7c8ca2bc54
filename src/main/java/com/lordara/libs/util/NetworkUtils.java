/*
 * Reports whether any network is connected and whether the connected one is Wi-Fi, both read from
 * the platform's ConnectivityManager through activeNetwork.
 */
package com.lordara.libs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lordara.libs.AppContainer;

public class NetworkUtils {

	/** 当前是否有连接上的网络（使用 AppContainer 的 Application） */
	public static boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork(AppContainer.getInstance().getApplicationContext());
		return info != null && info.isConnected();
	}

	/** 当前连接的网络是否为 WIFI */
	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Any context works because the application context is taken first; a missing service or no
	 * active network yields null, which makes both callers return false.
	 */
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
