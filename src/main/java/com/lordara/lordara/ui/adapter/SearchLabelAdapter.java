/*
 * Shows each LabelInfo's lbt text as one row. A row view is inflated only when none is offered for
 * reuse; its TextView is found once and kept in a ViewHolder set as the view's tag, so later calls
 * just replace the text.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.model.LabelInfo;

import java.util.List;

public class SearchLabelAdapter extends SimpleBaseAdapter<LabelInfo> {
	public int firstVisibleItem;
	public int visibleItemCount;

	public SearchLabelAdapter(Activity context, List<LabelInfo> list) {
		super(context, list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LabelInfo label = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_searchlabel, null);
			holder = new ViewHolder();
			// Setting the tag before the lookup works because the tag refers to the same holder
			// object that the next line fills.
			convertView.setTag(holder);
			holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.contentText.setText(label.lbt);
		return convertView;
	}
	final class ViewHolder {
		TextView contentText;
	}
}
