/*
 * Shows a video page. The cover image from the "pu" extra is bound at once, then a network-only
 * post to /mainboard/getblock fetches a MainBoard for the "mi" value. On success, the play button
 * is wired to open VideoPlayerActivity with the board's vu URL. The anonymous HTTP listener parses
 * the board in doInBackground into its own mb field, which doInUI then hands to initData, so the
 * two callbacks share that field. On failure it shows the server message and an error view whose
 * retry repeats the loading-and-fetch sequence.
 */
package com.lordara.lordara.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.MainBoard;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

public class VideoPageActivity extends BaseBackTextActivity {

    /**
     * Read from the "mi" intent extra, defaulting to 0 when absent, and sent as the mi request
     * parameter.
     */
    private int memberId;
    /**
     * Cover image URL from the "pu" extra; it is bound in initView before any network data
     * arrives.
     */
    private String pictureUrl;

    private TextView activeTitleText;
    private TextView activeContentText;
    private ImageView playButton;
    private ImageView videoImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before initView so that pictureUrl is already set when the cover image
        // is bound.
        memberId = getIntent().getIntExtra("mi", 0);
        pictureUrl = getIntent().getStringExtra("pu");
        setContentView(R.layout.activity_video_page);

        initView();
        showLoading();
        getMainBlock(CachePolicy.POLICY_NET_ONLY);
    }

    private void initView() {
        initBackView();
        rightButton.setVisibility(View.GONE);
        titleText.setText("视频");

        activeTitleText = (TextView) findViewById(R.id.video_title_text);
        activeContentText = (TextView) findViewById(R.id.video_content_text);
        playButton = (ImageView) findViewById(R.id.video_play_button);
        videoImage = (ImageView) findViewById(R.id.video_image);
        // Forces a 4:3 image height from the screen width. For example, a 1080 px wide screen
        // gives 1080 * 3 / 4 = 810 px, with integer division truncating any remainder.
        videoImage.getLayoutParams().height = AppUtils.getScreenWidth() * 3 / 4;
        ImageCacheUtil.bindImage(this, videoImage, pictureUrl, "auto");
    }

    private void initData(final MainBoard mb) {
        // The click listener is only attached once a board loads, so taps before success do
        // nothing; a null vu also leaves the tap with no effect.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mb.vu != null) {
                    Intent intent = new Intent(VideoPageActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("playUrl", mb.vu);
                    startActivity(intent);
                }
            }
        });
    }

    private void getMainBlock(CachePolicy cachePolicy) {

        HttpHelper helper = new HttpHelper(this);
        helper.post(Request.getRequset("/mainboard/getblock"), cachePolicy, new AbstractHttpListener() {
            // Filled by doInBackground only when the status is success, then read by doInUI; it
            // stays null on failure.
            MainBoard mb;

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    mb = response.modelFrom(MainBoard.class, "bm");
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS ) {
                    initData(mb);
                    hideLoading();
                } else {
                    AppUtils.showMsgCenter(VideoPageActivity.this, response.getMsg());
                    showError();
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                // TreeMap keeps the parameters ordered by key; tk comes from the inherited
                // loginUser.
                params.put("tk", loginUser.tk);
                params.put("mi", memberId);

                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        // Returns root_layout as the target view for the base class's loading and error states.
        return findViewById(R.id.root_layout);
    }

    public void showError() {
        // The retry listener shows loading again and repeats the network-only fetch, the same
        // sequence onCreate runs.
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMainBlock(CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        // Gives the empty state the same retry behaviour as showError.
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMainBlock(CachePolicy.POLICY_NET_ONLY);
            }
        });
    }
}
