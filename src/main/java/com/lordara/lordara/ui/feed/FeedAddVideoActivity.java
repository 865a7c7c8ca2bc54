/*
 * Lets the user compose a video post: it builds a Feed from a video passed in the intent, or
 * restores a cached draft, shows the cover image and a weighted character count for the story
 * text. Tapping send runs a remote word check, then `videoConvert` may transcode the file, and
 * `pushFeed` posts the finished feed on EventBus and closes the screen. The `feed` field is shared
 * state, written by `initData`, the cover picker result, the transcoding callbacks and
 * `getPublishFeed`. The back key and the left button both open a dialog that saves or deletes the
 * video draft before finishing.
 */
package com.lordara.lordara.ui.feed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.helper.WordCheckHelper;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.models.video.VideoUtil;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.lordara.lordara.videocompress.MediaController;
import com.lordara.lordara.videocompress.VideoEditedInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedAddVideoActivity extends BaseBackTextActivity {
    private TextView numText;
    private String feedStory;
    private ImageView videoImage;
    /**
     * Upper limit on the weighted story length; characters in the matched CJK range count twice
     * toward it.
     */
    private int maxLenght = 400;
    /**
     * Weighted length, recomputed by the text watcher on every edit and checked again when send is
     * tapped.
     */
    private int currentLenght;
    private EditText storyEdit;
    /**
     * Set only when the intent carries a "video" extra; when it is null, `initData` restores the
     * cached draft instead.
     */
    private VideoInfo videoInfo;
    private Feed feed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedaddvideo);
        if (getIntent().hasExtra("video")) {
            videoInfo = getIntent().getParcelableExtra("video");
        }
        // `initView` must run before `initData`, because restoring a draft writes into `storyEdit`
        // and binding the cover uses `videoImage`.
        initView();
        initListener();
        initData();
    }

    private void initData() {
        if (videoInfo != null) {
            feed = new Feed();
            feed.fty = Feed.Type.VIDEO.value();
            feed.ui = loginUser.ui;
            feed.iu = loginUser.iu;
            feed.un = loginUser.un;
            feed.vu = videoInfo.getPath();
            //获取视频缩略图
            if (TextUtils.isEmpty(videoInfo.getImagePath()) || !new File(videoInfo.getImagePath()).isFile()) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoInfo.getPath(), Thumbnails.MINI_KIND);
                if (bitmap == null) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(videoInfo.getPath(), Thumbnails.FULL_SCREEN_KIND);
                }
                if (bitmap != null) {
                    File uploadFile = BitmapUtil.saveBitmap2file(this, bitmap, System.currentTimeMillis() + ".jpg");
                    videoInfo.setImagePath(uploadFile.getAbsolutePath());
                }
            }
            // If both thumbnail attempts fail, `vtu` keeps the old image path, which may be empty;
            // an empty `vtu` stops sending in `checkPass`.
            feed.vtu = videoInfo.getImagePath();
            feed.vt = 0;
            // Converts the duration from milliseconds to whole seconds, truncating; for example
            // 95500 ms becomes 95.
            feed.vl = (int) (videoInfo.getDuration() / 1000);
        } else {
            // Restores the saved draft of the video type, filling the story text and moving the
            // cursor to its end.
            feed = ACacheUtil.getInstance().getFeedDraft(Feed.Type.VIDEO.value());
            if (feed != null) {
                storyEdit.setText(feed.fn);
                if (feed.fn != null)
                    storyEdit.setSelection(feed.fn.length());
            }
        }
        if (feed != null) {
            ImageCacheUtil.bindImage(this, videoImage, feed.vtu);
        }
    }

    /**
     * Shared by `pushFeed` and the draft save. It re-reads the edit text without trimming, stamps
     * the current time into `fct` and sets `status` to -1 on the same `feed` object.
     */
    protected Feed getPublishFeed() {
        feedStory = storyEdit.getText().toString();
        feed.fct = System.currentTimeMillis();
        feed.status = -1;
        feed.fn = feedStory;
        return feed;
    }

    public void initView() {
        videoImage = (ImageView) findViewById(R.id.video_image);
        storyEdit = (EditText) findViewById(R.id.story_edit);
        numText = (TextView) findViewById(R.id.feed_story_edit_num);

        storyEdit.addTextChangedListener(new TextWatcher() {
            String regEx = "[\\u4e00-\\u9fa5]";

            // Counts matches of the single-character pattern; the pattern has no groups, so
            // `groupCount()` is 0 and the inner loop adds exactly one per match. For "ab中文" it
            // returns 2.
            private int getChineseCount(String str) {
                int count = 0;
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(str);
                while (m.find()) {
                    for (int i = 0; i <= m.groupCount(); i++) {
                        count = count + 1;
                    }
                }
                return count;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int sourceCount = getChineseCount(s.toString());
                // Weighted length is the plain length plus the CJK count: "ab中文" gives 4 + 2 = 6,
                // shown as "6/400".
                currentLenght = s.toString().length() + sourceCount;
                if (currentLenght > maxLenght) {
                    numText.setTextColor(ContextCompat.getColor(FeedAddVideoActivity.this, R.color.red));
                } else {
                    numText.setTextColor(ContextCompat.getColor(FeedAddVideoActivity.this, R.color.grey));
                }
                numText.setText(currentLenght + "/" + maxLenght);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void initListener() {
        findViewById(R.id.left_button).setOnClickListener(onclickListener);
        findViewById(R.id.video_edit_switch_image_tv).setOnClickListener(onclickListener);
        findViewById(R.id.feef_video_send_tv).setOnClickListener(onclickListener);
        videoImage.setOnClickListener(onclickListener);
    }

    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_button:
                    doFinish();
                    break;
                case R.id.video_image:
                    Intent intent = new Intent(FeedAddVideoActivity.this, VideoPlayerActivity
                            .class);
                    // Plays whatever `vu` holds now, which is the converted cache file once
                    // transcoding has succeeded.
                    intent.putExtra("playUrl", feed.vu);
                    startActivity(intent);
                    break;
                case R.id.video_edit_switch_image_tv:
                    PhotoPickerIntent intentImage = new PhotoPickerIntent(FeedAddVideoActivity.this);
                    // Limits the picker to one image; the chosen path comes back in
                    // `onActivityResult` and becomes the cover.
                    intentImage.setPhotoCount(1);
                    startActivityForResult(intentImage, Constants.CODE_ALBUM);
                    break;
                case R.id.feef_video_send_tv:
                    // Uses the last value from the text watcher, so an over-limit story is refused
                    // before any network check.
                    if (currentLenght > maxLenght) {
                        AppUtils.showMsg(FeedAddVideoActivity.this, "最大可输入" + maxLenght + "个字符");
                        return;
                    }
                    feedStory = storyEdit.getText().toString().trim();
                    showProgressDialog("请求中...");
                    // The check runs asynchronously; the progress dialog is dismissed in both the
                    // pass and the error callbacks.
                    WordCheckHelper.checkText(FeedAddVideoActivity.this, feedStory, new WordCheckHelper.WordCheckCallBack() {
                        @Override
                        public void checkPass() {
                            dismissProgressDialog();
                            // Both a video path and a cover path are required before converting or
                            // publishing.
                            if (!TextUtils.isEmpty(feed.vu) && !TextUtils.isEmpty(feed.vtu)) {
                                closeInput();
                                videoConvert();
                            } else {
                                AppUtils.showMsgCenter(FeedAddVideoActivity.this, "视频信息错误");
                            }
                        }

                        @Override
                        public void checkError(WordErrorData wordErrorData) {
                            dismissProgressDialog();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing unless `VideoUtil.checkVideoConvert` returns true. A null result from
     * `processOpenVideo` means no conversion is scheduled: files over 20 * 1024 * 1024 =
     * 20,971,520 bytes need user confirmation, smaller ones are published at once. Otherwise the
     * conversion is scheduled and publishing waits for its callbacks.
     */
    private void videoConvert() {
        if (VideoUtil.checkVideoConvert(this)) {
            VideoEditedInfo videoEditedInfo = MediaController.processOpenVideo(feed.vu);
            if (videoEditedInfo == null) {
                if (new File(feed.vu).length() > 20 * 1024 * 1024) {
                    showSendBigVideoDialog();
                } else {
                    pushFeed();
                }
            } else {
                AppUtils.log(videoEditedInfo.toString());
                MediaController.getInstance().scheduleVideoConvert(videoEditedInfo, new MediaController.VideoConvertProgressListener() {
                    Dialog progressDialog;

                    @Override
                    public void onStartConvert(VideoEditedInfo info) {
                        progressDialog = DialogImpl.getInstance().showProgressDialog(FeedAddVideoActivity.this, "正在对视频转码...");
                    }

                    @Override
                    public void onSuccessConvert(VideoEditedInfo info) {
                        // Points the feed at the converted output, so the upload and any later
                        // playback use the cache file.
                        feed.vu = info.getCachePath();
                        // When the edit info carries an end time other than -1, the stored length
                        // is set to a fixed 120 seconds instead of the original duration.
                        if (info.endTime != -1) {
                            feed.vl = 120;
                        }
                        progressDialog.cancel();
                        AppUtils.showMsgCenter(FeedAddVideoActivity.this, "转码成功");
                        pushFeed();
                    }

                    @Override
                    public void onFailedConvert(VideoEditedInfo info) {
                        // `progressDialog` is only assigned in `onStartConvert`, hence the null
                        // check before cancelling.
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        // Offers to upload the unconverted file, showing its current size; only
                        // the positive button publishes.
                        DialogImpl.getInstance().showDialog(FeedAddVideoActivity.this, "提示", "压缩失败，是否直接上传" + VideoUtil.formatFileSize(new File(feed.vu).length()) + "的视频", new DialogCallBack() {
                            @Override
                            public void onClick(int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        pushFeed();
                                        break;
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgressConvert(String pro_size, float per_size) {
                        AppUtils.log(pro_size + "-----" + per_size);
                    }
                });
            }
        }

    }

    /**
     * Posts a `FeedFragmentEvent` with code 1 and the finished feed for subscribers to handle,
     * then closes this screen.
     */
    public void pushFeed() {
        Feed feed = getPublishFeed();
        EventBus.getDefault().post(new AppBusEvent.FeedFragmentEvent(1, feed));
        finish();
    }


    /**
     * Back is routed to the draft dialog; every key, back included, returns false from this
     * method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
        }
        return false;
    }

    public void doFinish() {
        showExitDialog();
        closeInput();
    }

    /**
     * Item 0 saves the current text and feed as a draft, item 1 deletes the video draft; both
     * finish the activity, and any other index leaves the screen open.
     */
    protected void showExitDialog() {
        DialogImpl.getInstance().showItemDialog(this, null, getResources().getStringArray(R.array.draft_items), new DialogCallBack() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case 0:
                        Feed feed = getPublishFeed();
                        ACacheUtil.getInstance().saveFeedDraft(feed);
                        finish();
                        break;
                    case 1:
                        ACacheUtil.getInstance().delFeedDraft(Feed.Type.VIDEO.value());
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Confirmation for files above the size limit; only the positive button publishes, other
     * buttons leave the screen open.
     */
    protected void showSendBigVideoDialog() {
        DialogImpl.getInstance().showDialog(this, "提示", "确定上传" + VideoUtil.formatFileSize(new File(feed.vu).length()) + "的视频", new DialogCallBack() {
            @Override
            public void onClick(int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        pushFeed();
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first selected photo becomes the cover; with no selection and a "RESET_PHOTOS" flag,
        // the video's own thumbnail is restored, but only when the screen was opened with a video.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_ALBUM:
                    List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    boolean hasPhotos = photos != null && !photos.isEmpty();
                    if (hasPhotos) {
                        feed.vtu = photos.get(0);
                        ImageCacheUtil.bindImage(this, videoImage, feed.vtu);
                    } else if (videoInfo != null && data.getBooleanExtra("RESET_PHOTOS", false)) {
                        feed.vtu = videoInfo.getImagePath();
                        ImageCacheUtil.bindImage(this, videoImage, feed.vtu);
                    }
                    break;
            }
        }
    }
}
