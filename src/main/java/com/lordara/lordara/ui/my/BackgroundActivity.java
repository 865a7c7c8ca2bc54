/*
 * Shows a grid of background images and lets the user pick one as the top image, posting the
 * tapped position over EventBus as a UserTopImageChange and then closing. onCreate builds the
 * views, shows the loading state, then does the grid setup through runOnUiThread, which runs at
 * once when called on the main thread. The adapter receives loginUser.ub as its selected position
 * and draws the select mark only on the cell at that index. Cells are sized square from the screen
 * width.
 */
package com.lordara.lordara.ui.my;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class BackgroundActivity extends BaseBackTextActivity {

	private GridView gridView;
	private BackgroundAdapter adapter;

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.right_button:

				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background);
		// initView must run before showLoading, because getLoadingTargetView returns gridView,
		// which is only assigned in initView.
		initView();

		showLoading();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A transparent selector removes the default pressed highlight on grid cells.
				gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				rightButton.setOnClickListener(buttonOnClickListener);
				// loginUser.ub is used as an index into pics, so the cell at that index is drawn
				// with the select mark.
				adapter = new BackgroundAdapter(BackgroundActivity.this,
						loginUser.ub);
				gridView.setAdapter(adapter);
				hideLoading();

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// Subscribers receive the index into pics, not the drawable resource id,
						// so they must map it with the same ordering.
						EventBus.getDefault().post(
								new AppBusEvent.UserTopImageChange(position));
						finish();
					}
				});
			}
		});
	}

	protected void initView() {
		initBackView();
		titleText.setText("更换背景");
		rightButton.setVisibility(View.GONE);

		gridView = (GridView) findViewById(R.id.gridview);
	}

	@Override
	protected View getLoadingTargetView() {
		return gridView;
	}

	/* 适配器 */
	class BackgroundAdapter extends BaseAdapter {
		/**
		 * -1 marks no cell, since grid positions start at 0.
		 */
		private int selectedPosition = -1;
		private int clolumWidth;// 每个格子的宽

		/**
		 * getCount returns this array's length, so the grid shows one cell per entry, currently
		 * one.
		 */
		public Integer[] pics = { R.drawable.userinfo_head_img_bg,
		};

		public Map<String, String> map = new HashMap<String, String>();

		public Activity mActivity;

		public BackgroundAdapter(Activity act, int position) {
			this.mActivity = act;
			this.selectedPosition = position;
			// Integer math: for a 1080 px screen and getMediaHeight of 30, the width is (1080 -
			// 120) / 3 = 320 px per cell.
			clolumWidth = (AppUtils.getScreenWidth() - AppUtils
					.getMediaHeight() * 4) / 3;
		}

		@Override
		public int getCount() {
			return pics.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mActivity,
						R.layout.item_background, null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.image_view);
				holder.selectImage = (ImageView) convertView
						.findViewById(R.id.select_image);
				// Square layout params are set only on a newly inflated cell; recycled cells keep
				// the size set here.
				holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(clolumWidth, clolumWidth));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imageView.setImageResource(pics[position]);
			// Visibility is set in both branches because a recycled cell may still show the mark
			// from another position.
			if (selectedPosition == position) {
				holder.selectImage.setVisibility(View.VISIBLE);
			} else {
				holder.selectImage.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			private ImageView imageView;
			private ImageView selectImage;

		}

	}
}
