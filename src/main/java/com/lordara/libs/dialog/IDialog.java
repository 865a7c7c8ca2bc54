/*
 * Each method returns the shown Dialog so the caller can dismiss it later; the user's choice
 * arrives through DialogCallBack.
 */
package com.lordara.libs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * 对话框：按钮回调的值为 DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE，列表回调的值为下标
 */
public interface IDialog {

	/** 显示等待框（可按返回键取消） */
	Dialog showProgressDialog(Context context, String msg);

	/** 确定 / 取消 两个按钮 */
	Dialog showDialog(Context context, String title, CharSequence msg, DialogCallBack callBack);

	/**
	 * Same as the two-button form, but with button labels chosen by the caller.
	 */
	Dialog showDialog(Context context, String title, CharSequence msg, String positive, String negative,
			DialogCallBack callBack);

	/** 只有一个按钮，callBack 可为 null */
	Dialog showAlertDialog(Context context, String title, CharSequence msg, String button, DialogCallBack callBack);

	/**
	 * Shows the items as a list of choices with no buttons.
	 */
	Dialog showItemDialog(Context context, String title, String[] items, DialogCallBack callBack);

	/** 自定义 View 加 确定 / 取消 按钮 */
	Dialog showViewDialog(Context context, View view, DialogCallBack callBack);
}
