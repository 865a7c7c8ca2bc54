/*
 * Screen for writing a picture post: a text story plus up to Constants.MAX_PIC_SIZE local photos
 * shown in a grid. The shared selectedPhotos list is seeded from the launching intent and any
 * cached picture draft, grown by the photo picker or pager results, and read by the adapter, the
 * send path and the draft-saving paths. Sending runs the text through WordCheckHelper, then builds
 * a Feed from the text and readable photos and posts it on EventBus before closing. Leaving with
 * content asks whether to save or delete the draft, and switching to video saves the draft and
 * opens the video screen.
 */
package com.lordara.lordara.ui.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.photopicker.PhotoPagerActivity;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.helper.WordCheckHelper;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.video.MediaRecorderActivity;
import com.lordara.lordara.utils.AppUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedAddPhotoActivity extends BaseBackTextActivity {
    private GridView mGridView;
    private GridAdapter mAdapter;

    private TextView sendTv;

    private EditText storyEdit;
    private TextView numText;

    /**
     * Paths of the chosen photos; never null after onCreate, and entries that cannot be decoded
     * are removed from it when a Feed is built.
     */
    private ArrayList<String> selectedPhotos;

    private int maxLenght = 400;
    /**
     * Weighted length of the story, updated on every edit and checked again on send.
     */
    private int currentLenght;

    /**
     * Side of each square grid cell: one fifth of the screen width, e.g. 1080 px gives 216 px.
     */
    int photoWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedaddphoto);

        selectedPhotos = getIntent().getStringArrayListExtra("photos");
        if (selectedPhotos == null) {
            selectedPhotos = new ArrayList<String>();
        }

        // Registered here and unregistered in onDestroy so onEventMainThread can close this
        // screen.
        EventBus.getDefault().register(this);

        initView();
        initData();
    }

    public void initView() {
        initBackView();

        titleText.setText("动态");

        storyEdit = (EditText) findViewById(R.id.story_edit);
        numText = (TextView) findViewById(R.id.feed_story_edit_num);

        mGridView = (GridView) findViewById(R.id.gridview);
        photoWidth = (AppUtils.getScreenWidth() / 5);

        // Room for three cells plus two gaps of the getLardgeHeight spacing, e.g. 3 × 216 = 648 px
        // plus twice that spacing.
        mGridView.getLayoutParams().width = photoWidth * 3 + AppUtils.getLardgeHeight() * 2;

        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mAdapter = new GridAdapter(this);
        mGridView.setAdapter(mAdapter);

        leftButton.setOnClickListener(
                buttonOnClickListener);
        findViewById(R.id.push_feed_select_video_tv)
                .setOnClickListener(
                        buttonOnClickListener);
        sendTv = (TextView) findViewById(R.id.feed_bottom_send_tv);
        sendTv.setOnClickListener(buttonOnClickListener);

        storyEdit.addTextChangedListener(new TextWatcher() {
            String regEx = "[\\u4e00-\\u9fa5]";

            // The pattern has no groups, so groupCount() is 0 and the inner loop adds exactly one
            // per matched CJK character.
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
                // Each CJK character counts twice: "ab中" has length 3 plus 1 match, giving 4. The
                // counter turns red above maxLenght, but typing is not blocked.
                currentLenght = s.toString().length() + sourceCount;
                if (currentLenght > maxLenght) {
                    numText.setTextColor(ContextCompat.getColor(FeedAddPhotoActivity.this, R.color.red));
                } else {
                    numText.setTextColor(ContextCompat.getColor(FeedAddPhotoActivity.this, R.color.grey));
                }
                numText.setText(currentLenght + "/" + maxLenght);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_button:
                    doFinish();
                    break;
                case R.id.push_feed_select_video_tv:
                    Intent videoIntent = new Intent(FeedAddPhotoActivity.this, MediaRecorderActivity.class);
                    startActivityForResult(videoIntent, Constants.CODE_SELECT_VIDEO);

                    break;
                case R.id.feed_bottom_send_tv:
                    // The over-limit check comes first, so a too-long story is refused even before
                    // the empty check.
                    if (currentLenght > maxLenght) {
                        AppUtils.showMsg(FeedAddPhotoActivity.this, "最大可输入" + maxLenght + "个字符");
                        break;
                    }

                    String feedStory = storyEdit.getText().toString().trim();

                    // The trimmed text and the photo list are tested together; a post needs at
                    // least one of them.
                    if (TextUtils.isEmpty(feedStory) && selectedPhotos.size() == 0) {
                        AppUtils.showMsgCenter(FeedAddPhotoActivity.this, "请先说点什么或发点照片吧");
                        break;
                    }

                    showProgressDialog();
                    // Disabled while the word check runs, so a second tap cannot start another
                    // check; both callbacks enable it again.
                    sendTv.setEnabled(false);
                    WordCheckHelper.checkText(FeedAddPhotoActivity.this, feedStory,
                            new WordCheckHelper.WordCheckCallBack() {
                                @Override
                                public void checkPass() {
                                    dismissProgressDialog();
                                    sendTv.setEnabled(true);

                                    Feed feed = getPublishFeed();

                                    // The new Feed gets status -1 and the current time before it
                                    // is handed to the feed list via EventBus; the activity then
                                    // closes.
                                    feed.status = -1;
                                    feed.fct = System.currentTimeMillis();
                                    EventBus.getDefault().post(new AppBusEvent.FeedFragmentEvent(1, feed));
                                    finish();
                                }

                                @Override
                                public void checkError(WordErrorData wordErrorData) {
                                    dismissProgressDialog();
                                    sendTv.setEnabled(true);
                                }
                            });
                    break;
            }
        }

        ;
    };

    /**
     * Restores a saved picture draft: its text, with the cursor at the end, and its photo paths,
     * which are appended after any paths from the intent.
     */
    private void initData() {
        Feed feed = ACacheUtil.getInstance().getFeedDraft(
                Feed.Type.PICTURE.value());
        if (feed != null) {
            storyEdit.setText(feed.fn);
            if (feed.fn != null) {
                storyEdit.setSelection(feed.fn.length());
            }
            if (feed.psa != null && feed.psa.size() > 0) {
                for (int i = 0; i < feed.psa.size(); i++) {
                    PicLabel picLabel = feed.psa.get(i);
                    selectedPhotos.add(picLabel.pu);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a Feed from the untrimmed story text and the selected photos. With inJustDecodeBounds
     * only the image size is read, and no bitmap is allocated. A path whose width or height comes
     * back as 0 is removed from selectedPhotos itself, and the grid is refreshed. For example,
     * with [a, b, c] where b is unreadable, at i = 1 b is removed, i drops to 0 and then steps
     * back to 1, picSize becomes 2, and c is checked at index 1.
     */
    private Feed getPublishFeed() {
        Feed feed = new Feed();
        feed.fty = Feed.Type.PICTURE.value();
        feed.ui = loginUser.ui;
        feed.iu = loginUser.iu;
        feed.un = loginUser.un;
        feed.status = -1;
        feed.fn = storyEdit.getText().toString();
        feed.psa = new ArrayList<>();

        int picSize = selectedPhotos.size();
        for (int i = 0; i < picSize; i++) {
            String path = selectedPhotos.get(i);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            if (options.outHeight == 0 || options.outWidth == 0) {
                selectedPhotos.remove(path);
                mAdapter.notifyDataSetChanged();
                // the list shrank; stay on the same index
                i--;
                picSize--;
            } else {
                PicLabel picLabel = new PicLabel();
                picLabel.pu = path;
                picLabel.pia = new ArrayList<>();
                picLabel.pw = options.outWidth;
                picLabel.ph = options.outHeight;
                feed.psa.add(picLabel);
            }
        }

        return feed;
    }

    @SuppressLint("HandlerLeak")
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedPosition = -1;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * With 2 photos and room left, this returns 3; position 2 is the add cell. At the limit
         * there is no add cell.
         */
        public int getCount() {
            if (selectedPhotos.size() < Constants.MAX_PIC_SIZE) {
                return selectedPhotos.size() + 1;
            } else {
                return selectedPhotos.size();
            }
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each new cell gets a square photoWidth × photoWidth image; recycled views reuse
            // their holder.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_image,
                        parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.image);

                RelativeLayout.LayoutParams al = new RelativeLayout.LayoutParams(
                        photoWidth, photoWidth);

                holder.image.setLayoutParams(al);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // This condition matches getCount, so only the extra last cell becomes the add button.
            if (position == getCount() - 1 && selectedPhotos.size() < Constants.MAX_PIC_SIZE) {
                holder.image.setImageResource(R.drawable.feed_add_photo_ico);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PhotoPickerIntent intent = new PhotoPickerIntent(
                                FeedAddPhotoActivity.this);
                        // The picker gets the overall limit and the number already chosen, so it
                        // can cap the new selection.
                        intent.setPhotoCount(Constants.MAX_PIC_SIZE);
                        intent.setHadPhotoCount(selectedPhotos.size());
                        startActivityForResult(intent, Constants.CODE_ALBUM);
                    }
                });
            } else {
                // Local file paths are loaded with Glide, using a 10% thumbnail first and fallback
                // drawables while loading and on error.
                Uri uri = Uri.fromFile(new File(selectedPhotos.get(position)));
                Glide.with(FeedAddPhotoActivity.this).load(uri)
                        .centerCrop().thumbnail(0.1f)
                        .placeholder(R.drawable.ic_photo_black_48dp).
                        error(R.drawable.ic_broken_image_black_48dp)
                        .into(holder.image);

                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FeedAddPhotoActivity.this,
                                PhotoPagerActivity.class);
                        // Opens the pager at the tapped photo. Its result comes back through the
                        // same CODE_ALBUM path as the picker.
                        intent.putExtra("current_item", position);
                        intent.putExtra("photos", selectedPhotos);
                        previewPhoto(intent);
                    }
                });

            }

            return convertView;
        }

        public String getString(String s) {
            String path = null;
            if (s == null) {
                path = "";
            } else {
                for (int i = s.length() - 1; i > 0; i--) {
                    s.charAt(i);
                }
                path = s;
            }
            return path;
        }

        public class ViewHolder {
            public ImageView image;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Uses CODE_ALBUM so that edits made in the pager are applied by onActivityResult like picker
     * results.
     */
    public void previewPhoto(Intent intent) {
        startActivityForResult(intent, Constants.CODE_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the screen unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case Constants.CODE_ALBUM:
                List<String> photos = null;
                if (data != null) {
                    photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    boolean resetPhotos = data.getBooleanExtra("RESET_PHOTOS", false);
                    // When RESET_PHOTOS is set, the returned list replaces the current photos;
                    // otherwise it is appended to them.
                    if (resetPhotos) {
                        selectedPhotos.clear();
                    }
                }
                if (photos != null) {
                    selectedPhotos.addAll(photos);
                }
                // A new adapter is set instead of notifying the old one, so all cells are rebuilt
                // for the new list.
                mGridView.setAdapter(new GridAdapter(this));
                break;
            case Constants.CODE_SELECT_VIDEO:
                // After a video is picked, the video screen is opened, and any current picture
                // content is saved as the draft before this screen finishes.
                VideoInfo videoInfo = data.getParcelableExtra("video");

                Intent videoIntent = new Intent(FeedAddPhotoActivity.this, FeedAddVideoActivity.class);
                videoIntent.putExtra("video", videoInfo);
                startActivity(videoIntent);

                // 保存当前图片动态为草稿
                String feedStory = storyEdit.getText().toString().trim();

                if (selectedPhotos.size() > 0 || feedStory.length() > 0) {
                    Feed feed = getPublishFeed();

                    ACacheUtil.getInstance().saveFeedDraft(feed);
                }
                finish();
                break;
        }
    }

    /**
     * Any AppBusEvent.Finish posted on EventBus closes this screen on the main thread.
     */
    public void onEventMainThread(AppBusEvent.Finish event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Item 0 saves the current content as the picture draft, item 1 deletes the picture draft;
     * both then finish. Any other choice leaves the screen open.
     */
    protected void showExitDialog() {
        DialogImpl.getInstance().showItemDialog(this, null,
                getResources().getStringArray(R.array.draft_items),
                new DialogCallBack() {
                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case 0:
                                Feed feed = getPublishFeed();

                                ACacheUtil.getInstance().saveFeedDraft(feed);
                                finish();
                                break;
                            case 1:
                                ACacheUtil.getInstance().delFeedDraft(
                                        Feed.Type.PICTURE.value());
                                finish();
                                break;
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same draft prompt as the top-left button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
        }
        return false;

    }

    /**
     * With no photos and only blank text the screen closes directly; otherwise the save/delete
     * draft dialog is shown. The keyboard is hidden either way.
     */
    private void doFinish() {
        String feedStory = storyEdit.getText().toString().trim();

        if (selectedPhotos.size() <= 0 && feedStory.length() <= 0) {
            finish();
        } else {
            showExitDialog();
        }
        closeInput();
    }
}
