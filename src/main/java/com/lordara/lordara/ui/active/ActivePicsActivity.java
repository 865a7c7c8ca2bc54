/*
 * Displays a gallery of image URLs passed in the "pics" extra as a three-column grid. Tapping a
 * cell opens PhotoPagerActivity at that index, with deletion turned off. The cell size is computed
 * once in initView and applied by GridAdapter only when a cell is first inflated.
 */
package com.lordara.lordara.ui.active;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordara.libs.photopicker.PhotoPagerActivity;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;

/**
 * 精彩图集
 */
public class ActivePicsActivity extends BaseBackImageActivity {

	private GridView mGridView;
	private GridAdapter mAdapter;
	private ArrayList<String> pics;
	/**
	 * This is the side of each square cell in pixels, shared by every grid item.
	 */
	int photoWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pics = getIntent().getStringArrayListExtra("pics");
		// When the extra is missing, an empty list gives a grid with zero cells instead of a null
		// list in getCount.
		if (pics == null) {
			pics = new ArrayList<String>();
		}

		setContentView(R.layout.activity_active_pics);

		initView();

		initListener();
	}

	private void initView() {
		initBackView();

		titleText.setText("精彩图集");
		rightButton.setVisibility(View.GONE);

		mGridView = (GridView) findViewById(R.id.grid_view);
		// Three columns share the screen width minus four density units of spacing. For example, a
		// 1080-pixel screen at density 3 gives (1080 - 12) / 3 = 356 pixels per cell.
		photoWidth = (int) ((AppUtils.getScreenWidth() - 4 * AppUtils
				.getDensity()) / 3);

		// A transparent selector stops the grid from drawing a highlight over the tapped image.
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mAdapter = new GridAdapter(this);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected View getLoadingTargetView() {
		return findViewById(R.id.root_layout);
	}

	private void initListener() {

		View.OnClickListener myClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				}
			}
		};
		rightButton.setOnClickListener(myClickListener);
	}

	@SuppressLint("HandlerLeak") public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater
						.inflate(R.layout.item_image, parent, false);
				holder.image = ((ImageView) convertView.findViewById(R.id.image));
				// The size is set only on newly inflated cells, because recycled cells keep their
				// layout params.
				RelativeLayout.LayoutParams al = new RelativeLayout.LayoutParams(
						photoWidth, photoWidth);
				holder.image.setLayoutParams(al);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The image is rebound on every call because a recycled cell may still hold the
			// picture of another position.
			ImageCacheUtil.bindImage(ActivePicsActivity.this, holder.image,
					pics.get(position), "media");
			// The click listener is replaced on every bind, so the captured position always
			// matches the cell's current row.
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ActivePicsActivity.this, PhotoPagerActivity.class);
					intent.putExtra("current_item", position);
					// The whole list is passed, so the pager can page through every picture
					// starting from the tapped one.
					intent.putExtra("photos", pics);
					intent.putExtra("show_delete", false);
					ActivePicsActivity.this.startActivityForResult(intent, 2);
				}
			});
			return convertView;
		}

		public String getString(String str) {
			if (str == null) {
				return "";
			} else {
				for (int i = str.length() - 1; i > 0; i--) {
					str.charAt(i);
				}
				return str;
			}

		}

		public class ViewHolder {
			public ImageView image;

		}

	}

}
