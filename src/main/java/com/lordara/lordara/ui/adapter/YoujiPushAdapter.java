/*
 * Backs the RecyclerView of a travel note being composed, where each entry is a text, image or
 * video section. The view type comes from the entry's runtime class. onCreateChildViewHolder
 * builds the matching holder, and onBindChildViewHolder casts both holder and entry back to that
 * type and fills them. Video sections reuse the image layout and differ only by the play icon
 * their holder shows.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.ImageTravel;
import com.lordara.lordara.bean.TextTravel;
import com.lordara.lordara.bean.Travel;
import com.lordara.lordara.bean.VideoTravel;
import com.lordara.lordara.cache.ImageCacheUtil;

import java.util.List;

public class YoujiPushAdapter extends
        SimpleRecyclerViewBaseAdapter<Travel, RecyclerView.ViewHolder> {
    public static final int YOUJI_TYPE_TEXT = 0;
    public static final int YOUJI_TYPE_IMAGE = 1;
    public static final int YOUJI_TYPE_VIDEO = 2;
    /**
     * Count of the three section types above.
     */
    public static final int YOUJI_TYPE_NUM = 3;

    public YoujiPushAdapter(Activity context, List<Travel> list) {
        super(context, list);
    }

    @Override
    public int getChildItemViewType(int position) {
        // Checked in order; any other Travel subclass keeps the text default.
        int type = YOUJI_TYPE_TEXT;
        Travel travel = list.get(position);
        if (travel instanceof TextTravel) {
            type = YOUJI_TYPE_TEXT;
        } else if (travel instanceof ImageTravel) {
            type = YOUJI_TYPE_IMAGE;
        } else if (travel instanceof VideoTravel) {
            type = YOUJI_TYPE_VIDEO;
        }
        return type;
    }

    @Override
    protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
        Travel travel = getChildItemViewData(position);
        int viewType = getChildItemViewType(position);
        // The casts hold because RecyclerView only binds a holder created for the same view type,
        // and that type was derived from this entry's class.
        switch (viewType) {
            case YOUJI_TYPE_TEXT:
                TextViewHolder textViewHolder = (TextViewHolder) holder;
                TextTravel textTravel = (TextTravel) travel;
                textViewHolder.contentTv.setText(textTravel.getText());
                break;
            case YOUJI_TYPE_IMAGE:
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                ImageTravel imageTravel = (ImageTravel) travel;
                // Binds the section's image path; the video case below binds its cover image
                // instead.
                ImageCacheUtil.bindImage(mActivity, imageViewHolder.imageView,imageTravel.getPath(), "");
                break;
            case YOUJI_TYPE_VIDEO:
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                VideoTravel videoTravel = (VideoTravel) travel;
                ImageCacheUtil.bindImage(mActivity, videoViewHolder.imageView,videoTravel.getImagePath(),"");
                break;
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case YOUJI_TYPE_TEXT:
                viewHolder = new TextViewHolder(LayoutInflater.from(mActivity).inflate(
                        R.layout.item_youjipush_text, null));
                break;
            case YOUJI_TYPE_IMAGE:
                viewHolder = new ImageViewHolder(LayoutInflater.from(mActivity).inflate(
                        R.layout.item_youjipush_image, null));
                break;
            case YOUJI_TYPE_VIDEO:
                // Video uses the image layout; its holder turns the play icon on.
                viewHolder = new VideoViewHolder(LayoutInflater.from(mActivity).inflate(
                        R.layout.item_youjipush_image, null));
                break;
        }
        return viewHolder;
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private ImageView playVideoView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.youji_push_add_image);
            playVideoView = (ImageView) itemView.findViewById(R.id.youji_push_add_video_play_ico);
            // Set once per holder: holders are recycled only within their own view type, so image
            // rows never get a video holder and the icon needs no reset.
            playVideoView.setVisibility(View.VISIBLE);
        }
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            // The play icon in the shared layout is left untouched here, so it keeps its layout
            // default.
            imageView = (ImageView) itemView.findViewById(R.id.youji_push_add_image);
        }
    }

    static class TextViewHolder extends RecyclerView.ViewHolder {
        public TextView contentTv;

        public TextViewHolder(View itemView) {
            super(itemView);
            contentTv = (TextView) itemView.findViewById(R.id.youji_push_add_text);
        }
    }
}
