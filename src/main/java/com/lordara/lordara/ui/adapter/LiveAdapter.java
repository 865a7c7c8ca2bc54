/*
 * Shows a timeline of live entries in a RecyclerView, binding each LiveInfo to one of two row
 * holders chosen by the entry's type. Types 1, 2, 4 and 5 use a plain row with time and title, and
 * type 3 uses a row with up to three thumbnails. getChildItemViewType maps the entry type to a
 * view type, and onCreateChildViewHolder inflates the matching layout. onBindChildViewHolder fills
 * the row, then lengthens or shortens the vertical timeline line depending on whether the row is
 * the last child. Both holders share BaseTravelViewHolder, whose initTitleView must run before
 * initTitleData, and tapping images opens ImagePagerActivity with every image path of the entry.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.libs.util.TimeTransHelper;
import com.lordara.lordara.R;
import com.lordara.lordara.bean.LiveContentInfo;
import com.lordara.lordara.bean.LiveImageInfo;
import com.lordara.lordara.bean.LiveInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.photo.ImagePagerActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ScaleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 直播
 *
 */
public class LiveAdapter extends SimpleRecyclerViewBaseAdapter<LiveInfo, RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getChildItemViewType; the last two do not share their number
     * with the entry type, so entry type 4 yields VIEW_AUDIO (0x05) and entry type 5 yields
     * VIEW_VIDEO (0x04).
     */
    public final static int VIEW_TEXT=0x01;
    public final static int VIEW_IMAGE=0x02;
    public final static int VIEW_IMAGES=0x03;
    public final static int VIEW_VIDEO=0x04;
    public final static int VIEW_AUDIO=0x05;


    public LiveAdapter(Activity mActivity, List data) {
        super(mActivity, data);
    }

    /**
     * 获取最后一条数据的id
     */
    public String getLastId(){
        // Returns an empty string when the list is null or has no items, otherwise the id of the
        // last entry; with three entries it reads list.get(2).
        return list==null||list.isEmpty()?"":list.get(list.size()-1).getId();
    }

    @Override
    protected void onBindChildViewHolder(RecyclerView.ViewHolder holder, int position) {
        LiveInfo liveInfo= list.get(position);
        // Entry types 1, 2, 4 and 5 arrive here as TextItemViewHolder because
        // onCreateChildViewHolder builds that holder for their view types, so the casts match;
        // type 3 always gets ImagesItemViewHolder.
        switch (liveInfo.getType()){
            case 1://文字
            case 2://图片
            case 4://语音
            case 5://视频
                TextItemViewHolder textItemViewHolder= (TextItemViewHolder)holder;
                textItemViewHolder.initData(mActivity,liveInfo);
                break;
            case 3://组图
                ImagesItemViewHolder imagesItemViewHolder= (ImagesItemViewHolder)holder;
                imagesItemViewHolder.initData(mActivity,liveInfo);
                break;
        }
        // Runs after the type-specific binding for every row; lineView was looked up in
        // initTitleView, which both holder constructors call.
        RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) ((BaseTravelViewHolder) holder).lineView.getLayoutParams();
        // The last row gets a short fixed line of 7.5 dp so the timeline ends there; other rows
        // add the bottom alignment again because a recycled holder may have lost the rule while it
        // showed the last row.
        if(position==getChildItemCount()-1){
            lp.removeRule(RelativeLayout.ALIGN_BOTTOM);
            lp.height= AppUtils.dpToPx(7.5f);
        }else {
            lp.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.item_travel_live_bottom_view);
        }
    }

    @Override
    public int getChildItemViewType(int position) {
        // Starts at VIEW_TEXT so an entry type outside 1 to 5 still gets the text row rather than
        // reaching onCreateChildViewHolder with an unknown code.
        int type=VIEW_TEXT;
        LiveInfo outdoorsActiveLiveInfo= getChildItemViewData(position);
        switch (outdoorsActiveLiveInfo.getType()){
            case 1:
                type=VIEW_TEXT;
                break;
            case 2:
                type=VIEW_IMAGE;
                break;
            case 3:
                type=VIEW_IMAGES;
                break;
            case 4:
                type=VIEW_AUDIO;
                break;
            case 5:
                type=VIEW_VIDEO;
                break;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder=null;
        // Only the five view type constants reach here, since getChildItemViewType returns nothing
        // else; any other value would leave the holder null.
        switch (viewType){
            case VIEW_TEXT:
            case VIEW_IMAGE:
            case VIEW_AUDIO:
            case VIEW_VIDEO:
                viewHolder= new TextItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_travel_live_text_layout,null));
                break;
            case VIEW_IMAGES:
                viewHolder=new ImagesItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_travel_live_images_layout,null));
                break;
        }
        return viewHolder;
    }

