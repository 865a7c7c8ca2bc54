/*
 * Shows the intent's photo list in a pager, one PhotoView loaded by Glide per page, with a title
 * such as "2/5". Deleting removes the current entry, rebuilds the adapter and keeps the position
 * within range, and deleting the last photo finishes the screen. The back button, the system back
 * and that last delete all go through onBackPressed, which returns the remaining list with
 * RESULT_OK.
 */
package com.lordara.libs.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordara.libs.view.photoview.PhotoView;
import com.lordara.lordara.R;

import java.util.ArrayList;

/**
 * 大图浏览：extras "photos"（路径或网址列表）、"current_item"（起始下标）、
 * "show_delete"（是否可删除，默认是）。返回时 RESULT_OK，"SELECTED_PHOTOS" 为剩下的全部图片，
 * "RESET_PHOTOS" 为 true，表示调用方用它替换原列表。
 */
public class PhotoPagerActivity extends Activity {
	private ArrayList<String> photos;
	private ViewPager pager;
	private TextView titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.libs_photo_pager);
		photos = getIntent().getStringArrayListExtra("photos");
		if (photos == null)
			photos = new ArrayList<String>();
		titleText = (TextView) findViewById(R.id.libs_pager_title);
		View deleteButton = findViewById(R.id.libs_pager_delete);
		deleteButton.setVisibility(getIntent().getBooleanExtra("show_delete", true) ? View.VISIBLE : View.GONE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCurrent();
			}
		});
		findViewById(R.id.libs_pager_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		pager = (ViewPager) findViewById(R.id.libs_pager);
		pager.setAdapter(new PhotoAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refreshTitle();
			}
		});
		// The title is refreshed after this, because onPageSelected may not fire for the starting
		// page.
		pager.setCurrentItem(getIntent().getIntExtra("current_item", 0));
		refreshTitle();
	}

	private void refreshTitle() {
		// For example, item index 1 of 5 photos shows "2/5", and an empty list shows nothing.
		titleText.setText(photos.isEmpty() ? "" : (pager.getCurrentItem() + 1) + "/" + photos.size());
	}

	private void deleteCurrent() {
		if (photos.isEmpty())
			return;
		int index = pager.getCurrentItem();
		// Removing from the list first keeps it in step with the adapter, which reads photos
		// directly.
		photos.remove(index);
		if (photos.isEmpty()) {
			onBackPressed();
			return;
		}
		// A new adapter is set because PagerAdapter's default getItemPosition keeps existing
		// pages, so notifyDataSetChanged would leave the deleted page on screen.
		pager.setAdapter(new PhotoAdapter());
		// Deleting the last page moves to the new last one: index 4 of 5 photos becomes index 3 of
		// 4.
		pager.setCurrentItem(Math.min(index, photos.size() - 1));
		refreshTitle();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("SELECTED_PHOTOS", photos);
		intent.putExtra("RESET_PHOTOS", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	private class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object, so the match is by
			// identity.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView view = new PhotoView(PhotoPagerActivity.this);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			Glide.with(PhotoPagerActivity.this).load(photos.get(position)).into(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
