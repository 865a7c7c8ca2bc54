/*
 * Shows local videos for picking one. Each item loads its thumbnail with Glide from the video
 * path, shows its duration through TimeUtil, and greys out videos whose duration is under 5000.
 * The single selection lives in selPosition; a click toggles it, and notifyDataSetChanged redraws
 * every row so the previous check mark disappears.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordara.lordara.R;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.utils.TimeUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class VideoChooseAdapter extends SimpleBaseAdapter<VideoInfo> {
    public static final int ITEM_TYPE_CAMERA = 0;
    public static final int ITEM_TYPE_PHOTO = 1;
    ExecutorService executorService;
    /**
     * Index of the selected video, or -1 when nothing is selected.
     */
    public int selPosition = -1;
    private View.OnClickListener onCameraClickListener = null;

    class BitmapGetWork {
        Bitmap bitmap = null;

        public void bindVideoBitmap(VideoInfo videoInfo, ImageView imageView) {

        }
    }

    public VideoChooseAdapter(Activity context, List<VideoInfo> list) {
        super(context, list);

    }

    /**
     * Looks up the photo, background and selection views of one item view.
     */
    public static class PhotoViewHolder {
        private ImageView ivPhoto;
        private ImageView ivPhotoBg;
        private View vSelected;

        public PhotoViewHolder(View itemView) {
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_photo);
            ivPhotoBg = (ImageView) itemView.findViewById(R.id.iv_photo_bg);
            vSelected = itemView.findViewById(R.id.v_selected);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        final ViewHolder holder;
        // Views are inflated once and reused through the tag; each branch below sets both states
        // of every view it touches, so recycled items carry nothing over.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.item_videochoose, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.select_image);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.enableView = convertView.findViewById(R.id.enable_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final VideoInfo videoInfo = list.get(position);
        String videoPath = videoInfo.getPath();
        Glide.with(mActivity).load(videoPath).into(holder.imageView);
        holder.timeText.setText(TimeUtil.getVideoShowTime(videoInfo.getDuration()));
        // A disabled view does not run its click listener, so short videos cannot be selected, and
        // the enable_layout overlay marks them.
        if (videoInfo.getDuration() < 5000) {
            convertView.setEnabled(false);
            holder.enableView.setVisibility(View.VISIBLE);
        } else {
            convertView.setEnabled(true);
            holder.enableView.setVisibility(View.GONE);
        }
        if (selPosition == position) {
            holder.selectImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectImage.setVisibility(View.GONE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the selected item clears the selection and clicking another moves it:
                // with selPosition 2, clicking 2 gives -1 and clicking 5 gives 5, after which the
                // full refresh hides the mark on row 2.
                if (selPosition == position) {
                    selPosition = -1;
                } else {
                    selPosition = position;
                }
                VideoChooseAdapter.this.notifyDataSetChanged();
            }
        });
        return convertView;
    }

    public void setOnCameraClickListener(View.OnClickListener onCameraClickListener) {
        this.onCameraClickListener = onCameraClickListener;
    }

    public static class ViewHolder {
        ImageView imageView;
        ImageView selectImage;
        TextView timeText;
        View enableView;
    }

}
