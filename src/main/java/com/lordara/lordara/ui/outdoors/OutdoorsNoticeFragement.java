/*
 * Shows a notice screen in a fragment. The "content" argument is rendered as HTML text, and the
 * title bar gets a fixed title and a close icon; pressing the close button triggers the host
 * activity's back handling. Views are looked up once the activity is created, so initView must run
 * before initListener and initData.
 */
package com.lordara.lordara.ui.outdoors;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseFragment;

public class OutdoorsNoticeFragement extends BaseFragment implements View.OnClickListener{

    private String content;
    private TextView contentText;

    private TextView titleText;
    private ImageButton leftImage;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.outdoors_notice_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment requires arguments; getArguments() returning null here would throw.
        content=getArguments().getString("content");

        initView();
        initListener();

        initData();
    }


    protected void initView() {
        contentText=(TextView)findViewById(R.id.outdoors_notice_content_tv);
        titleText=(TextView)findViewById(R.id.title_text);
        leftImage=(ImageButton)findViewById(R.id.left_button);
    }

    private void initListener() {
        leftImage.setOnClickListener(this);
    }
    private void initData() {
        // Missing or empty content leaves the text view as the layout defines it.
        if(!TextUtils.isEmpty(content)){
            contentText.setText(Html.fromHtml(content));
        }
        titleText.setText("注意事项");
        leftImage.setImageResource(R.drawable.top_close_ic_normal);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_button:
                // Closing goes through the activity's back handling rather than removing the
                // fragment directly.
                mActivity.onBackPressed();
                break;
            default:
                break;
        }
    }
}
