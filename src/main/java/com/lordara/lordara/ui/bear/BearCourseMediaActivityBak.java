/*
 * Shows a course's media items in a three-column grid, lets the user check items and download them
 * to local files, and shows each item's download state in its cell. getMedias posts a material
 * request for the course, marks each returned item downloaded or not by whether its file exists,
 * and then replaces or extends the adapter's list. The adapter's checkbox listener fills two
 * parallel lists, selectList and selectPosition, and the selection bar's download button hands
 * them to doDownload one item at a time. Each download runs through DLManager, and its callbacks
 * set the item's status and send messages to a DownLoadHandler. That handler updates the cell's
 * holder or redraws the whole grid.
 */
package com.lordara.lordara.ui.bear;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.net.downloader.bizs.DLManager;
import com.lordara.libs.net.downloader.interfaces.SimpleDListener;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.model.BearCourseMedia;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.discovery.VideoPlayerActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.list.LoadMoreScollView;
import com.lordara.lordara.view.list.PullMoreGridFrame;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class BearCourseMediaActivityBak extends BaseBackTextActivity {

    /**
     * Read once from the launching intent and sent as course_id with every material request.
     */
    private String courseId;

    private PullMoreGridFrame mPullFrame;
    private LoadMoreScollView loadMoreView;
    private GridView mGridView;
    MediaAdapter mAdapter;

    private TextView cancelButton, numText, downloadButton;

    /**
     * Checked items in the order they were checked. selectPosition holds each item's grid position
     * at the same index, and download pairs the two lists by index, so they are always added to
     * and removed from together.
     */
    private List<BearCourseMedia> selectList = new ArrayList<>();
    private List<Integer> selectPosition = new ArrayList<>();

    /**
     * The views are built before the first request so the adapter and loading target exist when
     * the response arrives. This first load passes POLICY_ON_NET_ERROR, while refreshes and
     * retries pass POLICY_NET_ONLY.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bear_course_media);

        courseId = getIntent().getStringExtra("courseId");

        initView();
        showLoading();

        getMedias(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
    }

    /**
     * Wires the pull frame's inner grid, the selection bar and the adapter. The adapter starts on
     * an empty list, so the grid shows no cells until the first response replaces that list.
     */
    protected void initView() {
        initBackView();
        titleText.setText("影视资料");
        rightButton.setVisibility(View.GONE);

        mPullFrame = (PullMoreGridFrame) findViewById(R.id.pull_frame);

        cancelButton = (TextView) findViewById(R.id.cancel_button);
        numText = (TextView) findViewById(R.id.num_text);
        downloadButton = (TextView) findViewById(R.id.download_button);

        loadMoreView = mPullFrame.getGridView();
        mGridView = loadMoreView.getGridView();
        // Three columns match the adapter's cell side of screen width / 3. A 1080-pixel-wide
        // screen gives 360-pixel square images.
        mGridView.setNumColumns(3);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalScrollBarEnabled(false);

        mPullFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull refresh reloads from the start, so load-more is switched back on in case
                // an earlier page had ended it with doneNoData.
                loadMoreView.setDoMoreEnable(true);
                getMedias(0, 0, CachePolicy.POLICY_NET_ONLY);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is only allowed while the grid is at its top, so a downward drag in
                // mid-list scrolls the grid instead.
                return loadMoreView.isTop();
            }
        });
        loadMoreView.setOnMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more asks for an appended page with d=1 and the cursor from getLastFI.
                // getParams sends d and fi only when that cursor is nonzero.
                getMedias(1, mAdapter.getLastFI(), CachePolicy.POLICY_NOCACHE);
            }
        });
        // A transparent selector removes the default pressed highlight on cells.
        mGridView.setSelector(new ColorDrawable(0));

        mAdapter = new MediaAdapter(this, new ArrayList<BearCourseMedia>());
        mGridView.setAdapter(mAdapter);

        rightButton.setOnClickListener(buttonOnClickListener);
        cancelButton.setOnClickListener(buttonOnClickListener);
        downloadButton.setOnClickListener(buttonOnClickListener);
    }

    /**
     * Handles the selection bar. Cancel empties both selection lists and redraws, so every visible
     * checkbox shows unchecked. Download starts downloads for the current selection. Both buttons
     * do nothing while nothing is selected.
     */
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_button:
                    if (selectList.size() > 0) {
                        selectList.clear();
                        selectPosition.clear();
                        mAdapter.notifyDataSetChanged();
                        numText.setText("");
                    }
                    break;
                case R.id.download_button:
                    if (selectList.size() > 0) {
                        checkWifi();
                        // The counter is cleared right away. The selection lists are only drained
                        // later, by each download's finish or error callback.
                        numText.setText("");
                    }
                    break;
            }
        }
    };

    /**
     * On wifi the download starts at once. Otherwise the user is asked first, and only the
     * positive button starts it, so dismissing the dialog leaves the selection as it was.
     */
    private void checkWifi() {
        if (!AppUtils.checkWifiConnection(this)) {
            DialogImpl.getInstance().showDialog(this, null, "没有连接wifi,确定使用移动网络？", new DialogCallBack() {
                @Override
                public void onClick(int what) {
                    switch (what) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // 确定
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
     * Walks the selection by index and pairs each item with the grid position it was checked at.
     * The redraw afterwards lets off-screen cells show the new downloading status when they are
     * bound. The lists are not cleared here, because each item leaves them in its own finish or
     * error callback.
     */
    private void download() {
        for (int i = 0; i < selectList.size(); i++) {
            int position = selectPosition.get(i);
            BearCourseMedia mb = selectList.get(i);

            // Null when the cell is not on screen at this moment.
            MediaAdapter.ViewHolder holder = getViewHolder(position);
            doDownload(position, mb, holder);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Starts one download into a temporary file in the item's directory and tracks the item's
     * status: 3 while downloading, 6 once finished, 0 after an error. A new handler is made for
     * each item and bound to the holder found now, so the handler's updates go to that cell.
     */
    private void doDownload(final int position, final BearCourseMedia mb, final MediaAdapter.ViewHolder holder) {
        final DownLoadHandler handler = new DownLoadHandler(position, holder);

        // 不在可见区域的条目没有 holder，由 notifyDataSetChanged 刷新状态
        if (holder != null) {
            holder.setDownloading();
        }

        // Set before dlStart so that the redraw at the end of download already shows this item as
        // downloading.
        mb.status = 3;

        // Images download their background URL and videos their url. The checkbox listener refuses
        // to select an item whose matching field is empty. Any other type leaves the URL null.
        String downloadUrl = null;
        if (mb.type == 1) {
            downloadUrl = mb.background;
        } else if (mb.type == 2) {
            downloadUrl = mb.url;
        }

        DLManager.getInstance(BearCourseMediaActivityBak.this).dlStart(
                downloadUrl,
                mb.getDir().getAbsolutePath(),
                mb.getTempFileName(),

                new SimpleDListener() {
                    // Total size reported by onStart, used as the divisor for the progress
                    // percentage.
                    int fileLength;

                    @Override
                    public void onStart(String fileName, String realUrl, int fileLength) {
                        this.fileLength = fileLength;

                        mb.status = 3;
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Progress is only computed and posted while the cell is on screen, so the
                        // item's stored progress does not change while it is scrolled away.
                        if (isCurrentListViewItemVisible(position)) {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            // Float division turns bytes into a whole percentage: 2,500,000 of
                            // 10,000,000 bytes gives 25.
                            int i = (int) (((float) progress / (float) fileLength) * 100f);
                            mb.setProgress(i);

                            data.putFloat("progress", i);
                            msg.setData(data);
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFinish(File file) {
                        mb.status = 6;

                        // The finished download, saved under the temporary name, is renamed to the
                        // item's file name in the same directory.
                        File realFile = new File(mb.getDir().getAbsolutePath(), mb.getFileName());
                        file.renameTo(realFile);

                        // Only a visible cell is sent message 2, which switches its holder to the
                        // downloaded label. An off-screen cell shows that label from status 6 the
                        // next time getView binds it.
                        if (isCurrentListViewItemVisible(position)) {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("filePath", realFile.getAbsolutePath());
                            msg.setData(data);
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }

                        if (selectList.contains(mb)) {
                            selectList.remove(mb);
                        }

                        // new Integer makes List.remove take the Object overload and remove the
                        // matching value. Passing a plain int would remove by index instead.
                        if (selectPosition.contains(new Integer(position))) {
                            selectPosition.remove(new Integer(position));
                        }
                    }

                    @Override
                    public void onError(int status, String error) {
                        // A failed item goes back to not downloaded and leaves the selection. The
                        // redraw shows its checkbox again, so it can be checked for a retry.
                        mb.status = 0;
                        if (selectList.contains(mb)) {
                            selectList.remove(mb);
                        }

                        if (selectPosition.contains(new Integer(position))) {
                            selectPosition.remove(new Integer(position));
                        }
                        // Message 3 redraws the whole grid, which also covers a cell whose holder
                        // was null when the download started.
                        handler.sendEmptyMessage(3);
                    }
                }
        );
    }

    /**
     * Maps an adapter position to the grid's child index. With first visible position 12, position
     * 14 is child 2. A position outside the visible range has no child, so the result is null. A
     * child's tag is the ViewHolder set in getView.
     */
    private MediaAdapter.ViewHolder getViewHolder(int position) {
        int childPosition = position - mGridView.getFirstVisiblePosition();
        View view = mGridView.getChildAt(childPosition);
        if (view == null) {
            return null;
        }
        return (MediaAdapter.ViewHolder) view.getTag();
    }

    /**
     * Checked against the grid's visible range at the moment each callback fires, not when the
     * download started.
     */
    private boolean isCurrentListViewItemVisible(int position) {
        int first = mGridView.getFirstVisiblePosition();
        int last = mGridView.getLastVisiblePosition();
        if (first <= position && position <= last) {
            return true;
        }
        return false;
    }

    /**
     * d is 0 for a fresh load that replaces the list and 1 for a page appended to it. fi is the
     * paging cursor, and cachePolicy is passed to HttpHelper. doInBackground parses the response
     * and tags each item, then doInUI applies the result to the adapter, the load-more footer and
     * the empty or error views.
     */
    private void getMedias(final int d, final int fi, final CachePolicy cachePolicy) {
        HttpHelper http = new HttpHelper(this);

        http.post(Request.getRequset("/bearcamp/material"), cachePolicy, new AbstractHttpListener() {
            List<BearCourseMedia> list;
            int listSize;

            @Override
            public void doInBackground(Request request, Response response) {
                // On a status below success, list and listSize keep null and 0. doInUI's failure
                // branch does not read them.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    list = response.listFrom(BearCourseMedia.class, "material");
                    // A missing material array becomes an empty list, so doInUI treats it as a
                    // page with no items.
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    for (int i=0; i<list.size(); i++) {
                        BearCourseMedia mb = list.get(i);
                        // Each reload sets every item's status only from whether its file already
                        // exists: 6 if it does, 0 if it does not.
                        if (mb.isExist()) {
                            mb.status = 6;
                        } else {
                            mb.status = 0;
                        }
                    }

                    listSize = list.size();
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    // A fresh load replaces the list and chooses between the empty view and the
                    // content. An append adds to the existing list instead.
                    if (d == 0) {
                        mAdapter.list = list;

                        if (mAdapter.list.size() == 0) {
                            showEmpty();
                        } else {
                            hideLoading();
                        }

                        mPullFrame.refreshComplete();
                    } else {
                        mAdapter.list.addAll(list);
                    }

                    // 接口返回2或本次没有数据时，表示没有更多数据
                    if (status == Constants.STATUS_NO_DATA || listSize == 0) {
                        // Ends load-more until a pull refresh or a retry from the empty or error
                        // view switches it back on.
                        loadMoreView.doneNoData();
                    } else {
                        loadMoreView.doneMore();
                    }

                    mAdapter.notifyDataSetChanged();
                } else {
                    AppUtils.showMsgCenter(BearCourseMediaActivityBak.this, response.getMsg());

                    // A failed fresh load stops the refresh spinner but shows the error view only
                    // when no items are on screen, so a failed pull over existing items keeps them
                    // visible.
                    if (d == 0) {
                        mPullFrame.refreshComplete();

                        if (mAdapter.list.size() == 0) {
                            // 这种情况就是显示出错了
                            showError();
                        }
                    } else {
                        // A failed append marks the footer as failed and leaves the items already
                        // loaded in place.
                        loadMoreView.doneError();
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                params.put("course_id", courseId);
                if(fi != 0){
                    params.put("d", d);
                    params.put("fi", fi);
                }

                return params;
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        return mPullFrame;
    }

    /**
     * The error view's retry does the same fresh network-only reload as a pull refresh, and
     * switches load-more back on first.
     */
    public void showError() {
        super.showError(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();

                loadMoreView.setDoMoreEnable(true);
                getMedias(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    /**
     * 显示空页面，点击后重新加载
     */
    public void showEmpty() {
        super.showEmpty(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();

                loadMoreView.setDoMoreEnable(true);
                getMedias(0, 0, CachePolicy.POLICY_NET_ONLY);
            }
        });
    }

    /**
     * Binds each item to a square image cell whose label and checkbox follow the item's status,
     * and keeps selectList and selectPosition in step with the checkboxes. getMedias replaces or
     * appends to its list.
     */
    class MediaAdapter extends SimpleBaseAdapter<BearCourseMedia> {
        /**
         * Cell side in pixels, one third of the screen width to match the three grid columns.
         */
        private int clolumWidth = AppUtils.getScreenWidth() / 3;

        public MediaAdapter(Activity context, List<BearCourseMedia> list) {
            super(context, list);
        }

        @Override
        public int getCount() {
            // A null list counts as zero cells.
            int count = 0;
            if (list != null) {
                count = list.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BearCourseMedia media = list.get(position);

            ViewHolder holder = null;
            // A new cell inflates the layout and keeps its views in a ViewHolder tag. A recycled
            // cell reuses that tag, so every binding below must reset what an earlier item set.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mActivity, R.layout.item_bear_media, null);

                holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
                holder.videoPlayButton = (ImageView) convertView.findViewById(R.id.video_play_button);
                holder.selBox = (CheckBox) convertView.findViewById(R.id.sel_box);
                holder.hadDownloadText = (TextView) convertView.findViewById(R.id.had_download_text);
                holder.notDownloadText = (TextView) convertView.findViewById(R.id.not_download_text);
                holder.downloadingText = (TextView) convertView.findViewById(R.id.downloading_text);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(clolumWidth, clolumWidth);
                holder.imageView.setLayoutParams(params);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The image always comes from the remote background URL, whatever the item's type or
            // download state.
            ImageCacheUtil.bindImage(this.mActivity, holder.imageView, media.background, "auto", R.drawable.lordara_item_bg);

            // The previous row's listener is taken off first, so setting this row's box does not
            // change that row's selection.
            holder.selBox.setOnCheckedChangeListener(null);
            // Status 3 shows the downloading label and status 6 the downloaded label. Any other
            // value shows the not-downloaded label with the box checked while the item is selected.
            if (media.status == 3) {
                holder.setDownloading();
            } else if (media.status == 6) {
                holder.setDownloaded();
            } else {
                holder.hadDownloadText.setVisibility(View.GONE);
                holder.notDownloadText.setVisibility(View.VISIBLE);
                holder.downloadingText.setVisibility(View.GONE);

                holder.selBox.setVisibility(View.VISIBLE);
                holder.selBox.setChecked(selectList.contains(media));
            }


            // Type 1 opens the picture in ImageActivity when the image is tapped. Any other type
            // shows a play button that opens VideoPlayerActivity. Both pass the local file once
            // the status is 6 and the remote URL otherwise.
            if (media.type == 1) {
                // 图片
                holder.videoPlayButton.setVisibility(View.GONE);

                holder.imageView.setOnClickListener(new View.OnClickListener() {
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
                holder.videoPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (media.status == 6) {
                            Intent intent = new Intent(mActivity, VideoPlayerActivity.class);
                            intent.putExtra("playUrl", media.getRealFile().getAbsolutePath());
                            mActivity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mActivity, VideoPlayerActivity.class);
                            intent.putExtra("playUrl", media.url);
                            mActivity.startActivity(intent);
                        }
                    }
                });
            }

            holder.selBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean flag = false;
                    if (media.type == 1 && TextUtils.isEmpty(media.background)) {
                        AppUtils.showMsgCenter(mActivity, "无效的地址");
                        flag = true;
                    } else if (media.type == 2 && TextUtils.isEmpty(media.url)) {
                        AppUtils.showMsgCenter(mActivity, "无效的地址");
                        flag = true;
                    }

                    if (flag) {
                        if (isChecked) {
                            buttonView.setChecked(false);
                        } else {
                            buttonView.setChecked(true);
                        }

                        return;
                    }

                    // A valid check adds the item and its position only once, and an uncheck
                    // removes both. numText shows the running count, so checking a third item
                    // shows 3.
                    if (isChecked) {
                        if (!selectList.contains(media)) {
                            selectList.add(media);
                            selectPosition.add(new Integer(position));
                            numText.setText(selectList.size() + "");
                        }
                    } else {
                        if (selectList.contains(media)) {
                            selectList.remove(media);
                            selectPosition.remove(new Integer(position));
                            numText.setText(selectList.size() + "");
                        }
                    }
                }
            });

            return convertView;
        }

        public int getLastFI() {
            int l = list.size();
            if (l > 0) {
                return 0;
            }
            return 0;
        }

        /**
         * Cached views of one cell. setDownloading and setDownloaded each show one of the three
         * labels and hide the checkbox, so an item in either state cannot be selected from its
         * cell.
         */
        class ViewHolder {
            private ImageView imageView;
            private ImageView videoPlayButton;
            private CheckBox selBox;

            private TextView hadDownloadText;
            private TextView notDownloadText;
            private TextView downloadingText;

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
        }
    }

    /**
     * Message 1 carries a progress percentage that is only logged, message 2 marks the bound
     * holder as downloaded, and message 3 redraws the grid. The holder is the one found when the
     * download started and is null if the cell was off screen then. Because the no-argument
     * Handler constructor is used, messages are handled on the looper of the thread that called
     * doDownload.
     */
    class DownLoadHandler extends Handler {
        int position;
        MediaAdapter.ViewHolder holder;

        public DownLoadHandler(int position, MediaAdapter.ViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    float progress = msg.getData().getFloat("progress");
                    AppUtils.log("progree" + progress);
                    break;
                case 2:
                    msg.getData().getString("filePath");
                    if (holder != null) {
                        holder.setDownloaded();
                    }
                    break;
                case 3:
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
}
