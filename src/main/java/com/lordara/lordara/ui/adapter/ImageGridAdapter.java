/*
 * Fills a grid with square thumbnails for a list of image URLs, each bound through ImageCacheUtil
 * with the "media" argument. Tapping a thumbnail opens ImagePagerActivity on the whole list at
 * that index, using a zoom transition.
 */
package com.lordara.lordara.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.photo.ImagePagerActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片GridView适配器
 */
@SuppressLint("HandlerLeak")
public class ImageGridAdapter extends SimpleBaseAdapter<String> {
    // 单个图片宽/高
    private int picWidth;
    private int picHeight;

    public ImageGridAdapter(Activity mActivity, List<String> list) {
        super(mActivity, list);

        // Three columns share the screen width minus two small and two medium gaps. For example, a
        // 1080px screen with gaps of 10 and 20 gives (1080 - 20 - 40) / 3 = 340px per side, and
        // integer division drops any remainder.
        picWidth = (AppUtils.getScreenWidth() - AppUtils.getSmallHeight() * 2 - AppUtils.getMediaHeight() * 2) / 3;
        picHeight = picWidth;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored: every call builds a fresh ImageView, so no state carries over
        // between rows.
        final ViewHolder holder = new ViewHolder();
        holder.image = new ImageView(mActivity);
        holder.image.setBackgroundResource(R.color.greylittle);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        View image = holder.image;
        image.setTag(holder);

        // AbsListView.LayoutParams matches a view placed directly inside a grid or list adapter
        // view.
        AbsListView.LayoutParams al = new AbsListView.LayoutParams(picWidth, picHeight);
        holder.image.setLayoutParams(al);

        final String imageUrl = list.get(position);
        // 绑定图片
        ImageCacheUtil.bindImage(mActivity, holder.image, imageUrl, "media");
        // 预览图片
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent showPic = new Intent(mActivity, ImagePagerActivity.class);
                // The cast needs the adapter's list to be an ArrayList at run time, or the click
                // throws ClassCastException.
                showPic.putStringArrayListExtra("imageList", (ArrayList<String>) list);
                showPic.putExtra("position", position);
                mActivity.startActivity(showPic);
                mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
            }
        });

        return image;
    }

    public class ViewHolder {
        public ImageView image;
    }
}
