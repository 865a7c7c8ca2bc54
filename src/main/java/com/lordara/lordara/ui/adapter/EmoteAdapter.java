/*
 * Renders each FaceText as a centred TextView cell, reusing recycled cells and looking up its
 * drawable by name each time a cell is bound.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lordara.lordara.model.FaceText;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;

/**
 * Emoji grid cells: each shows the drawable named by the face's name, or its text when the app
 * has no drawable of that name.
 */
public class EmoteAdapter extends SimpleBaseAdapter<FaceText> {

	public EmoteAdapter(Activity context, List<FaceText> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(mActivity);
			cell.setGravity(Gravity.CENTER);
			// The cell height is three times AppUtils.getMediaHeight(), and the width fills the
			// grid column.
			int size = AppUtils.getMediaHeight() * 3;
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
		}
		FaceText faceText = list.get(position);
		// getIdentifier gives 0 when no drawable of that name exists, and a null name is treated
		// the same way.
		int res = faceText.name == null ? 0 : mActivity.getResources().getIdentifier(faceText.name, "drawable", mActivity.getPackageName());
		if (res != 0) {
			// Both branches reset the other look, since a recycled cell may still carry the
			// previous face's text or drawable.
			cell.setText(null);
			cell.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
		} else {
			cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			cell.setText(faceText.name != null && faceText.name.equals("emoji_del") ? "\u232B" : faceText.text);
		}
		return cell;
	}
}
