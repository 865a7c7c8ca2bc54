/*
 * Shows album pictures as square thumbnails a quarter of the screen wide and keeps a multi-select
 * set of them. getView binds each thumbnail and opens ImageActivity with the picture URL on tap.
 * It shows a checkbox only while showSelect(true) is in effect, and toggling that box adds the
 * picture to selectPic or removes it. removeSel then drops every selected picture from the list,
 * clears the set and refreshes.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.AlbumPicture;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumPicslistAdapter extends SimpleBaseAdapter<AlbumPicture> {
	
	/**
	 * Public and mutable; membership is decided by AlbumPicture equality through contains and
	 * remove.
	 */
	public List<AlbumPicture> selectPic = new ArrayList<AlbumPicture>();
	private boolean isShowCheked;
	private int picWidth,picHeight;
	
	public AlbumPicslistAdapter(Activity context,List<AlbumPicture> list) {
		super(context, list);
		// A quarter of the screen: a 1080-pixel-wide screen gives 270 by 270 thumbnails.
		picWidth=AppUtils.getScreenWidth()/4;
		picHeight=picWidth;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final AlbumPicture ap = list.get(position);
		final String imageUrl = ap.pic_url;
		
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_album_pics, null);
			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv_photo);
			viewHolder.select = (CheckBox) convertView.findViewById(R.id.v_selected);
			
			RelativeLayout.LayoutParams al = new RelativeLayout.LayoutParams(picWidth, picHeight);
			viewHolder.image.setLayoutParams(al);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ImageCacheUtil.bindImage(mActivity, viewHolder.image, imageUrl,"media");
		
		viewHolder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ImageActivity.class);
				intent.putExtra("url", imageUrl);
				mActivity.startActivity(intent);
			}
		});
		// 复用的视图不能通过旧监听器改动其他图片的选中状态
		viewHolder.select.setOnCheckedChangeListener(null);
		// The flag is read only here, so a change made through showSelect appears on the next
		// getView pass, for example after notifyDataSetChanged.
		if (isShowCheked) {
			viewHolder.select.setVisibility(View.VISIBLE);
			if (selectPic.contains(ap)) {
				viewHolder.select.setChecked(true);
			} else {
				viewHolder.select.setChecked(false);
			}

		} else {
			// A hidden box keeps whatever checked state its recycled view had; that state is reset
			// the next time selection mode is shown.
			viewHolder.select.setVisibility(View.GONE);
		} 
		// Attached only after the checked state is restored, so restoring a row never adds to or
		// removes from selectPic.
		viewHolder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					selectPic.add(ap); 
				} else {
					selectPic.remove(ap); 
				}
			}
		});
		return convertView;
	}

	public void clearSel() {
		selectPic.clear();
	}

	public void removeSel(){
		AppUtils.log(selectPic.size()+"");
		// Iterates selectPic while removing from list, which is a different collection, then
		// clears the selection and notifies so the removed pictures disappear.
		for (AlbumPicture ap : selectPic) {
			list.remove(ap);
		}
		clearSel();
		notifyDataSetChanged();
	}
	/**
	 * 是否显示选择按钮
	 */
	public void showSelect(boolean isShow) {
		// Does not refresh the view; the checkboxes update only on the next getView call.
		isShowCheked = isShow;
	}

	/**
	 * 是否在操作状态
	 */
	public boolean isShow(boolean isShow) {
		return isShowCheked;
	}
	
	public int getLastId() {

		// Returns pi of the last picture; on an empty list get(-1) throws
		// IndexOutOfBoundsException.
		AlbumPicture albumPicture = list.get(getCount() - 1);
		return  albumPicture.pi;
	}

	public class ViewHolder {
		public ImageView image;
		public CheckBox  select;
	}

}
