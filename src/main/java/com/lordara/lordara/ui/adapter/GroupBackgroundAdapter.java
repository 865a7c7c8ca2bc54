/*
 * Feeds a grid of background choices from a fixed eight-entry array, where the first two entries
 * are drawable resource IDs and the other six are remote image URLs. Each cell inflates
 * item_background once, sizes its image view to a square computed in the constructor, and keeps a
 * ViewHolder in the view tag so that recycled cells skip the lookups. getView picks the loader by
 * entry type: resources are set directly, and strings go through ImageCacheUtil.bindImage with the
 * "media" argument.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class GroupBackgroundAdapter extends BaseAdapter {

    public Activity mActivity;

    private int clolumWidth;

    /**
     * Every entry must be an Integer resource ID or a string, because getView branches on
     * instanceof Integer and treats anything else as a URL through toString().
     */
    public Object[] pics = new Object[]{
            R.drawable.group_add_camera_btn,
            R.drawable.group_add_picture_btn,
            "http://cdn.example/static/group/background/1.png",
            "http://cdn.example/static/group/background/2.png",
            "http://cdn.example/static/group/background/3.png",
            "http://cdn.example/static/group/background/4.png",
            "http://cdn.example/static/group/background/5.png",
            "http://cdn.example/static/group/background/6.png"
    };


    public Map<String, String> map = new HashMap<>();


    public GroupBackgroundAdapter(Activity context) {
        mActivity = context;
        // The square side in pixels is screen width minus four times getMediaHeight, divided by
        // three with truncation; a 1080 px screen and a 30 px media height give (1080 - 120) / 3 =
        // 320.
        clolumWidth = (AppUtils.getScreenWidth() - AppUtils.getMediaHeight() * 4) / 3;
    }

    @Override
    public int getCount() {
        return pics.length;
    }

    @Override
    public Object getItem(int position) {
        return pics[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.item_background,
                    null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
            viewHolder.selectImage = (ImageView) convertView.findViewById(R.id.select_image);
            // The size stays fixed for the adapter's lifetime, so it is applied only when a cell
            // is first inflated and carries over when the cell is reused.
            viewHolder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(clolumWidth, clolumWidth));
            viewHolder.selectImage.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Object pic = pics[position];
        if (pic instanceof Integer) {
            viewHolder.imageView.setImageResource(Integer.parseInt(pic.toString()));
        } else {
            ImageCacheUtil.bindImage(mActivity, viewHolder.imageView, pic.toString(), "media");
        }
        return convertView;
    }

    class ViewHolder {
        private ImageView selectImage;
        private ImageView imageView;
    }


}
