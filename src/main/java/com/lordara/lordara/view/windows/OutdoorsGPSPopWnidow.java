/*
 * Shows a full-width popup with one sign point's picture, name and scenery introduction, sized to
 * its content. The constructor sets the window's behavior, inflates the layout, then calls
 * initView before initData, because initData writes into the views that initView looks up. Tapping
 * the picture opens ImageActivity with the picture URL and a zoom transition. Tapping elsewhere in
 * the content closes the popup.
 */
package com.lordara.lordara.view.windows;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.SignPointBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.ui.photo.ImageActivity;

/**
 * 出去玩详情GPS打开地图显示打卡位置popwindow
 */
public class OutdoorsGPSPopWnidow extends PopupWindow {

    private Activity mActivity;

    private View popView;

    private ImageView imageView;

    private TextView titleView;

    private TextView contentView;

    private SignPointBean signPointBean;

    public OutdoorsGPSPopWnidow(Activity mContext,SignPointBean signPointBean) {

        this.mActivity = mContext;
        // A non-null, fully transparent background together with outside touch lets a tap outside
        // the window close it.
        this.setBackgroundDrawable(new ColorDrawable(0));
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        popView = View.inflate(mContext,
                R.layout.pop_outdoors_info_gps_bottom_view, null);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setContentView(popView);
       initView();
        initData(signPointBean);
    }

    /**
     * 初始化视图
     */
    private void initView() {

        imageView = (ImageView) popView.findViewById(R.id.outdoors_info_gps_point_iv);

        titleView = (TextView) popView.findViewById(R.id.outdoors_info_gps_point_title_tv);

        contentView = (TextView) popView.findViewById(R.id.outdoors_info_gps_point_content_tv);

        // Any tap on the content that no child consumes closes the popup; the picture has its own
        // listener, so tapping it opens the image instead.
        popView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OutdoorsGPSPopWnidow.this.dismiss();
            }
        });

    }

    /**
     * 初始化数据
     * @param signPointBean
     */
    public void initData(SignPointBean signPointBean){

        // Stored so the picture click listener reads the bean from the latest initData call, since
        // initData can be called again to show another point.
        this.signPointBean = signPointBean;

        titleView.setText(signPointBean.getName());

        contentView.setText(signPointBean.getScenery_introduce());

        // Passes the item background drawable as the default image argument for the picture.
        ImageCacheUtil.bindImage(mActivity, imageView, signPointBean.getPicture(), R.drawable.lordara_item_bg);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ImageActivity.class);
                // ImageActivity receives the picture under the extra key "url".
                intent.putExtra("url", OutdoorsGPSPopWnidow.this.signPointBean.getPicture());
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
            }
        });

    }


}
