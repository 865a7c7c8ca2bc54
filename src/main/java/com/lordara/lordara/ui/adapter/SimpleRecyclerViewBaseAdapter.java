/*
 * Generic RecyclerView adapter that places header views before a list of data items and footer
 * views after it, so subclasses only create and bind item holders by list index. getItemViewType
 * marks headers -1 and footers -2, onCreateViewHolder wraps those views in a plain holder, and
 * onBindViewHolder subtracts the header count before calling onBindChildViewHolder and attaching
 * any registered click and long-click listeners. In grid layouts footers span the full row; in
 * staggered layouts headers and footers do. Every list or header change calls
 * notifyDataSetChanged.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleRecyclerViewBaseAdapter<T, K extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private OnItemClickLitener mOnItemClickLitener;
	private OnItemLongClickLitener mOnItemLongClickLitener;
	protected Activity mActivity;

	protected LayoutInflater inflater;

	private ArrayList<View> mHeaderViews = new ArrayList<>();
	private ArrayList<View> mFootViews = new ArrayList<>();
	/**
	 * Holds the adapter's own copy of the data; setData and addData change it in place.
	 */
	public List<T> list;

	/**
	 * Default child view type; a subclass returning -1 or -2 from getChildItemViewType would be
	 * treated as a header or footer.
	 */
	public final static int NOR_TYPE = 0;

	public SimpleRecyclerViewBaseAdapter(Activity context, List<T> list) {
		this.mActivity = context;
		inflater = LayoutInflater.from(mActivity);
		// Copying means later changes to the caller's list do not affect the adapter, and a null
		// list becomes empty.
		this.list = list == null ? new ArrayList<T>() : new ArrayList<T>(list);

	}

	/**
	 * Adding or removing a header shifts every item's adapter position, hence the full refresh.
	 */
	public void addHeader(View view) {
		mHeaderViews.add(view);
		notifyDataSetChanged();
	}


	public void removeHeader(View view) {
		mHeaderViews.remove(view);
		notifyDataSetChanged();
	}

	public void addFooterView(View view) {
		mFootViews.add(view);
		notifyDataSetChanged();
	}


	public void removeFooterView(View view) {
		mFootViews.remove(view);
		notifyDataSetChanged();
	}


	public int getHeadersCount() {
		return mHeaderViews.size();
	}

	public int getFootersCount() {
		return mFootViews.size();
	}


	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}


	public void setOnItemLongClickLitener(OnItemLongClickLitener mOnItemLongClickLitener) {
		this.mOnItemLongClickLitener = mOnItemLongClickLitener;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
		if (manager instanceof GridLayoutManager) {
			final GridLayoutManager gridManager = ((GridLayoutManager) manager);
			// Only footers (-2) take the whole row; e.g. with span count 2 a footer spans 2 while
			// headers and items span 1.
			gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return getItemViewType(position) == -2 ? gridManager.getSpanCount() : 1;
				}
			});
		}

	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
		if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
			StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
			int type = getItemViewType(holder.getLayoutPosition());
			// Both branches set the flag because a holder may be reused for a different type.
			if (type == -1 || type == -2) {
				p.setFullSpan(true);
			} else {
				p.setFullSpan(false);
			}
		}
	}


	protected void bindOnItemClickLitener(final RecyclerView.ViewHolder holder, final int position) {
		// The listener is set only when one is registered and is attached after the subclass bind,
		// so it replaces any click listener the subclass put on itemView. The position passed on
		// is the list index, not the adapter position.
		if ((holder != null) & (mOnItemClickLitener != null)) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnItemClickLitener.onItemClick(holder.itemView, position);
				}
			});
		}
	}

	protected void bindOnItemLongClickLitener(final RecyclerView.ViewHolder holder, final int position) {
		if ((holder != null) & (mOnItemLongClickLitener != null)) {
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					mOnItemLongClickLitener.onItemLongClick(holder.itemView, position);
					// Returning true consumes the long press, so a normal click does not also
					// fire.
					return true;
				}
			});
		}
	}

	/**
	 * A null argument leaves the list empty.
	 */
	public void setData(List<T> data) {
		list.clear();
		if (data != null) {
			list.addAll(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * A null argument is ignored and triggers no refresh.
	 */
	public void addData(List<T> data) {
		if (data != null) {
			list.addAll(data);
			notifyDataSetChanged();
		}
	}

	public void addData(T data) {
		if (data != null) {
			list.add(data);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemViewType(int position) {
		int numHeaders = getHeadersCount();
		if (position < numHeaders) {
			return -1;
		}

		final int adjPosition = position - numHeaders;
		int adapterCount = getChildItemCount();
		if (adjPosition < adapterCount) {
			return getChildItemViewType(adjPosition);
		}

		return -2;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		if (viewType == -1) {//headerView
			// The header holder always wraps the first header view; the footer branch likewise
			// uses the first footer view.
			return new HeaderViewHolder(mHeaderViews.get(0));
		}

		if (viewType == -2) {//footerView
			return new HeaderViewHolder(mFootViews.get(0));
		}

		return onCreateChildViewHolder(parent, viewType);

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int numHeaders = getHeadersCount();

		if (position < numHeaders) {
			return;
		}

		final int adjPosition = position - numHeaders;
		int adapterCount = getChildItemCount();
		if (adjPosition < adapterCount) {

			// Unchecked cast: onCreateChildViewHolder must return a K for item types.
			onBindChildViewHolder((K) holder, adjPosition);
			
			bindOnItemClickLitener(holder, adjPosition);
			bindOnItemLongClickLitener(holder, adjPosition);

		}
	}

	@Override
	public int getItemCount() {

		// Example: 2 headers, 5 items and 1 footer give 8 positions.
		return getHeadersCount() + getFootersCount() + getChildItemCount();
	}

	public int getChildItemCount() {
		return list.size();
	}

	@Override
	public long getItemId(int position) {
		int numHeaders = getHeadersCount();
		final int adjPosition = position - numHeaders;
		int adapterCount = getChildItemCount();
		// Header positions give a negative index here, so with 2 headers position 0 returns
		// getChildItemId(-2), i.e. -2 by default; footers return -1.
		if (adjPosition < adapterCount) {
			return getChildItemId(adjPosition);
		}

		return -1;
	}

	public long getChildItemId(int position) {

		return position;
	}

	public int getChildItemViewType(int position) {
		return NOR_TYPE;
	}

	protected abstract void onBindChildViewHolder(K holder, int position);

	protected abstract RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType);

	/**
	 * Takes a list index, so callers holding an adapter position must subtract getHeadersCount
	 * first.
	 */
	public T getChildItemViewData(int position) {
		return list.get(position);
	}

	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * item点击回调监听器
	 */
	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	/**
	 * item长按回调监听器
	 */
	public interface OnItemLongClickLitener {
		void onItemLongClick(View view, int position);
	}

}
