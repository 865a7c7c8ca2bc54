/*
 * Shows a user's photo album as a two-column, pull-to-refresh grid, filled either from a UserAlbum
 * passed in the fragment arguments or from the /gallery/photo/list request. For the user's own
 * album (userId 0) the first cell is an add-photo tile: it opens a one-photo picker, the result is
 * cropped with UCrop, and the file goes to Qiniu storage with a token from UploadTokenGetHelper.
 * The resulting URL is then registered through /gallery/photo/put, and the grid is patched or
 * reloaded. Delete and set-cover modes are switched together with the host UserAlbumPicsActivity;
 * they turn on checkboxes whose selectPic list feeds the delete and cover requests. Each
 * successful change sets change, and onStop then posts the updated album on the EventBus.
 */
package com.lordara.lordara.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lordara.libs.dialog.ActionSheetDialog;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.AlbumInfo;
import com.lordara.lordara.bean.UserAlbum;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.ui.adapter.SimpleBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.crop.UCrop;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;
import com.lordara.lordara.view.list.LoadMoreScollView;
import com.lordara.lordara.view.list.PullMoreGridFrame;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class GridAlbumFragment extends BaseFragment {

    /**
     * Scroll wrapper inside the pull frame. Its load-more is turned off; it is used for the
     * top-of-list check and the done states.
     */
    private LoadMoreScollView loadMoreView;


    private PullMoreGridFrame mPullFrame;
    private GridView picGridView;

    private AlbumPicslistAdapter adapter;
    private UserAlbum userAlbum;
    /**
     * Set to true after a successful cover change, delete or upload. onStop reads it to decide
     * whether to broadcast the album.
     */
    private boolean change;
    /**
     * Holds the picker's local paths until an upload finishes. doSuccess then overwrites the slot
     * with the remote URL, so addpiclist and the new grid item read URLs from it.
     */
    private List<String> uploadPics = new ArrayList<String>();//上传的图片
    /**
     * 0 means the user's own album: the add tile is shown, no user_id is sent, and an empty result
     * hides the loading view instead of showing the empty view.
     */
    private int userId;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pull_gridview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userId = getArguments().getInt("userId", 0);
        initView();
        // An album passed in the arguments is shown at once, with no first network fetch.
        if (getArguments().getSerializable("userAlbum") != null) {
            userAlbum = (UserAlbum) getArguments().getSerializable("userAlbum");
        }
        if (userAlbum == null) {
            showLoading();
            // Posting the fetch to a Handler runs it in a later pass of the message loop, after
            // the view setup above has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getPictureList(0, 0, CachePolicy.POLICY_ON_NET_ERROR);
                }
            });
        } else {
            // The adapter shares the album's own list object. Later inserts into photo_list and
            // removals in removeSel therefore change both at once.
            adapter.list = userAlbum.getPhoto_list();
            adapter.notifyDataSetChanged();

        }

    }


    private void initView() {
        mPullFrame = (PullMoreGridFrame) findViewById(R.id.pull_frame);
        mPullFrame.setBackgroundColor(Color.WHITE);
        picGridView = (GridView) findViewById(R.id.gv_album_pics);
        loadMoreView = mPullFrame.getGridView();
        loadMoreView.setDoMoreEnable(false);
        // The grid found by id is replaced with the one owned by the load-more wrapper; the
        // adapter and selector are set on that one.
        picGridView = loadMoreView.getGridView();
        picGridView.setNumColumns(2);

        mPullFrame.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh may start only while the grid is scrolled to the top.
                return loadMoreView.isTop();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A manual refresh skips the cache and always asks the network.
                getPictureList(0, 0, CachePolicy.POLICY_NOCACHE);
            }
        });
        picGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new AlbumPicslistAdapter(mActivity, null);
        // Only the user's own album shows the add-photo tile. Other users' albums show photos
        // only.
        if (userId != 0)
            adapter.setShowImage(false);
        else adapter.setShowImage(true);
        picGridView.setAdapter(adapter);

        adapter.setAddPhotoOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (userAlbum != null) {
                    // A max_count of 0 means no limit. For example, max 30 with cur 30 shows the
                    // limit message instead of opening the picker.
                    if (userAlbum.getMax_count() != 0 && userAlbum.getCur_count() >= userAlbum.getMax_count())
                        AppUtils.showMsg(mActivity, "最多上传" + userAlbum.getMax_count() + "张照片");
                    else {
                        PhotoPickerIntent intent = new PhotoPickerIntent(mActivity);
                        intent.setShowCamera(true);//是否显示拍照
                        // Only one photo may be picked; the crop and upload code reads only slot 0
                        // of uploadPics.
                        intent.setPhotoCount(1);//最大选择图片
                        startActivityForResult(intent, Constants.CODE_ALBUM);
                    }
                } else AppUtils.showMsg(mActivity, "相册数据异常");

            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Event code 4 carries the changed album to subscribers. Nothing is posted if no cover,
        // delete or upload succeeded.
        if (change && userAlbum != null) {
            AppBusEvent.UserEvent userEvent = new AppBusEvent.UserEvent(4);
            userEvent.userAlbum = userAlbum;
            EventBus.getDefault().post(userEvent);
        }
    }


    public void showMenuDilog() {
        // The menu is ignored while a selection mode is already on.
        if (adapter.isShowDeleteCheked ||adapter.isShowSetCheked)
            return;
        new ActionSheetDialog(mActivity)
                .addSheetItem("更换相册封面", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // Each item checks for photos before entering its mode, so an
                                // empty album never shows checkboxes.
                                if (userAlbum.getPhoto_list() == null || userAlbum.getPhoto_list().size() == 0) {
                                    AppUtils.showMsg(mActivity, "没有照片可以设置成封面");
                                } else showSetLayout();
                            }
                        })
                .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                if (userAlbum.getPhoto_list() == null || userAlbum.getPhoto_list().size() == 0) {
                                    AppUtils.showMsg(mActivity, "没有照片可以删除了");
                                } else showdeleteLayout();
                            }
                        })
                .builder()
                .show();
    }

    public void deletePhoto() {
        // Deleting needs at least one checked photo; the request is sent with the network-only
        // policy.
        if (adapter.selectPic.size() == 0)
            AppUtils.showMsg(mActivity, "未选择要删除的照片");
        else deleteAlbumPicture(CachePolicy.POLICY_NET_ONLY);
    }


    public void setCover() {
        // Setting the cover needs exactly one checked photo. Set mode keeps at most one in
        // selectPic.
        if (adapter.selectPic.size() == 0)
            AppUtils.showMsg(mActivity, "未选择要设置封面的照片");
        else setCoverAlbumPicture(CachePolicy.POLICY_NET_ONLY);
    }


    public int getSize() {
        // Counts grid cells, not photos. For example, 5 photos in the own album outside any mode
        // give 6, because of the add tile.
        return adapter == null ? 0 : adapter.getCount();
    }

    public void showdeleteLayout() {
        ((UserAlbumPicsActivity) mActivity).showdeleteLayout();
        // Entering a mode hides the add tile, so every photo shifts down one position in the grid.
        adapter.showDeleteSelect(true);
        adapter.notifyDataSetChanged();
    }

    public void showSetLayout() {
        ((UserAlbumPicsActivity) mActivity).showSetLayout();
        adapter.showSetSelect(true);
        adapter.notifyDataSetChanged();
    }

    public void cancel() {
        ((UserAlbumPicsActivity) mActivity).cancel();
        // Turns off both modes and drops the selection, returning the grid to normal browsing with
        // the add tile.
        adapter.showDeleteSelect(false);
        adapter.showSetSelect(false);
        adapter.clearSel();
        adapter.notifyDataSetChanged();
    }

    public UserAlbum getUserAlbum() {
        return userAlbum;
    }

    public boolean showDelete() {
        return adapter.isDeleteShow();
    }


    public boolean showSetCover() {
        return adapter.isSetShow();
    }

    /**
     * Grid adapter that can prepend an add-photo tile and can show checkboxes in delete or
     * single-choice cover mode.
     */
    static class AlbumPicslistAdapter extends SimpleBaseAdapter<AlbumInfo> {
        private boolean isShowDeleteCheked;
        private boolean isShowSetCheked;
        private int picHeight;
        private int picWidth;

        /**
         * Public so the fragment's requests can read the checked photos. Entries are the same
         * objects as in list, so removal works by equality.
         */
        public List<AlbumInfo> selectPic = new ArrayList<AlbumInfo>();
        private OnClickListener addPhotoOnClickListener;
        private boolean showImage = true;

        public AlbumPicslistAdapter(Activity context, List<AlbumInfo> list) {
            super(context, list);
            picWidth = AppUtils.getScreenWidth() / 2;
            // Cells are half the screen wide with a 375:400 ratio. For example, a 1080 px screen
            // gives 540 wide and 576 tall.
            picHeight = (int) (picWidth / 375d * 400d);

        }

        public void setShowImage(boolean showImage) {
            this.showImage = showImage;
        }

        public void setAddPhotoOnClickListener(OnClickListener addPhotoOnClickListener) {
            this.addPhotoOnClickListener = addPhotoOnClickListener;
        }

        @Override
        public int getCount() {
            // Adds one cell for the add tile only outside both modes and when showImage is on. For
            // example, 3 photos give 4 normally and 3 in delete mode; a null list gives 1 or 0.
            return list != null ? (!isShowDeleteCheked && !isShowSetCheked && showImage ? list.size() + 1 : list.size()) : (!isShowDeleteCheked && !isShowSetCheked && showImage ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_album_pics, null);

                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.image = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.select = (CheckBox) convertView.findViewById(R.id.v_selected);

                // The cell size is set once, when a view is first inflated. Recycled views keep
                // it.
                RelativeLayout.LayoutParams al = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                al.height = picHeight;
                al.width = picWidth;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The old listener is cleared before setChecked below. Otherwise a recycled row's
            // listener would fire and change selectPic for a different photo.
            holder.select.setOnCheckedChangeListener(null);

            // Position 0 is the add tile only in normal mode with showImage. It returns early, and
            // the photo branch resets the background, scale type and click listener when that view
            // is reused.
            if (!isShowDeleteCheked && !isShowSetCheked && showImage && position == 0) {
                holder.select.setVisibility(View.GONE);
                holder.image.setBackgroundColor(Color.WHITE);
                holder.image.setScaleType(ImageView.ScaleType.CENTER);
                holder.image.setImageResource(R.drawable.user_addphoto_ico);
                holder.image.setOnClickListener(addPhotoOnClickListener);
                return convertView;
            }
            // Skips the add tile's slot. For example, grid position 1 maps to list index 0 in
            // normal mode and to index 1 in a selection mode.
            final AlbumInfo ap = list.get(!isShowDeleteCheked && !isShowSetCheked && showImage ? position - 1 : position);
            String imageUrl = ap.getUrl();
            holder.image.setBackgroundResource(R.drawable.lordara_item_bg);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageCacheUtil.bindImage(mActivity, holder.image, imageUrl, "media");
            holder.image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ImagePagerActivity.class);
                    ArrayList<String> imageList = new ArrayList<String>();
                    // The pager gets every photo URL, and the start index uses the same tile
                    // offset as the list lookup.
                    for (AlbumInfo albumInfo : list) {
                        imageList.add(albumInfo.getUrl());
                    }
                    intent.putExtra("position", !isShowDeleteCheked && !isShowSetCheked && showImage ? position - 1 : position);
                    intent.putExtra("imageList", imageList);
                    mActivity.startActivity(intent);

                }
            });
            if (isShowDeleteCheked || isShowSetCheked) {
                holder.select.setVisibility(View.VISIBLE);
                // Checkbox state is rebuilt from selectPic on each bind, so scrolling keeps
                // selections.
                if (selectPic.contains(ap))
                    holder.select.setChecked(true);
                else holder.select.setChecked(false);
                holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                            if (isShowSetCheked) {
                                selectPic.clear();
                                selectPic.add(ap);
                                notifyDataSetChanged();
                            } else selectPic.add(ap);
                        else selectPic.remove(ap);
                    }
                });
            } else {
                holder.select.setVisibility(View.GONE);
            }

            return convertView;
        }

        static class ViewHolder {
            public ImageView image;
            public CheckBox select;
        }

        public void clearSel() {
            selectPic.clear();
        }

        public void removeSel() {
            // Deletes the checked photos from the shared list. Because that list is the album's
            // photo_list, the album shrinks as well.
            for (AlbumInfo ap : selectPic) {
                list.remove(ap);
            }
            clearSel();
            notifyDataSetChanged();
        }

        public void showDeleteSelect(boolean isShow) {
            isShowDeleteCheked = isShow;
        }

        public boolean isDeleteShow() {
            return isShowDeleteCheked;
        }

        public void showSetSelect(boolean isShow) {
            isShowSetCheked = isShow;
        }

        public boolean isSetShow() {
            return isShowSetCheked;
        }


    }

    /**
     * Sends the first checked photo's id as the new cover. On success it copies that photo's id
     * and URL into the album, and cancel always ends the mode.
     */
    private void setCoverAlbumPicture(CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/gallery/photo/cover_set"), "请求中...", cachePolicy, new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                dismissProgressDialog();
                if (status == Constants.STATUS_SUCCESS) {
                    // The selection must still be intact here, so clearSel and cancel run only
                    // after the cover fields are read.
                    userAlbum.setCover_id(adapter.selectPic.get(0).getId());
                    userAlbum.setCover_url(adapter.selectPic.get(0).getUrl());
                    change = true;
                    adapter.clearSel();
                    AppUtils.showMsgCenter(mActivity, "封面设置成功");
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }
                // Runs on failure too, so the user leaves cover mode whatever the result.
                cancel();

            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {


                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                // Set mode keeps at most one entry, so index 0 is the chosen photo.
                params.put("photo_id", adapter.selectPic.get(0).getId());
                return params;
            }

        });
    }

    /**
     * Deletes every checked photo in one request. On success it fixes the count and the cover
     * locally instead of reloading.
     */
    private void deleteAlbumPicture(CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/gallery/photo/del"), "删除中...", cachePolicy, new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                dismissProgressDialog();
                if (status == Constants.STATUS_SUCCESS) {
                    change = true;
                    // Must run before removeSel empties selectPic. For example, cur 10 with 3
                    // checked becomes 7.
                    userAlbum.setCur_count(userAlbum.getCur_count() - adapter.selectPic.size());
                    for (AlbumInfo ap : adapter.selectPic) {
                        // If the current cover was among the deleted photos, the album's cover id
                        // and URL are reset.
                        if (ap.getId() == userAlbum.cover_id) {
                            userAlbum.setCover_id(0);
                            userAlbum.setCover_url("");
                            break;
                        }
                    }
                    adapter.removeSel();
                    cancel();

                    AppUtils.showMsgCenter(mActivity, "照片删除成功");
                } else {
                    // On failure the checked photos stay in the grid but selection mode ends.
                    cancel();
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }

            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {

                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                List<Integer> sel = new ArrayList<>();
                for (AlbumInfo ap : adapter.selectPic) {
                    sel.add(ap.getId());
                }
                // The ids are joined with a comma separator by StringUtils.listToString2 and sent
                // as one photo_ids value.
                String picid = StringUtils.listToString2(sel, ",");
                params.put("photo_ids", picid);
                return params;
            }

        });
    }

    /**
     * Expected number of uploads and uploads finished so far. Both are reset before each upload,
     * and plusLenghth compares them.
     */
    int UploadpicLength;
    int uploadhavepiclenth;

    /**
     * Polled by Qiniu's cancellation signal. It is set when no token arrives or a put fails.
     */
    boolean isCancelled;

    private void upLoadAlbumPic(final File uploadFile, final int position) {
        // a new upload starts without the cancellation of a previous one
        isCancelled = false;
        // A token is fetched first. The callback gives the token, the storage key fn, the final
        // URL and a flag n.
        new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {

            @Override
            public void onGetToken(String token, String fn, String url, int n) {
                // A null token marks the upload as cancelled, so the put below is stopped through
                // the signal.
                if (token == null) {
                    isCancelled = true;
                }


                // When n is 1 the storage put is skipped and the returned url is recorded
                // directly.
                if (n == 1) {
                    doSuccess(url);
                } else {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(uploadFile, fn, token,
                            new UpCompletionHandler() {
                                @Override
                                public void complete(String key,
                                                     ResponseInfo info,
                                                     JSONObject res) {
                                    int statusCode = info.statusCode;
                                    AppUtils.log("sd" + statusCode + info.error);
                                    // Only HTTP 200 counts as success. Any other status or network
                                    // error shows a failure message and leaves the counter
                                    // unchanged, so nothing is registered.
                                    if (statusCode == 200) {

                                        doSuccess(url);
                                    } else {
                                        AppUtils.showMsgCenter(mActivity, "上传照片失败");
                                        isCancelled = true;
                                        dismissProgressDialog();
                                    }
                                }
                            }, new UploadOptions(null, null, false,
                                    null, new UpCancellationSignal() {

                                @Override
                                public boolean isCancelled() {
                                    return isCancelled;
                                }
                            }));

                }
            }

            private void doSuccess(String url) {
                // Replaces the local path in the given slot with the remote URL, then counts the
                // upload as finished.
                uploadPics.set(position, url);
                plusLenghth();
            }
        });
    }

    /**
     * Synchronized because upload completions may arrive on other threads. With UploadpicLength 1,
     * the first completion moves 0 to 1 and triggers registration.
     */
    private synchronized void plusLenghth() {
        uploadhavepiclenth++;
        if (uploadhavepiclenth == UploadpicLength) {
            addpiclist();
        }
    }

    /**
     * Registers the uploaded URLs with the album. On success it either patches the grid locally or
     * reloads it.
     */
    private synchronized void addpiclist() {
        new HttpHelper(mActivity).post(Request.getRequset("/gallery/photo/put"), new AbstractHttpListener() {

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                // Every entry of uploadPics is sent in one comma-joined url value.
                String pic = StringUtils.listToString(uploadPics, ",");
                params.put("url", pic);
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {

                }

            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                dismissProgressDialog();
                if (status == Constants.STATUS_SUCCESS) {
                    AppUtils.showMsgCenter(mActivity, "照片上传成功");
                    change = true;
                    // In the user's own album the add tile keeps the count at 1 or more. A count
                    // of 0 sends the flow to the full reload with a loading view below.
                    if (adapter != null && adapter.getCount() > 0) {
                        // With a max_count of 0 or no photo list yet, the list is reloaded from the
                        // server. Otherwise the new photo is put at the head of the list using the
                        // photo_id from the response, and uploadPics slot 0 already holds its
                        // remote URL.
                        if (userAlbum.getMax_count() == 0 || userAlbum.getPhoto_list() == null) {
                            getPictureList(0, 0, CachePolicy.POLICY_NET_ONLY);

                        } else {

                            // The server's new photo id is used so the local item can later be
                            // deleted or set as cover.
                            final int photo_id = response.modelFrom(Integer.class, "photo_id");
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlbumInfo albumInfo = new AlbumInfo();
                                    albumInfo.setId(photo_id);
                                    albumInfo.setUrl(uploadPics.get(0));
                                    // The photo is inserted at the head of the shared list, and
                                    // the count grows by one so the max_count check stays correct.
                                    userAlbum.getPhoto_list().add(0, albumInfo);
                                    userAlbum.setCur_count(userAlbum.getCur_count() + 1);
                                    adapter.list = userAlbum.getPhoto_list();
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        }
                    } else {

                        showLoading();
                        getPictureList(0, 0, CachePolicy.POLICY_NET_ONLY);
                    }

                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                }

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts any successful result, plus a failed crop, which is handled as a fallback
        // upload.
        if (resultCode == Activity.RESULT_OK || (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR)) {
            // On success the switch uses the request code. For a crop error it uses the result
            // code, so UCrop.RESULT_ERROR gets its own case.
            switch (resultCode == Activity.RESULT_OK ? requestCode : resultCode) {
                case Constants.CODE_ALBUM:
                    // The picker returns local paths, and uploadPics now holds them in place of
                    // its earlier contents.
                    uploadPics = data.getStringArrayListExtra("SELECTED_PHOTOS");

                    UCrop.Options options = new UCrop.Options();
                    options.setShowCropGrid(false);
                    // The crop output is a new PNG in the app's image directory, named by the
                    // current time in milliseconds. It is cropped to 15:16 and capped at 512 by
                    // 512.
                    UCrop.of(Uri.fromFile(new File(uploadPics.get(0))), Uri.fromFile(
                            new File(FileUtil.getImageDir(), System.currentTimeMillis() + ".png")))
                            .withAspectRatio(15, 16) //长宽比
                            .withMaxResultSize(512, 512) //返回图片大小
                            .withOptions(options)
                            .start(mActivity, this);

                    break;

                case UCrop.RESULT_ERROR: // crop failed, upload the original picture
                    // The original picked file in uploadPics slot 0 is uploaded uncropped.
                    UCrop.getError(data);
                    AppUtils.showMsgCenter(mActivity, "裁剪错误");
                    showProgressDialog("照片上传中...");
                    // One upload is expected, so the first completion triggers registration.
                    UploadpicLength = 1;
                    uploadhavepiclenth = 0;

                    String pathTem = uploadPics.get(0);
                    upLoadAlbumPic(new File(pathTem), 0);

                    break;

                case UCrop.REQUEST_CROP: // cropped picture
                    Uri resultUri = UCrop.getOutput(data);
                    showProgressDialog("照片上传中...");
                    // The cropped file's path is uploaded; slot 0 still holds the original path
                    // until doSuccess replaces it.
                    String path = resultUri.getPath();
                    UploadpicLength = 1;
                    uploadhavepiclenth = 0;

                    upLoadAlbumPic(new File(path), 0);

                    break;
            }
        }

    }


    /**
     * id is never read, and direction only selects the error handling. Every call here passes 0,
     * the refresh path.
     */
    private void getPictureList(final int direction, int id, CachePolicy cachePolicy) {
        new HttpHelper(mActivity).post(Request.getRequset("/gallery/photo/list"), cachePolicy, new AbstractHttpListener() {
            // Set in the background callback and read in the UI callback. It stays 0 when the
            // response has no photo list.
            private int listSize;

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("token", loginUser.tk);
                if (userId != 0)
                    params.put("user_id", userId);
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // Replaces the whole album with the parsed result, so the cover and counts
                    // come from the server.
                    userAlbum = new Gson().fromJson(response.result, UserAlbum.class);
                    if (userAlbum.getPhoto_list() != null)
                        listSize = userAlbum.getPhoto_list().size();

                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                if (status >= Constants.STATUS_SUCCESS) {
                    adapter.list = userAlbum.getPhoto_list();
                    // An empty album shows the empty view only for other users. The own album just
                    // hides the loading view so the add tile stays usable.
                    if (listSize == 0) {
                        if (userId != 0)
                            showEmpty();
                        else hideLoading();
                    } else hideLoading();
                    mPullFrame.refreshComplete();
                    // More pages are offered only when a full page of 20 or more came back. For
                    // example, 12 photos mark the list as complete.
                    if (status == Constants.STATUS_NO_DATA) {
                        loadMoreView.doneNoData();
                    } else {
                        if (listSize < 20) {
                            loadMoreView.doneNoData();
                        } else {
                            loadMoreView.doneMore();
                        }
                    }

                    adapter.notifyDataSetChanged();
                    ((UserAlbumPicsActivity) mActivity).changeTitle();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                    hideLoading();
                    // After a failed refresh, the error view appears only if the grid has nothing
                    // to show; otherwise the old photos stay.
                    if (direction == 0) {
                        mPullFrame.refreshComplete();
                        if (adapter.list == null || adapter.list.size() == 0)
                            showError();
                    } else {
                        loadMoreView.doneError();
                    }

                }
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        // Loading, empty and error views are drawn over the pull frame.
        return mPullFrame;
    }

    public void showError() {
        // Retry shows the loading view and fetches again from the network only.
        super.showError(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getPictureList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }

        });
    }

    public void showEmpty() {
        // The empty view's retry reloads from the network with the loading view shown.
        super.showEmpty(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                getPictureList(0, 0, CachePolicy.POLICY_NET_ONLY);
            }

        });
    }

}
