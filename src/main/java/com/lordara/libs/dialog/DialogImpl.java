/*
 * Implements IDialog with platform dialogs. The titled and button forms go through a shared
 * AlertDialog.Builder helper; the progress and bare view dialogs use a plain Dialog with its title
 * bar removed. Every method shows the dialog before returning it, so callers keep the result only
 * to dismiss it. The class holds no state, and getInstance lazily makes one shared object.
 */
package com.lordara.libs.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lordara.lordara.R;

public class DialogImpl implements IDialog {
	private static DialogImpl instance;

	public static synchronized DialogImpl getInstance() {
		if (instance == null)
			instance = new DialogImpl();
		return instance;
	}

	@Override
	public Dialog showProgressDialog(Context context, String msg) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.libs_progress_dialog, null);
		((TextView) view.findViewById(R.id.progress_text)).setText(msg);
		dialog.setContentView(view);
		// Touches outside the window do not close the progress dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	@Override
	public Dialog showDialog(Context context, String title, CharSequence msg, DialogCallBack callBack) {
		// Delegates with the fixed confirm and cancel labels.
		return showDialog(context, title, msg, "确定", "取消", callBack);
	}

	@Override
	public Dialog showDialog(Context context, String title, CharSequence msg, String positive, String negative,
			DialogCallBack callBack) {
		// One listener serves both buttons; the callback tells them apart by the which value.
		DialogInterface.OnClickListener listener = listener(callBack);
		return show(builder(context, title).setMessage(msg).setPositiveButton(positive, listener)
				.setNegativeButton(negative, listener));
	}

	@Override
	public Dialog showAlertDialog(Context context, String title, CharSequence msg, String button,
			DialogCallBack callBack) {
		return show(builder(context, title).setMessage(msg).setPositiveButton(button, listener(callBack)));
	}

	@Override
	public Dialog showItemDialog(Context context, String title, String[] items, DialogCallBack callBack) {
		// An AlertDialog item list closes on tap and passes the tapped item's index as which.
		return show(builder(context, title).setItems(items, listener(callBack)));
	}

	@Override
	public Dialog showViewDialog(Context context, View view, DialogCallBack callBack) {
		DialogInterface.OnClickListener listener = listener(callBack);
		// No title is set, because builder skips a null title.
		return show(builder(context, null).setView(detach(view)).setPositiveButton("确定", listener)
				.setNegativeButton("取消", listener));
	}

	/** 只显示 view 的对话框（无标题、无按钮） */
	public static Dialog showViewDialog(Context context, View view) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(detach(view));
		dialog.show();
		return dialog;
	}

	/** 带输入框的 view 对话框：显示时弹出软键盘 */
	public static Dialog showViewInoutDialog(Context context, View view) {
		Dialog dialog = showViewDialog(context, view);
		// STATE_VISIBLE raises the keyboard when the window gets focus, and ADJUST_RESIZE shrinks
		// the window so the input stays above the keyboard.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}

	private static AlertDialog.Builder builder(Context context, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		return builder;
	}

	private static Dialog show(AlertDialog.Builder builder) {
		// builder.show() creates the AlertDialog and shows it in one step.
		return builder.show();
	}

	private static DialogInterface.OnClickListener listener(final DialogCallBack callBack) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null callback is allowed; a click then only closes the dialog.
				if (callBack != null)
					callBack.onClick(which);
			}
		};
	}

	/** A view shown before is taken out of its old dialog so it can be shown again. */
	private static View detach(View view) {
		// Android allows one parent per view, and adding a view that still has a parent throws
		// IllegalStateException.
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		return view;
	}
}
