package com.lordara.lordara.view.flowlayout;

import android.view.View;

import java.util.List;

/**
 * Supplies the tag views of a TagFlowLayout from a data list, kept by reference; after changing
 * the list, call notifyDataChanged to rebuild the tags.
 */
public abstract class TagAdapter<T> {
	private List<T> mTagDatas;
	private OnDataChangedListener mOnDataChangedListener;

	public TagAdapter(List<T> datas) {
		mTagDatas = datas;
	}

	interface OnDataChangedListener {
		void onChanged();
	}

	void setOnDataChangedListener(OnDataChangedListener listener) {
		mOnDataChangedListener = listener;
	}

	public int getCount() {
		return mTagDatas == null ? 0 : mTagDatas.size();
	}

	public T getItem(int position) {
		return mTagDatas.get(position);
	}

	public void notifyDataChanged() {
		if (mOnDataChangedListener != null) {
			mOnDataChangedListener.onChanged();
		}
	}

	public abstract View getView(FlowLayout parent, int position, T t);
}
