/*
 * Lays out the feed's parts at run time as children of content_layout, each as wide as the screen
 * less a margin on both sides. A part with text becomes a TextView even when it also has a url. A
 * part with only a url becomes a tappable ImageView loaded through ImageCacheUtil, and a part with
 * neither adds nothing.
 */
package com.lordara.lordara.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.Travel;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;

/**
 * Shows a travel feed (the "feed" extra) in full: its title ft, then every fs part in order, a
 * text part as a paragraph and a picture part at the screen width; a picture opens ImageActivity.
 */
public class TravelActivity extends BaseBackTextActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel);
        initBackView();
        rightButton.setVisibility(View.GONE);
        Feed feed = getIntent().getParcelableExtra("feed");
        titleText.setText(feed == null || TextUtils.isEmpty(feed.ft) ? "游记" : feed.ft);
        // With no feed or no parts, the screen stays empty under its title.
        if (feed == null || feed.fs == null) {
            return;
        }
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        int margin = AppUtils.getMediaHeight();
        // For example, a 1080-pixel screen with a margin of 30 gives parts 1020 wide.
        int width = AppUtils.getScreenWidth() - margin * 2;
        for (final Travel travel : feed.fs) {
            // Each part gets fresh params, since the picture branch changes the height; there is
            // no bottom margin, so neighbouring parts are one margin apart.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, 0);
            if (!TextUtils.isEmpty(travel.text)) {
                TextView textView = new TextView(this);
                textView.setText(travel.text);
                textView.setTextSize(15);
                textView.setTextColor(0xFF333333);
                textView.setLineSpacing(0, 1.3f);
                contentLayout.addView(textView, params);
            } else if (!TextUtils.isEmpty(travel.url)) {
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The part's own size keeps its aspect; without one the picture is shown square.
                params.height = travel.width > 0 && travel.height > 0 ? width * travel.height / travel.width : width;
                // An 800x600 part in a 1020-wide row gets 1020*600/800 = 765; multiplying first
                // keeps the integer division from rounding the ratio down to zero.
                contentLayout.addView(imageView, params);
                ImageCacheUtil.bindImage(this, imageView, travel.url, "media");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TravelActivity.this, ImageActivity.class);
                        // Only this part's url is passed, not the feed's other pictures.
                        intent.putExtra("url", travel.url);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
