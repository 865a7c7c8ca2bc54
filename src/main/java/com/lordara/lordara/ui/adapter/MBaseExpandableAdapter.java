/*
 * Base expandable-list adapter whose groups are the titles in strList and whose children are the
 * parallel lists in childList, so childList needs a list for each group index. Group rows and the
 * pinned header are both plain TextViews with the same background and padding, and
 * updatePinnedHeader writes the first visible group's title into that header. Subclasses supply
 * getChildView.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.PinnedHeaderExpandableListView;

import java.util.List;

public abstract class MBaseExpandableAdapter<T> extends BaseExpandableListAdapter
		implements PinnedHeaderExpandableListView.OnHeaderUpdateListener {
	protected Activity mContext;
	protected LayoutInflater inflater;
	public List<List<T>> childList;
	public List<String> strList;

	/**
	 * Keeps the given lists themselves rather than copies, so changes made to them by the caller
	 * show up once the list view refreshes.
	 */
	public MBaseExpandableAdapter(Activity c, List<String> grouList,
			List<List<T>> list) {
		mContext = c;
		strList = grouList;
		childList = list;
		inflater = LayoutInflater.from(c);
	}

	@Override
	public int getGroupCount() {
		return strList.size();
	}

	@Override
	public int getChildrenCount(int groupposition) {

		// Indexes childList by group position, so a group title without a matching child list
		// throws IndexOutOfBoundsException.
		return childList.get(groupposition).size();
	}

	@Override
	public Object getGroup(int groupposition) {
		return strList.get(groupposition);
	}

	@Override
	public Object getChild(int groupposition, int childposition) {
		return childList.get(groupposition).get(childposition);
	}

	@Override
	public long getGroupId(int groupposition) {

		return groupposition;
	}

	@Override
	public long getChildId(int groupposition, int childposition) {

		return childposition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		GroupHolder holder = null;

		// A TextView is built only when no recycled view is passed; its holder is stored as the
		// tag and read back when the view is reused.
		if (convertView == null) {
			holder = new GroupHolder();
			holder.textView = new TextView(mContext);
			holder.textView.setBackgroundResource(R.color.bg_color);
			holder.textView.setPadding(AppUtils.getMediaHeight(), AppUtils.getSmallHeight(), 0, AppUtils.getSmallHeight());
			convertView = holder.textView;
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		holder.textView.setText(strList.get(groupPosition));
		return convertView;
	}

	class GroupHolder {
		TextView textView;
	}


	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;

	}

	@Override
	public View getPinnedHeader() {
		TextView textView = new TextView(mContext);
		textView.setBackgroundResource(R.color.bg_color);
		textView.setPadding(AppUtils.getMediaHeight(), AppUtils.getSmallHeight(), 0, AppUtils.getSmallHeight());
		textView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		return textView;
	}

	@Override
	public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
		// Returns without change when there are no groups or the position is negative, such as -1,
		// so the get below stays in range.
		if (strList.size() == 0 || firstVisibleGroupPos < 0) {
			return;
		}
		TextView textView = (TextView) headerView;
		textView.setText(strList.get(firstVisibleGroupPos));
	}
}
