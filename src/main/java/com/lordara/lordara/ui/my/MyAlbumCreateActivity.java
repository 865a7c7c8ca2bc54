/*
 * Runs a screen that creates a new album from a name, a description and a cover image, then posts
 * them to the "/album/add" endpoint. Tapping the cover opens a one-photo picker, and the chosen
 * photo is cropped to a square whose local path goes into album.cover_url. On submit, a local path
 * is first uploaded with a token from UploadTokenGetHelper and Qiniu's UploadManager, and the
 * returned URL replaces it, while a cover_url starting with "http" skips the upload. The shared
 * album object carries values between these steps, and on success MyAlbumActivity is opened with
 * the album and this screen finishes.
 */
package com.lordara.lordara.ui.my;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lordara.libs.crop.Crop;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Album;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class MyAlbumCreateActivity extends BaseBackImageActivity {

    private EditText ctAlbumDesc, ctAlbumName;
    private ImageView corverPic;
    /**
     * Collects name, description, cover_url and the server-assigned id across picking, uploading
     * and posting; it is created in inite, so it exists before any click can reach it.
     */
    Album album;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myalbum_create);

        inite();
    }

    private void inite() {
        initBackView();

        ctAlbumDesc = (EditText) findViewById(R.id.ct_album_create_desc);
        ctAlbumName = (EditText) findViewById(R.id.ct_album_create_name);
        corverPic = (ImageView) findViewById(R.id.active_image);
        titleText.setText("新建相册");

        rightButton.setOnClickListener(buttonOnClickListener);
        leftButton.setOnClickListener(buttonOnClickListener);
        corverPic.setOnClickListener(buttonOnClickListener);

        album = new Album();
    }

    /**
     * One listener serves the back button, the submit button and the cover image, told apart by
     * view id.
     */
    View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_button:
                    showCancelDialog();
                    break;
                case R.id.right_button:
                    createAlbum();
                    break;
                case R.id.active_image:
                    // A picker limited to one photo, with the camera allowed; its result comes
                    // back to onActivityResult under CODE_ALBUM.
                    PhotoPickerIntent intent = new PhotoPickerIntent(MyAlbumCreateActivity.this);
                    intent.setPhotoCount(1);
                    intent.setShowCamera(true);
                    startActivityForResult(intent, Constants.CODE_ALBUM);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected View getLoadingTargetView() {
        return findViewById(R.id.root_layout);
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    /**
     * Both the back button and the system back key come here, so leaving always needs
     * confirmation; only the positive button finishes, and any other choice keeps the screen open.
     */
    protected void showCancelDialog() {
        String text = "确定申请取消创建相册吗？";
        DialogImpl.getInstance().showDialog(MyAlbumCreateActivity.this, null, text,
                new DialogCallBack() {
                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case DialogInterface.BUTTON_POSITIVE:
                                finish();
                                break;
                        }
                    }
                });
    }

    private void createAlbum() {
        // The trimmed values go into album before validation, so even a rejected attempt updates
        // them.
        String AlbumName = ctAlbumName.getText().toString().trim();
        String AlbumDesc = ctAlbumDesc.getText().toString().trim();
        album.name = AlbumName;
        album.description = AlbumDesc;

        // Checks run in the order name, description, cover, and only the first empty field is
        // reported.
        if (TextUtils.isEmpty(AlbumName)) {
            AppUtils.showMsgCenter(this, "相册名称不能为空");
        } else if (TextUtils.isEmpty(AlbumDesc)) {
            AppUtils.showMsgCenter(this, "相册描述不能为空");
        } else if (TextUtils.isEmpty(album.cover_url)) {
            AppUtils.showMsgCenter(this, "封面图片不能为空");
        } else {
            showProgressDialog("正在创建...");
            // A cover already starting with "http" is a remote URL, for example one kept from an
            // earlier upload whose album request then failed, so a retry posts straight away
            // instead of uploading again.
            if (album.cover_url.startsWith("http")) {
                addNewAlbum();
            } else {
                uploadImage(new File(album.cover_url));
            }
        }
    }

    /**
     * Replaces the local file path with the remote URL before posting, which is what makes the
     * "http" check in createAlbum skip the upload on a retry.
     */
    private void doSuccess(String url) {
        album.cover_url = url;
        addNewAlbum();
    }

    /**
     * Shared with the upload's cancellation signal, which polls it; it is reset to false at the
     * start of each upload.
     */
    boolean isCancelled;

    private void uploadImage(final File uploadFile) {
        isCancelled = false;
        new UploadTokenGetHelper(this)
                .getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {
                    @Override
                    public void onGetToken(String token, String fn, final String url, int n) {
                        // A null token sets the flag, so the cancellation signal reports true for
                        // the upload that follows.
                        if (token == null) isCancelled = true;
                        AppUtils.log(url);

                        // When n is 1 the URL from the helper is used as it is and the file is not
                        // uploaded.
                        if (n == 1) {
                            doSuccess(url);
                        } else {
                            UploadManager uploadManager = new UploadManager();
                            uploadManager.put(uploadFile, fn, token,
                                    new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info,
                                                JSONObject response) {
                                            // Only HTTP status 200 counts as success; any other
                                            // status hides the progress dialog, shows a failure
                                            // message and sets the cancel flag.
                                            if (info.statusCode == 200) {
                                                doSuccess(url);
                                            } else {
                                                dismissProgressDialog();
                                                AppUtils.showMsgCenter(MyAlbumCreateActivity.this,
                                                        "封面图片上传失败");
                                                isCancelled = true;
                                            }
                                        }
                                    }, new UploadOptions(null, null, false, null,
                                            new UpCancellationSignal() {
                                                @Override
                                                public boolean isCancelled() {
                                                    return MyAlbumCreateActivity.this.isCancelled;
                                                }
                                            }));
                        }
                    }
                });
    }

    /**
     * Synchronized on the activity instance, so two calls on this activity cannot build and post
     * their requests at the same time.
     */
    private synchronized void addNewAlbum() {
        HttpHelper httpHelper = new HttpHelper(this);
        httpHelper.post(Request.getRequset("/album/add"), new AbstractHttpListener() {

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                // A TreeMap keeps the parameters sorted by key, so tk, name, description and
                // cover_url are always passed in that key order.
                TreeMap<String, Object> params = new TreeMap<>();
                params.put("tk", loginUser.tk);
                params.put("name", album.name);
                params.put("description", album.description);
                params.put("cover_url", album.cover_url);
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                int status = response.getSuccess();
                // A status below STATUS_SUCCESS returns early and leaves album.id as it was;
                // doInUI then shows the server message.
                if (!(status >= Constants.STATUS_SUCCESS)) return;
                album.id = JSONUtil.getInt(response.jSON(), "album_id");
            }

            @Override
            public void doInUI(Request request, Response response) {
                int status = response.getSuccess();
                // The dialog shown in createAlbum is hidden here whether the request succeeded or
                // not.
                dismissProgressDialog();
                if (status >= Constants.STATUS_SUCCESS) {
                    Intent intent = new Intent(MyAlbumCreateActivity.this, MyAlbumActivity.class);
                    // With CLEAR_TOP, an existing MyAlbumActivity in the task is brought forward
                    // and the activities above it are removed, so it receives the new album
                    // instead of a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("album", album);
                    startActivity(intent);
                    showLoading();
                    AppUtils.showMsgCenter(MyAlbumCreateActivity.this, "相册创建成功");
                    // The result is set before finish so that a caller started for a result gets
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AppUtils.showMsgCenter(MyAlbumCreateActivity.this, response.getMsg());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks or crops are ignored, so the current cover stays unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Crop.REQUEST_CROP:
                    Uri url = Crop.getOutput(data);
                    // The cropped file's local path becomes cover_url, which createAlbum will see
                    // as not starting with "http" and upload.
                    album.cover_url = url.getPath();
                    ImageCacheUtil.bindImage(this, corverPic, album.cover_url);
                    break;
                case Constants.CODE_ALBUM:
                    List<String> photos = null;
                    // A null intent or an empty list under "SELECTED_PHOTOS" does nothing;
                    // otherwise only the first path is used, matching the picker's limit of one.
                    if (data != null) {
                        photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    }
                    if (photos != null && photos.size() > 0) {
                        String upLoadPhoto = photos.get(0);
                        Uri uri = Uri.fromFile(new File(upLoadPhoto));
                        // Each crop writes to a new file in the draft directory, named from the
                        // current time in milliseconds, so earlier crops are not overwritten.
                        File iconpic = new File(FileUtil.getDraftDir().getAbsolutePath(),
                                System.currentTimeMillis()
                                        + ".jpg");
                        Uri destination = Uri.fromFile(iconpic);
                        // The 1:1 aspect makes the cover square; the crop result returns to this
                        // method under Crop.REQUEST_CROP.
                        Crop.of(uri, destination).withAspect(1, 1).start(this);
                    }
                    break;
            }
        }
    }
}
