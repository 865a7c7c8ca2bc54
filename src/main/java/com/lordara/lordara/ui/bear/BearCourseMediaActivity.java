/*
 * Shows a course's media items in a two-column grid with sticky headers by type, lets the user
 * select items and save them as local files, and opens each item in an image viewer or a video
 * player. onCreate loads the list from "/bearcamp/material" through getMedias, and pull-to-refresh
 * and the retry buttons reload it from the network. The activity and its MediaAdapter share the
 * selection state: selectList and selectPosition are parallel lists, and selectViewHolder maps a
 * grid position to the row holder bound to it. Each item's status field drives its row: 0 not
 * downloaded, 3 downloading, 5 failed, 6 on disk. doDownload sets 3, and the download callbacks
 * set 5 or 6 and post to downLoadHandler, which updates the row and drops the item from the
 * selection.
 */
package com.lordara.lordara.ui.bear;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.FileUtil;
import com.lordara.libs.view.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.BearCourseMedia;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Relies on the base screen for titleText, rightButton, loginUser and the showLoading, showEmpty
 * and showError states used below.
 */
public class BearCourseMediaActivity extends BaseBackTextActivity {

    private PtrFrameLayout mPullFrame;
    private GridView mGridView;
    private MediaAdapter mAdapter;
    /**
     * Its checked state decides what a click does: checked clears the selection, unchecked selects
     * everything selectable.
     */
    private CheckedTextView allButton;
    private TextView cancelButton;
    /**
     * Shows the selection count and is hidden whenever nothing is selected.
     */
    private TextView numText;
    private TextView downloadButton;
    /**
     * Read once from the launching intent's "courseId" extra and sent as course_id on every
     * request; it is null if the extra is absent.
     */
    private String courseId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bear_course_media);
        courseId = getIntent().getStringExtra("courseId");
        initView();
        // Only this first load passes POLICY_ON_NET_ERROR; refreshes and retries all pass
        // POLICY_NET_ONLY.
        showLoading();
        getMedias(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
    }

    protected void initView() {
        initBackView();
        titleText.setText("精彩视图");
        rightButton.setVisibility(View.GONE);
        mPullFrame = (PtrFrameLayout) findViewById(R.id.pull_frame);
        mGridView = (GridView) findViewById(R.id.asset_grid);
        allButton = (CheckedTextView) findViewById(R.id.select_all_button);
        cancelButton = (TextView) findViewById(R.id.cancel_button);
        numText = (TextView) findViewById(R.id.num_text);
        downloadButton = (TextView) findViewById(R.id.download_button);
        // Two stretched columns match the adapter's clolumWidth of half the screen width.
        mGridView.setNumColumns(2);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalScrollBarEnabled(false);
        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getMedias(0, 0, CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the grid can't scroll further up, so it
                // doesn't compete with the grid's own scrolling.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mGridView, header);
            }
        });
        // The transparent selector removes the grid's press highlight from rows.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Starts empty, so getCount is 0 until the first successful response replaces the
        // adapter's list.
        mAdapter = new MediaAdapter(this, new ArrayList<BearCourseMedia>());
        mGridView.setAdapter(mAdapter);
        allButton.setOnClickListener(buttonOnClickListener);
        rightButton.setOnClickListener(buttonOnClickListener);
        cancelButton.setOnClickListener(buttonOnClickListener);
        downloadButton.setOnClickListener(buttonOnClickListener);

    }

    OnClickListener buttonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.select_all_button:
                    // Does nothing on an empty list; otherwise allButton's current checked state
                    // picks clearing or selecting.
                    if (mAdapter.list.size() > 0) {
                        if (allButton.isChecked()) {
                            clearSelect();
                        } else {
                            selectAll();
                        }
                    }
                    break;
                case R.id.cancel_button:
                    if (mAdapter.selectList.size() > 0)
                        clearSelect();
                    break;
                case R.id.download_button:
                    // A download needs a non-empty selection, and checkWifi may ask for
                    // confirmation before it starts.
                    if (mAdapter.selectList.size() > 0)
                        checkWifi();
                    break;
            }
        }
    };

    /**
     * Adds each row not yet selected whose status is neither 6 nor 3, so fresh (0) and failed (5)
     * rows are included. Example: statuses [6, 0, 3, 5] with nothing selected add positions 1 and
     * 3, and numText shows 2. The controls change only if the selection ends up non-empty, so a
     * list where every row is 6 or 3 leaves allButton unchecked.
     */
    private void selectAll() {
        for (int i = 0; i < mAdapter.list.size(); i++) {
            BearCourseMedia media = mAdapter.list.get(i);
            // The contains check boxes i and compares values, which keeps both lists free of
            // duplicate positions.
            if (media.status != 6 && media.status != 3 && !mAdapter.selectPosition.contains(i)) {
                mAdapter.selectList.add(media);
                // Both lists grow at the same index, which is what lets download pair item and
                // position by index.
                mAdapter.selectPosition.add(new Integer(i));
            }
        }
        if (mAdapter.selectList.size() > 0) {
            allButton.setChecked(true);
            numText.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            numText.setText(mAdapter.selectList.size() + "");
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties all three selection structures together so they stay aligned; item status is
     * untouched, so rows already downloading still show that state after the rebind.
     */
    private void clearSelect() {
        allButton.setChecked(false);
        mAdapter.selectList.clear();
        mAdapter.selectViewHolder.clear();
        mAdapter.selectPosition.clear();
        mAdapter.notifyDataSetChanged();
        cancelButton.setVisibility(View.INVISIBLE);
        numText.setVisibility(View.INVISIBLE);
    }

    /**
     * Without Wi-Fi, download runs only on the dialog's positive button; any other answer does
     * nothing and keeps the selection.
     */
    private void checkWifi() {
        if (!AppUtils.checkWifiConnection(this)) {
            DialogImpl.getInstance().showDialog(this, null, "没有连接wifi,确定使用移动网络？", new DialogCallBack() {

                @Override
                public void onClick(int what) {
                    switch (what) {
                        case DialogInterface.BUTTON_POSITIVE:
                            download();
                            break;
                    }
                }
            });
        } else {
            download();
        }
    }

    /**
     * Walks the parallel lists by index, starts a download for each usable item, then resets the
     * select-all controls. The lists aren't cleared here; downLoadHandler removes each entry when
     * its result arrives.
     */
    private void download() {
        for (int i = 0; i < mAdapter.selectList.size(); i++) {
            int position = mAdapter.getSelectPosition().get(i);
            BearCourseMedia mb = mAdapter.getSelectList().get(i);
            // Items already downloading or with no source address are skipped and stay in both
            // selection lists, since only downLoadHandler removes entries.
            if (mb.status == 3 || mb.type == 1 && TextUtils.isEmpty(mb.background)
                    || mb.type == 2 && TextUtils.isEmpty(mb.url)) {
                // no address to download from
            } else {
                doDownload(position, mb);
            }
        }
        allButton.setChecked(false);
        numText.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        // The rebind redraws every row from status, so items now at 3 show the downloading label
        // even when no holder was registered for them.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the item downloading, picks its address by type (background for type 1, url for type
     * 2) and asks ImageCacheUtil.downloadOnly for a file. Results come back to downLoadHandler as
     * messages carrying the grid position: what 2 after a successful copy, what 3 after a load or
     * copy failure.
     */
    private void doDownload(final int position, final BearCourseMedia mb) {
        MediaAdapter.ViewHolder holder = mAdapter.selectViewHolder.get(position);
        // A recycled holder may now show another row; the position check changes only the holder
        // still bound to this item.
        if (holder != null && holder.getPosition() == position)
            holder.setDownloading();
        // Setting status before the request starts makes any rebind during the download show the
        // downloading state and makes selectAll skip the item.
        mb.status = 3;
        String downloadUrl = null;
        if (mb.type == 1) {
            downloadUrl = mb.background;
        } else if (mb.type == 2) {
            downloadUrl = mb.url;
        }
        ImageCacheUtil.downloadOnly(this, downloadUrl, new SimpleTarget<File>() {
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                // Status 5 makes later rebinds show the failure label and lets the item be
                // selected again.
                mb.status = 5;

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt("position", position);
                msg.setData(data);
                msg.what = 3;
                downLoadHandler.sendMessage(msg);
            }

            @Override
            public void onResourceReady(final File resource, GlideAnimation<? super File> glideAnimation) {
                // The copy runs on its own single-thread executor; shutdown right after execute
                // lets that thread finish its one task and end.
                ExecutorService copyExecutor = Executors.newSingleThreadExecutor();
                copyExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The downloaded cache file is copied to the item's own directory under
                        // its own file name.
                        File realFile = new File(mb.getDir().getAbsolutePath(), mb.getFileName());
                        boolean result = FileUtil.fileCopy(resource.getAbsolutePath(), realFile.getAbsolutePath());
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putInt("position", position);
                        data.putString("filePath", realFile.getAbsolutePath());
                        msg.setData(data);
                        // Status 6 makes the row and the click handlers use the local file from
                        // then on; a failed copy puts the item back at 5.
                        if (result) {
                            mb.status = 6;
                            msg.what = 2;
                        } else {
                            mb.status = 5;
                            msg.what = 3;
                        }
                        // sendMessage hands the result to the handler's thread, where changing
                        // views is allowed.
                        downLoadHandler.sendMessage(msg);
                    }
                });
                copyExecutor.shutdown();
            }
        }, null);

    }

    /**
     * Built with the no-argument constructor while the activity is being created, so it is bound
     * to the main thread's looper and handles results posted from the copy thread there.
     */
    Handler downLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int progressPosition = msg.getData().getInt("position");
                    float progress = msg.getData().getFloat("progress");
                    break;
                case 2:
                    int position = msg.getData().getInt("position");
                    String filePath = msg.getData().getString("filePath");
                    // Changes the holder only if it still shows this position; otherwise the next
                    // getView reads status 6 and draws the row as downloaded.
                    MediaAdapter.ViewHolder holder = mAdapter.selectViewHolder.get(position);
                    if (holder != null && holder.getPosition() == position) {
                        holder.setDownloaded();
                    }
                    // A finished item leaves the selection. indexOf finds its slot so the
                    // selectList entry at the same index goes, and remove(new Integer(position))
                    // picks the remove(Object) overload, deleting that value rather than the
                    // element at index position.
                    if (mAdapter.selectPosition.contains(new Integer(position))) {
                        int pos = mAdapter.selectPosition.indexOf(position);
                        mAdapter.selectList.remove(pos);
                        mAdapter.selectPosition.remove(new Integer(position));
                    }
                    break;
                case 3:
                    position = msg.getData().getInt("position");
                    holder = mAdapter.selectViewHolder.get(position);
                    if (holder != null && holder.getPosition() == position) {
                        holder.setDownloadError();
                    }
                    // A failed item also leaves the selection, so the user must tick it again to
                    // retry.
                    if (mAdapter.selectPosition.contains(new Integer(position))) {
                        int pos = mAdapter.selectPosition.indexOf(position);
                        mAdapter.selectList.remove(pos);
                        mAdapter.selectPosition.remove(new Integer(position));
                    }
                    break;
            }
        }
    };

    /**
     * Posts to "/bearcamp/material" and either replaces the grid's list (d == 0) or appends to it
     * (any other d). d and fi are sent only when fi is non-zero; every call here passes 0, 0, so
     * the whole list is requested each time.
     */
    private void getMedias(final int d, final int fi, CachePolicy cachePolicy) {
        HttpHelper helper = new HttpHelper(this);
        helper.post(Request.getRequset("/bearcamp/material"), cachePolicy, new AbstractHttpListener() {
            // These fields carry the parsed result from doInBackground to doInUI; list stays null
            // on a failed response, and doInUI reads it only on success.
            int listSize;
            List<BearCourseMedia> list;

            @Override
            public void doInBackground(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(BearCourseMedia.class, "material");
                    // A missing "material" list becomes an empty one, which leads doInUI to the
                    // empty view.
                    if (list == null) {
                        list = new ArrayList<BearCourseMedia>();
                    }
                    for (int i = 0; i < list.size(); i++) {
                        BearCourseMedia media = list.get(i);
                        // Status is rebuilt on every load: items whose file exists become 6 and
                        // all others 0, so earlier 5 and 3 states are not carried over.
                        if (media.isExist()) {
                            media.status = 6;
                        } else {
                            media.status = 0;
                        }
                    }
                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    if (d == 0) {
                        // The selection is cleared before the swap because the stored positions
                        // would otherwise point at rows of the new list.
                        clearSelect();
                        // The adapter takes the list object built in doInBackground itself,
                        // without a copy.
                        mAdapter.list = list;
                        if (mAdapter.list.size() == 0) {
                            showEmpty();
                        } else
                            hideLoading();
                        mPullFrame.refreshComplete();
                    } else {
                        // Appending keeps existing positions unchanged, so the selection stays
                        // valid.
                        mAdapter.list.addAll(list);
                    }
                    if (status != Constants.STATUS_NO_DATA && listSize == 0) {
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // On the first page a failure stops the refresh animation, and the error view
                    // appears only when no rows are shown, so a failed refresh keeps the old list
                    // visible.
                    AppUtils.showMsgCenter(BearCourseMediaActivity.this, response.getMsg());
                    if (d == 0) {
                        mPullFrame.refreshComplete();
                        if (mAdapter.list.size() == 0)
                            showError();
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // tk comes from the logged-in user held by the base screen; the TreeMap keeps the
                // keys sorted by name.
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("tk", loginUser.tk);
                params.put("course_id", courseId);
                if (fi != 0) {
                    params.put("d", d);
                    params.put("fi", fi);
                }
                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        // Returns the pull frame as the view the base screen's loading, empty and error states
        // use.
        return mPullFrame;
    }

    public void showError() {
        // Retry shows the loading state and reloads the whole list from the network only.
        super.showError(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMedias(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    public void showEmpty() {
        // Same network-only reload as showError, offered when the server returned no items.
        super.showEmpty(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getMedias(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    /**
     * Feeds the grid and its sticky headers from list and holds the selection state that the
     * activity reads and edits directly. getHeaderId returns the item's type, so the grid groups
     * neighbouring rows of the same type under one header.
     */
    static class MediaAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
        public List<BearCourseMedia> list;
        private Activity mActivity;
        private LayoutInflater mInflater;
        /**
         * Half the screen width, matching the two stretched columns; applied once when a row is
         * inflated.
         */
        private int clolumWidth;
        /**
         * Holds a holder only for rows that are selected and not downloaded, or downloading, so
         * doDownload and downLoadHandler can change a visible row without a full rebind.
         */
        private SparseArray<ViewHolder> selectViewHolder = new SparseArray<ViewHolder>();
        /**
         * Index i of selectList and index i of selectPosition name the same item; every add and
         * remove in this class changes both.
         */
        public ArrayList<BearCourseMedia> selectList = new ArrayList<BearCourseMedia>();
        public ArrayList<Integer> selectPosition = new ArrayList<Integer>();

        public ArrayList<BearCourseMedia> getSelectList() {
            return selectList;
        }

        public ArrayList<Integer> getSelectPosition() {
            return selectPosition;
        }

        public MediaAdapter(Activity context, List<BearCourseMedia> items) {
            this.list = items;
            this.mActivity = context;
            mInflater = LayoutInflater.from(mActivity);
            clolumWidth = AppUtils.getScreenWidth() / 2;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public long getHeaderId(int position) {
            BearCourseMedia item = getItem(position);
            return item.type;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.bear_course_media_header, parent, false);
                holder = new HeaderViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            BearCourseMedia item = getItem(position);
            // Type 1 gets the first label and any other type the second, matching the
            // image-or-video split in getView.
            holder.textView.setText(item.type == 1 ? "照片" : "视频");
            return convertView;
        }

        @Override
        public BearCourseMedia getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BearCourseMedia media = list.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mActivity, R.layout.item_bear_media, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
                holder.videoPlayButton = (ImageView) convertView.findViewById(R.id.video_play_button);
                holder.selBox = (CheckBox) convertView.findViewById(R.id.sel_box);
                holder.hadDownloadText = (TextView) convertView.findViewById(R.id.had_download_text);
                holder.notDownloadText = (TextView) convertView.findViewById(R.id.not_download_text);
                holder.downloadingText = (TextView) convertView.findViewById(R.id.downloading_text);
                holder.imageView.getLayoutParams().width = clolumWidth;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.setPosition(position);
            ImageCacheUtil.bindImage(mActivity, holder.imageView, media.background, "media", R.drawable.lordara_item_bg);
            // The old listener is removed before the setChecked calls below; a recycled row still
            // carries the listener for its previous position, which would otherwise add or remove
            // the wrong item.
            holder.selBox.setOnCheckedChangeListener(null);

            // Downloading rows register their holder so a finished download can update them;
            // downloaded and failed rows are dropped from the map.
            if (media.status == 3) {
                selectViewHolder.put(position, holder);
                holder.setDownloading();
            } else if (media.status == 6) {
                holder.setDownloaded();
                selectViewHolder.remove(position);
            } else if (media.status == 5) {
                holder.setDownloadError();
                // A failed row's box shows whether it is selected again, but its holder isn't
                // registered, so doDownload finds none and the row relies on the rebind in
                // download.
                holder.selBox.setChecked(selectPosition.contains(position));
                selectViewHolder.remove(position);
            } else {
                holder.setNotDownload();
                // A selected fresh row registers its holder so doDownload can switch it to
                // downloading at once.
                if (selectPosition.contains(position)) {
                    holder.selBox.setChecked(true);
                    selectViewHolder.put(position, holder);
                } else {
                    holder.selBox.setChecked(false);
                    selectViewHolder.remove(position);
                }
            }
            // For type 1 a tap on the image opens ImageActivity; any other type shows the play
            // button, which opens VideoPlayerActivity. Either one gets the local file once status
            // is 6, otherwise the remote address.
            if (media.type == 1) {
                holder.videoPlayButton.setVisibility(View.GONE);
                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (media.status == 6) {
                            Intent intent = new Intent(mActivity, ImageActivity.class);
                            intent.putExtra("url", media.getRealFile().getAbsolutePath());
                            mActivity.startActivity(intent);
                            mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                        } else {
                            Intent intent = new Intent(mActivity, ImageActivity.class);
                            intent.putExtra("url", media.background);
                            mActivity.startActivity(intent);
                            mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                        }

                    }
                });
            } else {
                holder.videoPlayButton.setVisibility(View.VISIBLE);
                holder.videoPlayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        if (media.status == 6) {
                            intent = new Intent(mActivity, VideoPlayerActivity.class);
                            intent.putExtra("playUrl", media.getRealFile().getAbsolutePath());
                            mActivity.startActivity(intent);
                        } else {
                            intent = new Intent(mActivity, VideoPlayerActivity.class);
                            intent.putExtra("playUrl", media.url);
                            mActivity.startActivity(intent);
                        }
                    }
                });
            }
            // A final copy lets the listener below register this holder when the box is ticked.
            final ViewHolder holder1 = holder;
            holder.selBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A tick on an item with no address is undone at once with a message, so such
                    // an item never enters the selection.
                    if (media.type == 1 && TextUtils.isEmpty(media.background)) {
                        AppUtils.showMsgCenter(mActivity, "无效的地址");
                        buttonView.setChecked(isChecked ? false : true);
                    } else if (media.type == 2 && TextUtils.isEmpty(media.url)) {
                        AppUtils.showMsgCenter(mActivity, "无效的地址");
                        buttonView.setChecked(isChecked ? false : true);
                    } else if (isChecked) {
                        // The contains guards stop a repeated add or remove of the same position
                        // from unbalancing the lists.
                        if (!selectPosition.contains(position)) {
                            selectList.add(media);
                            selectViewHolder.put(position, holder1);
                            selectPosition.add(new Integer(position));
                            ((BearCourseMediaActivity) mActivity).setNumText();
                        }
                    } else {
                        if (selectPosition.contains(position)) {
                            // remove(media) deletes by equality, and remove(new Integer(position))
                            // deletes the value rather than the element at that index.
                            selectList.remove(media);
                            selectViewHolder.remove(position);
                            selectPosition.remove(new Integer(position));
                            ((BearCourseMediaActivity) mActivity).setNumText();
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Holds one row's views and the position it was last bound to. The four state methods set
         * which labels and the checkbox are visible; the box appears only for not-downloaded and
         * failed rows, so only those can be ticked.
         */
        static class ViewHolder {
            ImageView imageView;
            ImageView videoPlayButton;
            CheckBox selBox;
            TextView hadDownloadText;
            TextView notDownloadText;
            TextView downloadingText;
            /**
             * Updated on every bind and compared with a target position to tell whether a recycled
             * holder now shows another row.
             */
            private int position;

            public void setPosition(int position) {
                this.position = position;
            }

            public int getPosition() {
                return position;
            }

            public void setDownloading() {
                hadDownloadText.setVisibility(View.GONE);
                notDownloadText.setVisibility(View.GONE);
                downloadingText.setVisibility(View.VISIBLE);
                selBox.setVisibility(View.GONE);
            }

            public void setDownloaded() {
                hadDownloadText.setVisibility(View.VISIBLE);
                notDownloadText.setVisibility(View.GONE);
                downloadingText.setVisibility(View.GONE);
                selBox.setVisibility(View.GONE);
            }

            public void setNotDownload() {
                hadDownloadText.setVisibility(View.GONE);
                notDownloadText.setVisibility(View.VISIBLE);
                notDownloadText.setText("未下载");
                downloadingText.setVisibility(View.GONE);
                selBox.setVisibility(View.VISIBLE);
            }

            public void setDownloadError() {
                hadDownloadText.setVisibility(View.GONE);
                notDownloadText.setVisibility(View.VISIBLE);
                // Shares the label view with setNotDownload and only changes its text.
                notDownloadText.setText("下载失败");
                downloadingText.setVisibility(View.GONE);
                selBox.setVisibility(View.VISIBLE);
            }
        }

        static class HeaderViewHolder {
            public TextView textView;
        }
    }

    /**
     * Called by the adapter after each tick or untick. allButton is checked only when the
     * selection size equals list's size. Example: with 5 rows, 5 selected checks it, and 3
     * selected unchecks it and shows 3. With nothing selected the count and the cancel button are
     * hidden.
     */
    public void setNumText() {
        if (mAdapter.selectList.size() > 0) {
            if (mAdapter.selectList.size() == mAdapter.list.size()) {
                allButton.setChecked(true);
            } else {
                allButton.setChecked(false);
            }
            numText.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            numText.setText(mAdapter.selectList.size() + "");
        } else {
            allButton.setChecked(false);
            cancelButton.setVisibility(View.INVISIBLE);
            numText.setVisibility(View.INVISIBLE);
        }
    }
}
