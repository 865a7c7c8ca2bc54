/*
 * Shows a travel note's images, title, read count and date in a paged view. When the activity is
 * created, the note is read from the fragment arguments, the views are looked up, a page listener
 * is attached, and the note's content JSON is parsed into a list of image entries that feeds the
 * ViewPager adapter. Selecting a page updates an "n/total" counter and fades in that image's
 * description. Tapping a page opens a full-screen pager over every image URL, starting at the
 * tapped index. initView must run before initListener and initData because both use the views it
 * looks up.
 */
package com.lordara.lordara.ui.youji;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lordara.lordara.R;
import com.lordara.lordara.bean.YoujiImageInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.adapter.AbstractViewPagerAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.ui.photo.ImagePagerActivity;
import com.lordara.lordara.utils.AppUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 游记图片内容页面
 *
 */
public class YoujiInfoImagesFragment extends BaseFragment implements View.OnClickListener {

    private  TextView youjiTitleText;
    private  TextView timeText;
    private TextView readNumText;
    private TextView imagesNumText;
    private TextView contentText;
    private android.support.v4.view.ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;

    private Youji youji;
    private  ArrayList<YoujiImageInfo> youjiImageInfos;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.youji_info_images_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects a parcelable note under the "youji" key; if the key is missing this is null, and
        // initData then leaves every view unfilled.
        youji = getArguments().getParcelable("youji");
        initView();
        initListener();
        initData();
    }

    public void refreshYoujiData(Youji newYoujji){
        // Only replaces the stored note; nothing is redrawn here, since the views are filled only
        // by initData during onActivityCreated.
        youji = newYoujji;
    }


    @Override
    public boolean myTouch(View v, MotionEvent event) {
        return false;
    }

    protected void initView() {
        youjiTitleText = (TextView)findViewById(R.id.youji_title_text);
        timeText = (TextView)findViewById(R.id.time_text);
        readNumText = (TextView)findViewById(R.id.read_num_text) ;
        imagesNumText = (TextView)findViewById(R.id.youji_info_content_images_num) ;
        viewPager = (ViewPager)findViewById(R.id.youji_info_content_images);
        contentText = (TextView)findViewById(R.id.youji_info_content_text);
        // Keeps a 750:500 width-to-height ratio, so a 1080 px wide screen gives a pager 720 px
        // tall.
        int maxHeight = (int) (AppUtils.getScreenWidth() / 750.0 * 500);//显示图片的高度
        viewPager.getLayoutParams().height = maxHeight;
    }

    private void initListener() {
        // Only page selection matters; scroll progress and state changes are ignored.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                changePage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Converts the zero-based position to a one-based counter, so position 2 of 5 entries shows
     * "3/5", then fades the description in from transparent over 200 ms.
     */
    private void changePage(int position) {
        imagesNumText.setText((position+1) + "/" +youjiImageInfos.size());
        contentText.setText(youjiImageInfos.get(position).getDescription());
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentText, "alpha", 0f, 1f);
        animator.setDuration(200);
        animator.start();
    }


    private void initData() {
        if (youji != null) {
            youjiTitleText.setText(youji.title);
            readNumText.setText(youji.read_num + "");
            // youji.time is treated as epoch milliseconds and shown as a year/month/day date in
            // the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            timeText.setText(sdf.format(new Date(youji.time)));
            try {
                // ArrayList<YoujiImageInfo> for Gson
                java.lang.reflect.Type type = new ParameterizedType() {
                    @Override
                    public Type getRawType() {
                        return ArrayList.class;
                    }

                    @Override
                    public Type getOwnerType() {
                        return null;
                    }

                    @Override
                    public Type[] getActualTypeArguments() {
                        return new Type[]{YoujiImageInfo.class};
                    }
                };
                try {
                    // A parse failure is caught here so the pager is still set up; the list then
                    // stays null and is replaced just below.
                    youjiImageInfos = new Gson().fromJson(youji.content, type);
                } catch (Exception e) {
                    e.printStackTrace();

                }
                // Gson returns null for null or empty JSON input, so an empty list stands in and
                // the adapter always gets a non-null list.
                if (youjiImageInfos == null) {
                    youjiImageInfos = new ArrayList<>();
                }
                viewPagerAdapter = new ViewPagerAdapter(mActivity, youjiImageInfos);
                viewPager.setAdapter(viewPagerAdapter);
                // With no entries, no page is selected, so the counter and description keep their
                // layout defaults; otherwise the first page is shown at once, since onPageSelected
                // does not fire for the initial page.
                if(youjiImageInfos.size()>0){
                    changePage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds one page per image entry from the list handed to the superclass, which it reads as
     * mData.
     */
    static class ViewPagerAdapter extends AbstractViewPagerAdapter<YoujiImageInfo>{
        private Activity mActivity;
        public ViewPagerAdapter(Activity activity , List<YoujiImageInfo> medias) {
            super(medias);
            mActivity = activity;
        }

        @Override
        public View newView(int position) {
            // Each page is inflated without a parent; the base adapter is left to attach it.
            View rootLayout = LayoutInflater.from(mActivity).inflate(R.layout.youji_info_images_page_item , null);
            ImageView imageView = (ImageView) rootLayout.findViewById(R.id.youji_item_image);

            YoujiImageInfo youjiImageInfo = mData.get(position);

            ImageCacheUtil.bindImage(mActivity , imageView, youjiImageInfo.getImage_url() ,
                    "media", R.drawable.lordara_item_bg);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL list is rebuilt on every tap from all entries, so the full-screen
                    // pager shows every image and opens at the tapped page's position.
                    ArrayList<String> mediaStrings = new ArrayList<String>();
                    for(YoujiImageInfo imageInfo : mData) {
                        mediaStrings.add(imageInfo.getImage_url());
                    }
                    Intent intent = new Intent(mActivity, ImagePagerActivity.class);
                    intent.putStringArrayListExtra("imageList", mediaStrings);
                    intent.putExtra("position", position);
                    mActivity.startActivity(intent);
                    // Both the full-screen pager and the cover image viewer open with the same
                    // zoom enter and exit animations.
                    mActivity.overridePendingTransition(R.anim.zoom_in_enter,
                            R.anim.zoom_out_exit);
                }
            });
            return rootLayout;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the note's cover image by URL in a single-image viewer.
            case R.id.item_image: {
                Intent cover_image = new Intent(mActivity,
                        ImageActivity.class);
                cover_image.putExtra("url", youji.cover_image);
                startActivity(cover_image);
                mActivity.overridePendingTransition(R.anim.zoom_in_enter,
                        R.anim.zoom_out_exit);
            }
                break;
            default:
                break;
        }
    }

}
