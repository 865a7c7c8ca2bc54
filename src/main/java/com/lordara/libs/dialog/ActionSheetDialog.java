/*
 * Builds a bottom sheet from a fixed layout whose cancel button only dismisses it, and fills the
 * item list afresh on each show. Items from addSheetItem are kept as name, color and listener
 * triples. show turns them into 48dp rows separated by thin lines, and first creates the dialog
 * with default placement if builder was never called.
 */
package com.lordara.libs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的操作菜单：addSheetItem 添加条目，builder 创建对话框，show 显示
 */
public class ActionSheetDialog {

	public interface OnSheetItemClickListener {
		/** which 为条目下标，从 0 开始 */
		void onClick(int which);
	}

	public enum SheetItemColor {
		Blue("#037BFF"), Red("#FD4A2E");

		final String color;

		SheetItemColor(String color) {
			this.color = color;
		}
	}

	private final Context context;
	/**
	 * Each entry is {String name, SheetItemColor color, OnSheetItemClickListener listener}; show
	 * casts the parts back by position, and color or listener may be null.
	 */
	private final List<Object[]> items = new ArrayList<Object[]>();
	private Dialog dialog;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		return builder(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0);
	}

	/** @param style 对话框的主题，0 为默认 */
	public ActionSheetDialog builder(int gravity, int style) {
		// Each call replaces the dialog; items live apart from it, so whichever dialog exists at
		// show time displays all of them.
		dialog = new Dialog(context, style);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.libs_action_sheet, null);
		view.findViewById(R.id.libs_sheet_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.setGravity(gravity);
		// Full width and as tall as its rows, placed by gravity, which is bottom-centre by
		// default.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public ActionSheetDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
		items.add(new Object[] { name, color, listener });
		return this;
	}

	public void show() {
		if (dialog == null)
			builder();
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.libs_sheet_items);
		// Clearing first lets show run again without doubling the rows.
		content.removeAllViews();
		float density = context.getResources().getDisplayMetrics().density;
		for (int i = 0; i < items.size(); i++) {
			final int which = i;
			final Object[] item = items.get(i);
			// Dividers go only between rows, never above the first one.
			if (i > 0) {
				View line = new View(context);
				line.setBackgroundColor(Color.parseColor("#E0E0E0"));
				content.addView(line, LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) density / 2));
			}
			TextView text = new TextView(context);
			text.setText((String) item[0]);
			text.setGravity(Gravity.CENTER);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			// A null color falls back to Blue.
			SheetItemColor color = item[1] != null ? (SheetItemColor) item[1] : SheetItemColor.Blue;
			text.setTextColor(Color.parseColor(color.color));
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet is dismissed before the listener runs, and which is the row's
					// position in addSheetItem order.
					dialog.dismiss();
					if (item[2] != null)
						((OnSheetItemClickListener) item[2]).onClick(which);
				}
			});
			content.addView(text, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density));
		}
		dialog.show();
	}
}
