/*
 * Shows each location string as one text row. A row view is inflated only when none is offered for
 * reuse; its TextView is looked up once and held in a ViewHolder stored as the tag, so recycled
 * rows only get new text.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordara.lordara.R;

import java.util.List;

public class SearchLocationAdapter extends SimpleBaseAdapter<String> {
	public int firstVisibleItem;
	public int visibleItemCount;

	public SearchLocationAdapter(Activity context, List<String> list) {
		super(context, list);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String location = list.get(position);
		ViewHolder holder;
		// Reused views already carry their holder in the tag, so only new views need inflating and
		// lookup.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_searchlocation, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.locationText = (TextView) convertView.findViewById(R.id.location_text);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.locationText.setText(location);
		return convertView;
	}
	final class ViewHolder {
		TextView locationText;
	}
}
