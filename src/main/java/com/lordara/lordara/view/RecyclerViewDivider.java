package com.lordara.lordara.view;

import android.support.v7.widget.LinearLayoutManager;

/**
 * The default divider of a vertical list: a 1 px light grey line below every item but the last.
 */
public class RecyclerViewDivider extends RecycleViewDivider {

	public RecyclerViewDivider() {
		super(LinearLayoutManager.VERTICAL);
	}
}
