/*
 * Lays out a feed's pictures as equal square thumbnails, with the cell size worked out once in the
 * constructor from the screen width so that three cells and two gaps fill a row. Each thumbnail
 * loads its picture by URL, and tapping one opens the full-screen picture pager at that index with
 * the whole picture list and a zoom transition.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.PicSizeInfo;
import com.lordara.lordara.ui.feed.FeedImagePagerActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;

public class FeedGridAdapter extends BaseAdapter {
    private PicSizeInfo picInfo = new PicSizeInfo();
    private Activity mContext;
    private ArrayList<PicLabel> list;
    private int maxWidth;
    /**
     * Full-width layout: the row spans the whole screen.
     */
    public FeedGridAdapter(Activity context, Feed feed) {
        this(context,feed,true);
    }
    /**
     * feed.psa must be non-null, since getCount reads its size directly. With full false the row
     * loses two medium margins first.
     */
    public FeedGridAdapter(Activity context, Feed feed, boolean full) {
        maxWidth = AppUtils.getScreenWidth();
        mContext = context;
        list = feed.psa;
        if(!full){
            maxWidth = AppUtils.getScreenWidth()-AppUtils.getMediaHeight()*2;
        }
        // Three columns share the width left after two small gaps; for example a 1080px screen
        // with 10px gaps gives (1080-20)/3 = 353px per cell, and with full false and 20px margins
        // it gives (1040-20)/3 = 340px.
        picInfo.width = (maxWidth-AppUtils.getSmallHeight()*2)/3;
    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are read straight from the list in getView, so no item or id is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PicLabel picLabel = list.get(position);
        ViewHolder holder;
        if(convertView==null){
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_gridimage, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            // The cell size is the same for every picture in this adapter, so it is applied only
            // when a view is inflated and recycled views keep it.
            holder.imageView.setLayoutParams(new FrameLayout.LayoutParams(picInfo.width,picInfo.width));
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        ImageCacheUtil.bindImage(mContext, holder.imageView,picLabel.pu,"media");


        /**
         * 监听图片点击事件
         */
        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedGridAdapter.this.mContext, FeedImagePagerActivity.class);
                intent.putExtra("position", position);
                // The pager receives the full list as parcelables plus the tapped index, so it can
                // page through every picture starting from this one.
                intent.putParcelableArrayListExtra("picLabels",list);
                FeedGridAdapter.this.mContext.startActivity(intent);
                FeedGridAdapter.this.mContext.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
            }
        });

        return convertView;
    }
    public class ViewHolder{
        public ImageView imageView;
    }
}
