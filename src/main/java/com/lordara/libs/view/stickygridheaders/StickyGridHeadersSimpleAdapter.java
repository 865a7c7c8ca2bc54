/*
 * Declares what a grid with section headers asks its adapter for: a header id for each position
 * and a view for that header.
 */
package com.lordara.libs.view.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * 带分组头的网格适配器：相同 headerId 的连续条目属于同一组
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
