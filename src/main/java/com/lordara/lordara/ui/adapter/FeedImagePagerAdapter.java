/*
 * Pages through pictures with views that the caller builds beforehand, one per picture at the same
 * index. Only when hosted by FeedAddLabelActivity does a page get its image bound and its labels
 * drawn, through a LabelHelper cached by position so a page shown again only redraws its labels.
 * Other hosts receive the views untouched.
 */
package com.lordara.lordara.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordara.libs.view.photoview.PhotoView;
import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.LabelHelper;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.ui.feed.FeedAddLabelActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.List;

public class FeedImagePagerAdapter extends PagerAdapter {

    /**
     * Must line up with picLabels index for index; getCount uses picLabels, so each position must
     * also exist here.
     */
    private List<View> pageViews;
    private List<PicLabel> picLabels;
    private Activity mActivity;
    private int maxWidth;
    private int maxHeight;
    /**
     * Caches one LabelHelper per page position; entries persist after a page is destroyed, so
     * returning to it skips reloading the image.
     */
    SparseArray<LabelHelper> lebalHeperMap = new SparseArray<>();
    /**
     * 相册item集合
     *
     */
    public FeedImagePagerAdapter(Activity activity,List<View> pageViews, List<PicLabel> picLabels) {
        this.pageViews = pageViews;
        this.picLabels = picLabels;
        mActivity = activity;
        this.maxWidth = AppUtils.getScreenWidth();
        this.maxHeight = AppUtils.getPicMaxHeight(activity);
    }
    /**
     * Only affects LabelHelpers created after the call, since sizes are applied when a helper is
     * first made.
     */
    public void setMaxWidthAndHeight(int maxWidth,int maxHeight){
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public int getCount() {
        return picLabels.size();
    }


    @Override
    public View instantiateItem(ViewGroup container, int position) {
        View view = pageViews.get(position);
        // The same view object is added again each time its page comes back, which works because
        // destroyItem detaches it from the container.
        container.addView(view, 0);
        if(mActivity instanceof FeedAddLabelActivity){
            ImageView mImageView =  (ImageView) view.findViewById(R.id.item_image);
            if(mImageView instanceof PhotoView){

            }
            RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
            PicLabel picLabel = picLabels.get(position);
            LabelHelper labelHelper =  lebalHeperMap.get(position);
            // The first visit to a position loads the image and builds the labels; later visits
            // only redraw labels from pia, since the view still holds its image.
            if(labelHelper==null){
                ImageCacheUtil.bindImage(mActivity, mImageView, picLabel.pu);
                initLabelHeper(picLabel,itemLayout,mImageView, position);
            }else{
                labelHelper.initLabels(picLabel.pia);
            }
        }

        return view;
    }

    /**
     * Reuses a helper stored as the layout's tag when one is there, sizing a new one from the
     * picture's pw and ph within the adapter's maximum bounds, then shows the labels and caches
     * the helper by position.
     */
    private void initLabelHeper(PicLabel picLabel ,RelativeLayout itemLayout, ImageView mImageView, int position) {
        LabelHelper labelHelper = (LabelHelper)itemLayout.getTag();
        if (labelHelper == null) {
            labelHelper = new LabelHelper(mActivity, itemLayout,mImageView);
            labelHelper.initWidthAndHeight(picLabel.pw, picLabel.ph, maxWidth, maxHeight);
        }
        labelHelper.changeLabelVisible(true);
        labelHelper.initLabels(picLabel.pia);
        lebalHeperMap.put(position,labelHelper);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }




}