/********************************************************viewholder******************************************************/
    // 直播基类
    public static class BaseTravelViewHolder extends RecyclerView.ViewHolder{
        // title 根布局
        protected TextView timeText;
        protected TextView titleText;
        protected ImageView statusImageView;

        /**
         * Public because onBindChildViewHolder edits its layout params after binding; stays null
         * until initTitleView runs.
         */
        public View lineView;


        /**
         * Views are not looked up here, so each subclass constructor calls initTitleView before
         * any binding.
         */
        public BaseTravelViewHolder(View itemView) {
            super(itemView);
        }

        // 初始化视图
        public void initTitleView(){
            // Caches the four title views once per holder; initTitleData and onBindChildViewHolder
            // read these fields, so this must run before either.
            timeText= (TextView) itemView.findViewById(R.id.item_course_progress_time_tv);
            titleText= (TextView) itemView.findViewById(R.id.item_course_progress_title_tv);
            statusImageView= (ImageView) itemView.findViewById(R.id.item_course_progress_image_view);
            lineView=itemView.findViewById(R.id.item_course_progress_line_view);
        }

        /**
         * Both branches set the same colors, icon, margins and padding, so a recycled holder never
         * keeps the first row's style when it moves to a later position.
         */
        public void initTitleData(LiveInfo liveInfo){
            // Adapter position 0 gets its own colors, icon, 20 dp top padding, a 30.5 dp icon
            // margin and a line starting 15 dp down; every other row uses 34.5 dp, a 4 dp icon
            // offset and no padding.
            if(getAdapterPosition()==0){
                //第一条数据背景
                timeText.setTextColor(0xFFE72410);
                titleText.setTextColor(0xFFE72410);
                statusImageView.setImageResource(R.drawable.course_progress_end_ico);

                ((RelativeLayout.LayoutParams)statusImageView.getLayoutParams()).leftMargin= AppUtils.dpToPx(30.5f);//左边距
                ((RelativeLayout.LayoutParams) statusImageView.getLayoutParams()).topMargin= 0;
                ((RelativeLayout.LayoutParams) lineView.getLayoutParams()).topMargin= AppUtils.dpToPx(15);
                itemView.setPadding(0,AppUtils.dpToPx(20),0,0);
            }else {//默认背景
                timeText.setTextColor(0xFF959595);
                titleText.setTextColor(0xFF000000);
                statusImageView.setImageResource(R.drawable.course_progress_finish_ico);

                ((RelativeLayout.LayoutParams) statusImageView.getLayoutParams()).leftMargin= AppUtils.dpToPx(34.5f);//左边距
                ((RelativeLayout.LayoutParams)statusImageView.getLayoutParams()).topMargin= AppUtils.dpToPx(4);
                ((RelativeLayout.LayoutParams) lineView.getLayoutParams()).topMargin= 0;
                itemView.setPadding(0,0,0,0);
            }
            // The time point is read by Date as milliseconds since the epoch and shown as
            // year-month-day hour:minute:second.
            timeText.setText(TimeTransHelper.dateToString(new Date(liveInfo.getTime_point()),"yyyy-MM-dd HH:mm:ss"));
            titleText.setText(liveInfo.getInfo().getText());
        }

    }

    // 直播文字，声音，视频
    public static class TextItemViewHolder extends BaseTravelViewHolder{

        public TextItemViewHolder(View itemView) {
            super(itemView);
            initTitleView();
        }

        /**
         * Fills only the time, title and marker; the image, audio and video types that use this
         * holder get no extra view in this row.
         */
        public void initData(Activity mActivity,LiveInfo liveInfo){
            initTitleData(liveInfo);
        }
    }

    // 直播组图，最多显示3张
    public static class ImagesItemViewHolder extends BaseTravelViewHolder {
        /**
         * Three fixed thumbnail slots; an entry with more images shows only its first three here.
         */
        private ScaleImageView travelLiveImage0;
        private ScaleImageView travelLiveImage1;
        private ScaleImageView travelLiveImage2;

        public ImagesItemViewHolder(View itemView) {
            super(itemView);
            initTitleView();
            travelLiveImage0=(ScaleImageView)itemView.findViewById(R.id.item_course_progress_image_iv0);
            travelLiveImage1=(ScaleImageView)itemView.findViewById(R.id.item_course_progress_image_iv1);
            travelLiveImage2=(ScaleImageView)itemView.findViewById(R.id.item_course_progress_image_iv2);

        }

        public void initData(final Activity mActivity,final LiveInfo liveInfo){
            initTitleData(liveInfo);


            // Clears listeners and hides all three slots first because the holder is recycled;
            // without this, a row with fewer images would still show and open the previous entry's
            // pictures.
            travelLiveImage0.setOnClickListener(null);
            travelLiveImage1.setOnClickListener(null);
            travelLiveImage2.setOnClickListener(null);
            // INVISIBLE keeps the slots' space in the layout, so the row height does not depend on
            // how many images the entry has.
            travelLiveImage0.setVisibility(View.INVISIBLE);
            travelLiveImage1.setVisibility(View.INVISIBLE);
            travelLiveImage2.setVisibility(View.INVISIBLE);

            if(liveInfo.getInfo()!=null){
                LiveContentInfo outdoorsActivityLiveImagesData=liveInfo.getInfo();
                if(outdoorsActivityLiveImagesData.getImages()!=null&&outdoorsActivityLiveImagesData.getImages().size()>0){
                    // Each index fills its own slot; with two images, slots 0 and 1 become visible
                    // and slot 2 stays hidden from the reset above.
                    for (int i = 0; i < outdoorsActivityLiveImagesData.getImages().size(); i++) {
                        LiveImageInfo outdoorsActivityLiveImageInfo=outdoorsActivityLiveImagesData.getImages().get(i);
                        if(i==0){
                            travelLiveImage0.setVisibility(View.VISIBLE);
                            ImageCacheUtil.bindImage(mActivity, travelLiveImage0,outdoorsActivityLiveImageInfo.getPath(), R.drawable.empty_bg);
                            travelLiveImage0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // 跳转到查看大图0
                                    ArrayList<String> imageList=new ArrayList<String>();
                                    // The path list is rebuilt from liveInfo at click time, so the
                                    // pager receives every image of the entry and not only the
                                    // three shown; "position" picks which one opens first.
                                    LiveContentInfo outdoorsActivityLiveImagesData=liveInfo.getInfo();
                                    for (LiveImageInfo outdoorsActivityLiveImageInfo: outdoorsActivityLiveImagesData.getImages()) {
                                        imageList.add(outdoorsActivityLiveImageInfo.getPath());
                                    }

                                    Intent intent = new Intent(mActivity,
                                            ImagePagerActivity.class);
                                    intent.putExtra("imageList", imageList);
                                    // Matches slot 0; the other slots pass 1 and 2, so tapping the
                                    // second thumbnail of five images opens the pager on the
                                    // second of all five.
                                    intent.putExtra("position", 0);
                                    mActivity.startActivity(intent);
                                    mActivity.overridePendingTransition(R.anim.zoom_in_enter,
                                            R.anim.zoom_out_exit);
                                }
                            });

                        }else if(i==1){
                            travelLiveImage1.setVisibility(View.VISIBLE);
                            ImageCacheUtil.bindImage(mActivity, travelLiveImage1,outdoorsActivityLiveImageInfo.getPath(), R.drawable.empty_bg);
                            travelLiveImage1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // 跳转到查看大图1
                                    ArrayList<String> imageList=new ArrayList<String>();
                                    LiveContentInfo outdoorsActivityLiveImagesData=liveInfo.getInfo();
                                    for (LiveImageInfo outdoorsActivityLiveImageInfo: outdoorsActivityLiveImagesData.getImages()) {
                                        imageList.add(outdoorsActivityLiveImageInfo.getPath());
                                    }

                                    Intent intent = new Intent(mActivity,
                                            ImagePagerActivity.class);
                                    intent.putExtra("imageList", imageList);
                                    intent.putExtra("position", 1);
                                    mActivity.startActivity(intent);
                                    mActivity.overridePendingTransition(R.anim.zoom_in_enter,
                                            R.anim.zoom_out_exit);
                                }
                            });

                        }else if(i==2){
                            travelLiveImage2.setVisibility(View.VISIBLE);
                            ImageCacheUtil.bindImage(mActivity, travelLiveImage2,outdoorsActivityLiveImageInfo.getPath(), R.drawable.empty_bg);
                            travelLiveImage2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // 跳转到查看大图2
                                    ArrayList<String> imageList=new ArrayList<String>();
                                    LiveContentInfo outdoorsActivityLiveImagesData=liveInfo.getInfo();
                                    for (LiveImageInfo outdoorsActivityLiveImageInfo: outdoorsActivityLiveImagesData.getImages()) {
                                        imageList.add(outdoorsActivityLiveImageInfo.getPath());
                                    }

                                    Intent intent = new Intent(mActivity,
                                            ImagePagerActivity.class);
                                    intent.putExtra("imageList", imageList);
                                    intent.putExtra("position", 2);
                                    mActivity.startActivity(intent);
                                    mActivity.overridePendingTransition(R.anim.zoom_in_enter,
                                            R.anim.zoom_out_exit);
                                }
                            });
                            // Leaves the loop after the third image. Later images appear only in
                            // the pager.
                            break;
                        }
                    }
                }else {
                    travelLiveImage0.setVisibility(View.INVISIBLE);
                    travelLiveImage1.setVisibility(View.INVISIBLE);
                    travelLiveImage2.setVisibility(View.INVISIBLE);
                }
            }else {
                travelLiveImage0.setVisibility(View.INVISIBLE);
                travelLiveImage1.setVisibility(View.INVISIBLE);
                travelLiveImage2.setVisibility(View.INVISIBLE);
            }

            // Tapping elsewhere on the row opens the pager at the first image, but only when the
            // entry has at least one image; the listener is set on every bind so it always refers
            // to the current liveInfo.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(liveInfo.getInfo()!=null){
                        LiveContentInfo outdoorsActivityLiveImagesData=liveInfo.getInfo();
                        if(outdoorsActivityLiveImagesData.getImages()!=null&&outdoorsActivityLiveImagesData.getImages().size()>0){
                            ArrayList<String> imageList=new ArrayList<String>();
                            for (LiveImageInfo outdoorsActivityLiveImageInfo: outdoorsActivityLiveImagesData.getImages()) {
                                imageList.add(outdoorsActivityLiveImageInfo.getPath());
                            }

                            Intent intent = new Intent(mActivity,
                                    ImagePagerActivity.class);
                            intent.putExtra("imageList", imageList);
                            intent.putExtra("position", 0);
                            mActivity.startActivity(intent);
                            mActivity.overridePendingTransition(R.anim.zoom_in_enter,
                                    R.anim.zoom_out_exit);
                        }
                    }
                }
            });
        }
    }

}
