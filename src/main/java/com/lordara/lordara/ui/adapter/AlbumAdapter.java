/*
 * Renders a list of Album items as square cover tiles, each showing the album's name, creation
 * time, count and a fixed icon. The constructor reads the logged-in user and sizes the tiles once
 * from the screen width. getView reuses rows through the ViewHoder kept in each view's tag, binds
 * the album's data, and wires a tap that opens MyAlbumPicsActivity with the album and its
 * position. getLastId returns the id of the album at the end of the list.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.view.MaterialRippleLayout;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.model.Album;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.my.MyAlbumPicsActivity;
import com.lordara.lordara.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlbumAdapter extends SimpleBaseAdapter<Album> {

	private User loginUser;
	/**
	 * Formats create_time to minute precision in the device's default locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
            Locale.getDefault());
	private int imageWidth;
	private int imageHeight;
	private LayoutInflater inflater;
	
	public AlbumAdapter(Activity context, List<Album> list) {
		super(context, list);
		inflater=LayoutInflater.from(context);
		loginUser = SharePrefUtil.getInstance().getLoginUser();
		// 图片宽度为屏幕一半
		imageWidth = AppUtils.getScreenWidth() / 2;
		// Tiles are square: on a 1080-pixel-wide screen each cover is 540 by 540.
		imageHeight = imageWidth;
		
	}

	public User getLoginUser() {
		return loginUser;
	}

	public Activity getContext() {
		return mActivity;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoder holder = null;
		final Album album = list.get(position);
		// A recycled view that has no holder tag is treated like a missing one and inflated fresh.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHoder) convertView.getTag();
		} else {
			// item 容器
			convertView = inflater.inflate(R.layout.item_album, null);
			holder = new ViewHoder();
			convertView.setTag(holder);
			holder.itemLayout = convertView.findViewById(R.id.fl_album);
			holder.tvAlbumName = (TextView) convertView.findViewById(R.id.tv_album_name);
			holder.tvAlbumTime = (TextView) convertView.findViewById(R.id.tv_album_time);
			holder.getTvAlbumNum = (TextView) convertView.findViewById(R.id.tv_album_num);
			holder.getIvAlbumHavepic = (ImageView) convertView.findViewById(R.id.iv_album_havepic);
			
			holder.ivAlbumcoverpic = (ImageView) convertView.findViewById(R.id.iv_album_firstpic);
			// Both dimensions use imageHeight, which equals imageWidth, so the cover stays square.
			FrameLayout.LayoutParams al = new FrameLayout.LayoutParams(imageHeight, imageHeight);
			holder.ivAlbumcoverpic.setLayoutParams(al);
			
			// The ripple wrapper is applied only on Lollipop and newer, and only when the row is
			// first inflated, so recycled rows keep it without wrapping it again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				MaterialRippleLayout.on(holder.itemLayout)
						.rippleColor(mActivity.getResources().getColor(R.color.ripple_color))
						.rippleAlpha(0.2f).rippleHover(true).create();
			}
		}
		// Rebound on every call because the listener captures this row's album and position; a
		// recycled view would otherwise open the album it showed before.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 相册详情
				Intent intent=new Intent(mActivity, MyAlbumPicsActivity.class);
				intent.putExtra("album", album);
				intent.putExtra("position", position);
				mActivity.startActivity(intent);
				AppUtils.log(album.name);
			}
		});
		ImageCacheUtil.bindImage(mActivity, holder.ivAlbumcoverpic, album.cover_url,"media");
		// create_time is read as epoch milliseconds by the Date constructor.
		holder.tvAlbumTime.setText(sdf.format(new Date(album.create_time)));
		holder.tvAlbumName.setText(album.name);
		// Concatenating with an empty string selects setText(CharSequence); an int passed alone
		// would be taken as a string resource id.
		holder.getTvAlbumNum.setText(album.album_num+"");
		holder.getIvAlbumHavepic.setImageResource(R.drawable.havepic);
		return convertView;
	}
	public int getLastId() {

		// Reads the last element; on an empty list get(-1) throws IndexOutOfBoundsException.
		Album album = list.get(getCount() - 1);
		return album.id;
	}

	private class ViewHoder {
		View itemLayout;
		TextView tvAlbumName,tvAlbumTime,getTvAlbumNum;
		ImageView ivAlbumcoverpic,getIvAlbumHavepic;
	}
}
