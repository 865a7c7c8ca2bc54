/*
 * Exposes a synchronized singleton accessor that returns the static instance field as it stands
 * and ignores the context.
 */
package com.lordara.lordara.helper;

import android.content.Context;

public class BMLoactionHelper {

	private static BMLoactionHelper instance = null;
	private BMLoactionHelper() {
	}

	public synchronized static BMLoactionHelper getInstance(Context context) {
		return instance;
	}

}
