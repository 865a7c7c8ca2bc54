package com.lordara.lordara.ui.active;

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

import com.bumptech.glide.Glide;
import com.lordara.libs.photopicker.PhotoPagerActivity;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the photo set of a new activity, up to 9 local paths or urls. The current list comes in
 * as "photos"; saving returns the list under "SELECTED_PHOTOS", the key the picker uses too.
 */
public class AddActivePhotoActivity extends BaseBackImageActivity {
	private static final int MAX = 9;
	private GridView mGridView;
	private ArrayList<String> selectedPhotos = new ArrayList<String>();
	private int photoWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> photos = getIntent().getStringArrayListExtra("photos");
		if (photos != null) {
			selectedPhotos.addAll(photos);
		}
		setContentView(R.layout.activity_active_pics);
		initBackView();
		titleText.setText("活动图集");
		rightButton.setImageResource(R.drawable.top_save_ic);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra("SELECTED_PHOTOS", selectedPhotos);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		mGridView = (GridView) findViewById(R.id.grid_view);
		// Three cells of a fifth of the screen each, plus two gaps, as on the other photo screens.
		photoWidth = AppUtils.getScreenWidth() / 5;
		mGridView.getLayoutParams().width = photoWidth * 3 + AppUtils.getLardgeHeight() * 2;
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setAdapter(new GridAdapter());
	}

	@Override
	protected View getLoadingTargetView() {
		return findViewById(R.id.root_layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2 serves both the picker, which adds photos, and the pager, which returns the
		// whole list with RESET_PHOTOS after a delete.
		if (resultCode == RESULT_OK && requestCode == Constants.CODE_ALBUM && data != null) {
			List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
			if (data.getBooleanExtra("RESET_PHOTOS", false)) {
				selectedPhotos.clear();
			}
			if (photos != null) {
				selectedPhotos.addAll(photos);
			}
			mGridView.setAdapter(new GridAdapter());
		}
	}

	class GridAdapter extends BaseAdapter {

		/** A trailing add cell is shown while fewer than 9 photos are chosen. */
		public int getCount() {
			return selectedPhotos.size() < MAX ? selectedPhotos.size() + 1 : MAX;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				convertView = LayoutInflater.from(AddActivePhotoActivity.this).inflate(R.layout.item_image, parent, false);
				image = (ImageView) convertView.findViewById(R.id.image);
				image.setLayoutParams(new RelativeLayout.LayoutParams(photoWidth, photoWidth));
				convertView.setTag(image);
			} else {
				image = (ImageView) convertView.getTag();
			}
			if (position == selectedPhotos.size()) {
				image.setImageResource(R.drawable.photo_add_btn);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PhotoPickerIntent intent = new PhotoPickerIntent(AddActivePhotoActivity.this);
						intent.setPhotoCount(MAX);
						intent.setHadPhotoCount(selectedPhotos.size());
						startActivityForResult(intent, Constants.CODE_ALBUM);
					}
				});
			} else {
				// A path may be a local file or, for an edited draft, an uploaded url.
				Glide.with(AddActivePhotoActivity.this).load(selectedPhotos.get(position)).centerCrop()
						.thumbnail(0.1f)
						.placeholder(R.drawable.ic_photo_black_48dp)
						.error(R.drawable.ic_broken_image_black_48dp)
						.into(image);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(AddActivePhotoActivity.this, PhotoPagerActivity.class);
						intent.putExtra("current_item", position);
						intent.putExtra("photos", selectedPhotos);
						startActivityForResult(intent, Constants.CODE_ALBUM);
					}
				});
			}
			return convertView;
		}
	}
}
