package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for list adapters over one list of items. The list is kept by reference (callers may
 * replace or change it and then notify). Built without a list, or with a null one, it starts
 * empty (callers add to it straight away).
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {
	protected Activity mActivity;
	protected LayoutInflater inflater;
	public List<T> list;

	public SimpleBaseAdapter(Activity context) {
		this.mActivity = context;
		inflater = LayoutInflater.from(context);
		list = new ArrayList<T>();
	}

	public SimpleBaseAdapter(Activity context, List<T> list) {
		this(context);
		this.list = list == null ? new ArrayList<T>() : list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
