package com.lordara.lordara.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Screen sizes and spacings, messages, logging, device and package facts, and the size suffixes
 * of images served from the image hosts.
 */
public class AppUtils {

    private static final String TAG = "lordara";

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float getDensity() {
        return density();
    }

    public static int dpToPx(float dp) {
        return (int) (dp * density() + 0.5f);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getStatusHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenHeightOutStatus(Context context) {
        return getScreenHeight() - getStatusHeight(context);
    }

    /**
     * Tallest a feed picture is shown: the screen below the status bar less a top and a bottom bar.
     */
    public static int getPicMaxHeight(Context context) {
        return getScreenHeightOutStatus(context)
                - 2 * context.getResources().getDimensionPixelSize(R.dimen.top_bar_height);
    }

    /** Spacings, from the narrowest: 2, 4, 6, 8 and 12 dp. */
    public static int getSmallestHeight() {
        return dpToPx(2);
    }

    public static int getSmallHeight() {
        return dpToPx(4);
    }

    public static int getSmallMediaHeight() {
        return dpToPx(6);
    }

    public static int getMediaHeight() {
        return dpToPx(8);
    }

    public static int getLardgeHeight() {
        return dpToPx(12);
    }

    public static void showMsg(Context context, CharSequence msg) {
        show(context, msg, Toast.LENGTH_SHORT, false);
    }

    public static void showMsgCenter(Context context, CharSequence msg) {
        show(context, msg, Toast.LENGTH_SHORT, true);
    }

    /**
     * @param duration ms; more than 2000 shows the long toast
     */
    public static void showMsgCenter(Context context, CharSequence msg, int duration) {
        show(context, msg, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, true);
    }

    private static void show(final Context context, final CharSequence msg, final int length,
            final boolean center) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(context, msg, length, center);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, length);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * The device id, or the Android id where the device id may not be read; "" if neither is known.
     */
    public static String getImei(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A meta-data value of the application element, or null when it is not there.
     */
    public static String getMetaValue(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    public static boolean checkWifiConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean checkSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when no screen of this app is in the foreground.
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * Line of the cursor, from 0; 0 before the text is laid out.
     */
    public static int getCurrentCursorLine(EditText editText) {
        Layout layout = editText.getLayout();
        int selection = editText.getSelectionStart();
        return layout == null || selection < 0 ? 0 : layout.getLineForOffset(selection);
    }

    /**
     * The input method manager keeps the last focused view; this drops it when it belongs to the
     * closing screen, so the screen can be collected.
     */
    public static void fixInputMethodManagerLeak(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        for (String name : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object view = field.get(imm);
                if (view instanceof View && ((View) view).getContext() == context) {
                    field.set(imm, null);
                }
            } catch (Throwable e) {
                // the field is absent or hidden on this system
            }
        }
    }

    /**
     * Top images of the user page, in the order the background chooser shows them.
     */
    public static int getImageResourceById(Context context, int id) {
        int[] pics = {R.drawable.userinfo_head_img_bg};
        return pics[id >= 0 && id < pics.length ? id : 0];
    }

    /**
     * Saves the bitmap as a JPEG in the image folder; null if it cannot be written.
     */
    public static File saveImageToImageDir(Context context, Bitmap bitmap) {
        File file = new File(FileUtil.getImageDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Lets the gallery know about a saved image.
     */
    public static void notifyImageSave(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /** Image host sizes: thumbnails, half screen, full screen and the longer screen side. */
    public static String getImageUrlSmall(String url) {
        return url + "?imageView2/2/w/200";
    }

    public static String getImageUrlMedia(String url) {
        return url + "?imageView2/2/w/" + getScreenWidth() / 2;
    }

    public static String getImageUrlMediaForScreenWidth(String url) {
        return url + "?imageView2/2/w/" + getScreenWidth();
    }

    public static String getImageUrlLardge(String url) {
        return url + "?imageView2/2/w/" + Math.max(getScreenWidth(), getScreenHeight());
    }

    public static String getImageUrlAsSize(String url, int width, int height) {
        return url + "?imageView2/1/w/" + width + "/h/" + height;
    }
}
