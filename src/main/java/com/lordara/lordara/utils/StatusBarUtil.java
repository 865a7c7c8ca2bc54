/*
 * Applies a status bar colour and dark or light status bar icons to an Activity's window, choosing
 * a path from the API level and from whether the vendor hooks toMIUISetStatusBarLightMode or
 * toFlymeSetStatusBarLightMode succeed. Those two hooks reach window flags by reflection and
 * return false when the fields or methods are absent, so the public setters call them inside
 * if-conditions: the first one that succeeds has already switched the icon colour, and the branch
 * it picks then only paints the background. On API 21+ the colour is set on the Window itself; on
 * KitKat a SystemBarTintManager tint view is used and its config supplies the returned status bar
 * height. Paths that set no height return 0.
 */
package com.lordara.lordara.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

	/**
	 * 设置状态栏颜色及黑色字体
	 * 
	 * @param activity
	 * @param color
	 *            例如：0xFF4F37
	 * @return 状态栏高度，未计算时为0
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int setStatusBar(Activity activity, int color) {
		final int version = Build.VERSION.SDK_INT;
		// Stays 0 on every API 21+ vendor path and whenever no branch below runs.
		int statusHeight = 0;
		if (version >= 19) {
			// 设置黑色字体
			if (toMIUISetStatusBarLightMode(activity.getWindow(), true)) // 小米
			{
				// Dark icons were already applied by the hook call in the condition above; this
				// block only paints the bar.
				if (version >= 21) {
					activity.getWindow().setStatusBarColor(color);
				} else if (version >= 19) {
					// KitKat has no setStatusBarColor, so the status bar is made translucent and
					// the tint manager draws a coloured view beneath it.
					activity.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					SystemBarTintManager tintManager = new SystemBarTintManager(
							activity);
					tintManager.setStatusBarTintEnabled(true);
					tintManager.setStatusBarTintColor(color);
					SystemBarTintManager.SystemBarConfig config = tintManager
							.getConfig();
					// Only this KitKat path reports a height; the vendor API 21+ branches leave it
					// at 0.
					statusHeight = config.getStatusBarHeight();
				}
			} else if (toFlymeSetStatusBarLightMode(activity.getWindow(), true)) // 魅族
			{
				if (version >= 21) {
					activity.getWindow().setStatusBarColor(color);
				} else if (version >= 19) {
					activity.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					SystemBarTintManager tintManager = new SystemBarTintManager(
							activity);
					tintManager.setStatusBarTintEnabled(true);
					tintManager.setStatusBarTintColor(color);
					SystemBarTintManager.SystemBarConfig config = tintManager
							.getConfig();
					statusHeight = config.getStatusBarHeight();
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // android6.0
			{
				// API 23+ without a vendor hook: translucency must be cleared and
				// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added, or setStatusBarColor below has no
				// effect.
				Window mWindow = activity.getWindow();
				mWindow.clearFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
								| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				activity.getWindow().setStatusBarColor(color);

				// Replaces the whole visibility value with the light-status-bar bit alone,
				// dropping any other flags set earlier; on API 19–22 without a vendor hook nothing
				// in this method runs.
				activity.getWindow()
						.getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		return statusHeight;
	}

	/**
	 * 设置颜色沉浸状态栏及黑色字体
	 * 
	 * @param activity
	 * @param color
	 *            例如：0xFF4F37
	 * @return 状态栏高度，未计算时为0
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int setColorTranslucentBlackStatusBar(Activity activity,
			int color) {
		// Same vendor and API branching as setStatusBar, but API 21+ paths also colour the
		// navigation bar, lay content out under the status bar and report the height from
		// AppUtils.getStatusHeight.
		final int version = Build.VERSION.SDK_INT;
		int statusHeight = 0;
		if (version >= 19) {
			// 设置黑色字体
			if (toMIUISetStatusBarLightMode(activity.getWindow(), true)) // 小米
			{
				if (version >= 21) {
					// Translucent flags are cleared first because they would override the solid
					// colours set below.
					Window mWindow = activity.getWindow();
					mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
							| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					mWindow.setStatusBarColor(color);
					mWindow.setNavigationBarColor(color);
					// LAYOUT_FULLSCREEN lets content extend under the status bar, so the height
					// read next tells how far it reaches; this call replaces all other visibility
					// flags.
					mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
					statusHeight = AppUtils.getStatusHeight(activity);
				} else if (version >= 19) {
					activity.getWindow()
							.setFlags(
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					SystemBarTintManager tintManager = new SystemBarTintManager(activity);
					tintManager.setStatusBarTintEnabled(true);
					tintManager.setStatusBarTintColor(color);
					SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
					statusHeight = config.getStatusBarHeight();
				}
			} else if (toFlymeSetStatusBarLightMode(activity.getWindow(), true)) // 魅族
			{
				if (version >= 21) {
					Window mWindow = activity.getWindow();
					mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
							| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					mWindow.setStatusBarColor(color);
					mWindow.setNavigationBarColor(color);
					mWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
					statusHeight = AppUtils.getStatusHeight(activity);
				} else if (version >= 19) {
					activity.getWindow()
							.setFlags(
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					SystemBarTintManager tintManager = new SystemBarTintManager(activity);
					tintManager.setStatusBarTintEnabled(true);
					tintManager.setStatusBarTintColor(color);
					SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
					statusHeight = config.getStatusBarHeight();
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // android6.0
			{
				Window mWindow = activity.getWindow();
				mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
						| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				mWindow.setStatusBarColor(color);// 自定义状态栏颜色
				mWindow.setNavigationBarColor(color);
				// Both bits are OR-ed into one value because setSystemUiVisibility overwrites the
				// previous value rather than adding to it.
				mWindow.getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				statusHeight = AppUtils.getStatusHeight(activity);
			} else {
				// API 19–22 with no vendor hook: the icons cannot be darkened, so only the
				// translucent bar and tint colour are applied and the tint height returned.
				activity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				SystemBarTintManager tintManager = new SystemBarTintManager(activity);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setStatusBarTintColor(color);
				SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
				statusHeight = config.getStatusBarHeight();
			}
		}
		return statusHeight;
	}

	/**
	 * 清除颜色沉浸状态栏
	 * 
	 * @param activity
	 * @param color
	 *            例如：0xFF4F37
	 * @return 状态栏高度，未计算时为0
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int clearColorTranslucentBlackStatusBar(Activity activity,
			int color) {
		final int version = Build.VERSION.SDK_INT;
		int statusHeight = 0;
		// Mirror of setColorTranslucentBlackStatusBar with dark icons switched off; the hooks are
		// called with false, so a succeeding hook clears its dark-icon bit.
		if (version >= 19) {
			// 清除黑色字体
			if (toMIUISetStatusBarLightMode(activity.getWindow(), false)) // 小米
			{
				if (version >= 21) {
					Window mWindow = activity.getWindow();
					mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
							| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					mWindow.setStatusBarColor(color);
					mWindow.setNavigationBarColor(color);
					// Unlike the set method, system UI visibility is left untouched here, so a
					// LAYOUT_FULLSCREEN set earlier stays in effect.
					statusHeight = AppUtils.getStatusHeight(activity);
				} else if (version >= 19) {
					activity.getWindow()
							.setFlags(
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					SystemBarTintManager tintManager = new SystemBarTintManager(activity);
					tintManager.setStatusBarTintEnabled(true);
					tintManager.setStatusBarTintColor(color);
					SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
					statusHeight = config.getStatusBarHeight();
				}
			} else if (toFlymeSetStatusBarLightMode(activity.getWindow(), false)) // 魅族
			{
				if (version >= 21) {
					Window mWindow = activity.getWindow();
					mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
							| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
					mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					mWindow.setStatusBarColor(color);
					mWindow.setNavigationBarColor(color);
					statusHeight = AppUtils.getStatusHeight(activity);
				} else if (version >= 19) {
					activity.getWindow()
							.setFlags(
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
									WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					SystemBarTintManager tintManager = new SystemBarTintManager(activity);
					tintManager.setStatusBarTintEnabled(true);
					tintManager.setStatusBarTintColor(color);
					SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
					statusHeight = config.getStatusBarHeight();
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // android6.0
			{
				Window mWindow = activity.getWindow();
				mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
						| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				mWindow.setStatusBarColor(color);// 自定义状态栏颜色
				mWindow.setNavigationBarColor(color);
				View decorView = mWindow.getDecorView();
				// Clears only the light-status-bar bit and keeps every other visibility flag, e.g.
				// a LAYOUT_FULLSCREEN bit set by setColorTranslucentBlackStatusBar survives.
				decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
						& ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				// On API 19–22 without a vendor hook no branch runs and 0 is returned.
				statusHeight = AppUtils.getStatusHeight(activity);
			}
		}
		return statusHeight;
	}

	/**
	 * 设置半透明状态栏颜色
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int setColorTranslucentWhiteStatusBar(Activity activity,
			int color) {
		final int version = Build.VERSION.SDK_INT;
		int statusHeight = 0;
		if (version >= 19) {
			// No vendor hook is called, so the icon colour stays as it was; only the translucent
			// bar and tint are applied.
			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);
			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			statusHeight = config.getStatusBarHeight();
		}
		return statusHeight;
	}

	/**
	 * 设置状态栏着色，始终返回0
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static int setColorWhiteStatusBar(Activity activity, int color) {
		final int version = Build.VERSION.SDK_INT;
		int statusHeight = 0;
		if (version >= 19) {
			// Unlike setColorTranslucentWhiteStatusBar, window flags are left unchanged and the
			// tint config is never read.
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);
		}
		return statusHeight;
	}

	/**
	 * 设置MIUI状态栏黑色字体图标
	 * 
	 * @param window
	 * @return 是否设置成功
	 */
	public static boolean toMIUISetStatusBarLightMode(Window window,
			boolean darkmode) {
		boolean result = false;
		// A null window skips all reflection and reports failure.
		if (window != null) {
			Class clazz = window.getClass();
			try {
				int darkModeFlag = 0;
				// Any missing class, field or method throws and is swallowed below, leaving result
				// false; that false is how callers learn the hook does not apply.
				Class layoutParams = Class
						.forName("android.view.MiuiWindowManager$LayoutParams");
				Field field = layoutParams
						.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
				// The field is static, so the object passed to getInt is not used for the read.
				darkModeFlag = field.getInt(layoutParams);
				Method extraFlagField = clazz.getMethod("setExtraFlags",
						int.class, int.class);
				if (darkmode) {
					// Called as (flag, flag) to set the bit and (0, flag) to clear it, so the same
					// flag is passed as the second argument in both cases.
					extraFlagField.invoke(window, darkModeFlag, darkModeFlag);// 设置黑色字体
				} else {
					extraFlagField.invoke(window, 0, darkModeFlag);// 清除黑色字体
				}
				result = true;
			} catch (Exception e) {

			}
		}

		return result;
	}

	public static boolean toFlymeSetStatusBarLightMode(Window window,
			boolean dark) {
		boolean result = false;
		if (window != null) {
			try {
				// The attributes are changed in place through reflection and only take effect once
				// written back by setAttributes below.
				WindowManager.LayoutParams lp = window.getAttributes();
				Field darkFlag = WindowManager.LayoutParams.class
						.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
				Field meizuFlags = WindowManager.LayoutParams.class
						.getDeclaredField("meizuFlags");
				darkFlag.setAccessible(true);
				meizuFlags.setAccessible(true);
				// A static field, hence the null receiver.
				int bit = darkFlag.getInt(null);
				int value = meizuFlags.getInt(lp);
				// Only the one bit changes, e.g. value 0b0100 with bit 0b0001 becomes 0b0101 when
				// dark, and 0b0101 becomes 0b0100 when not.
				if (dark) {
					value |= bit;
				} else {
					value &= ~bit;
				}
				meizuFlags.setInt(lp, value);
				window.setAttributes(lp);
				result = true;
			} catch (Exception e) {

			}
		}
		return result;
	}
}
