/*
 * Screen for writing a text-only post with optional labels, built on FeedAddBaseActivity, which
 * provides storyEdit, the label fields and buttons, the draft dialog and the input helpers.
 * onCreate sets fty to the text type before initView, initListener and initData run, and initData
 * restores a cached text draft and its labels. The right button checks the trimmed story, builds a
 * Feed through getPublishFeed and posts it to the feed list on EventBus. Leaving with text or a
 * labels list goes through showExitDialog; otherwise the screen simply finishes.
 */
package com.lordara.lordara.ui.feed;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.flowlayout.FlowLayout;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

/**
 * 创建Feed
 */
public class FeedAddTextActivity extends FeedAddBaseActivity {
    private ImageView headImage;
    private TextView usernameText;
    private String feedStory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedaddtext);

        // Set before the init calls so that base-class setup already sees the text type.
        fty = Feed.Type.TEXT.value();

        initView();
        initListener();
        initData();
    }

    @Override
    public void initView() {
        super.initView();

        headImage = (ImageView) findViewById(R.id.header_image);
        usernameText = (TextView) findViewById(R.id.username_text);

        locationButton = (Button) findViewById(R.id.location_button);
        equipButton = (Button) findViewById(R.id.equip_button);
        otherButton = (Button) findViewById(R.id.other_button);

        storyEdit = (EditText) findViewById(R.id.story_edit);

        tagLayout = (FlowLayout) findViewById(R.id.tag_layout);

        findViewById(R.id.scroll_view).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On finger release, a tap anywhere on the scroll area focuses the story
                        // field and opens the keyboard. Returning false lets the scroll view still
                        // handle the touch.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            storyEdit.requestFocus();
                            openInput(storyEdit);
                        }
                        return false;
                    }
                });

        ImageCacheUtil.bindImage(this, headImage, loginUser.iu,
                loginUser.ug == 1 ? "womanSmall" : "manSmall");

        usernameText.setText(loginUser.un);
    }

    @Override
    public void initListener() {
        super.initListener();

        rightButton.setOnClickListener(onclickListener);
    }

    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.scroll_view:
                    storyEdit.requestFocus();
                    openInput(storyEdit);
                    break;
                case R.id.right_button:
                    feedStory = storyEdit.getText().toString().trim();

                    // Checks use the trimmed text and its plain character count: empty is refused,
                    // and so is anything over 200 characters.
                    if (feedStory.length() == 0) {
                        AppUtils.showMsgCenter(FeedAddTextActivity.this, "内容不能为空");
                        break;
                    }

                    if (feedStory.length() > 200) {
                        AppUtils.showMsgCenter(FeedAddTextActivity.this, "内容最大字数为200字");
                        break;
                    }

                    Feed feed = getPublishFeed();

                    EventBus.getDefault().post(new AppBusEvent.FeedFragmentEvent(
                            1, feed));
                    finish();
                    closeInput();
                    break;
            }
        }

        ;
    };

    private void initData() {
        Feed feed = ACacheUtil.getInstance().getFeedDraft(
                Feed.Type.TEXT.value());
        if (feed != null) {
            storyEdit.setText(feed.fn);
            if (feed.fn != null) {
                storyEdit.setSelection(feed.fn.length());
            }
            // Labels come from the draft and are redrawn by initLabels.
            lsa = feed.lsa;
            initLabels();
        }
    }

    @Override
    protected Feed getPublishFeed() {
        // Uses the untrimmed text, unlike the send check, so surrounding whitespace is kept in the
        // posted or saved Feed.
        feedStory = storyEdit.getText().toString();
        Feed feed = new Feed();
        feed.fty = Feed.Type.TEXT.value();
        feed.ui = loginUser.ui;
        feed.iu = loginUser.iu;
        feed.un = loginUser.un;
        feed.fct = System.currentTimeMillis();
        feed.status = -1;
        feed.fn = feedStory;
        feed.lsa = lsa;
        return feed;
    }

    @Override
    public void doFinish() {
        feedStory = storyEdit.getText().toString();
        // Any non-null lsa, even an empty list, counts as content and brings up the draft dialog.
        if (feedStory.length() <= 0 && lsa == null) {
            finish();
        } else {
            showExitDialog();
        }
        closeInput();
    }
}
