/*
 * Groups two network queries: whether the network is available for a Context, and the current
 * speed.
 */
package com.lordara.libs.net;

import android.content.Context;

public class NetTouch {

	/**
	 * 未实现，始终返回null
	 */
	public Boolean isNetAvailable(Context context) {
		return null;

	}

	/**
	 * 未实现，始终返回0
	 */
	public int netSpeed() {
		return 0;

	}

}
