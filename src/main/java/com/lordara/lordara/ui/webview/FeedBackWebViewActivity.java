/*
 * Web-view feedback screen that lets the page attach an image. When the photo picker returns, the
 * first selected photo is handed to FeedPublishHelper. The helper asks UploadTokenGetHelper for a
 * token, file key and URL. It then either reports success at once or compresses the image on a
 * worker thread and uploads it through the Qiniu UploadManager on the main thread. The outcome
 * comes back through FeedPublishListener, and on success the page's JavaScript updateImg is called
 * with the image URL. Within the helper, an isCancelled flag is shared between the token callback,
 * the completion handlers and the upload cancellation signal.
 */
package com.lordara.lordara.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.models.imageUpLoad.PhotoUploadModel;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.AppUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedBackWebViewActivity extends BearX5WebViewActivity {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for Constants.CODE_ALBUM is handled. Only the first path in
        // SELECTED_PHOTOS is uploaded, and an empty or missing list does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_ALBUM:
                    if (data != null) {
                        List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                        if (photos != null && photos.size() > 0) {
                            // The progress dialog opened here is closed in onPublishResult,
                            // whichever way the result goes.
                            showProgressDialog("上传图片...");
                            FeedPublishHelper feedPublishHelper = new FeedPublishHelper(this, loginUser);
                            feedPublishHelper.publish(photos.get(0), new FeedPublishListener() {
                                @Override
                                public void onPublishResult(boolean success, String imageUrl) {
                                    dismissProgressDialog();
                                    if (success) {
                                        // The uploaded image's URL is handed to the page by
                                        // evaluating a call to its updateImg function, with the
                                        // URL placed inside single quotes.
                                        mWebView.loadUrl("javascript:updateImg('" + imageUrl + "')");
                                    }
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Uploads one image and reports the result once. A new instance is made for each picked photo,
     * because publish overwrites filePath and listener and the isCancelled flag is never reset to
     * false.
     */
    static class FeedPublishHelper {
        private Activity mActivity;
        private User loginUser;

        public FeedPublishHelper(Activity activity, User loginUser) {
            mActivity = activity;
            this.loginUser = loginUser;
        }

        private String filePath;
        private String imageUrl;
        private FeedPublishListener listener;

        public void publish(String filePath, FeedPublishListener listener) {
            this.filePath = filePath;
            this.listener = listener;
            File file = new File(filePath);
            uploadFile(null, file);
        }

        /**
         * Set to true when the token is null or an upload returns a non-200 status. Every upload
         * this helper starts polls it through its UpCancellationSignal, so once it is set those
         * uploads are told to cancel.
         */
        boolean isCancelled = false;
        int uploadLength, haveUploadLength;

        /**
         * Control continues in onGetToken once the token request answers. publish always passes a
         * null type, so the compress-then-upload branch is the one taken from this screen.
         */
        private void uploadFile(String type, final File uploadFile) {
            new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk, type, new UploadTokenGetListener() {
                @Override
                public void onGetToken(final String token, final String fileKey, final String url, int uploadRadio) {
                    if (token == null) {
                        isCancelled = true;
                    }
                    // An uploadRadio of 1 skips uploading and reports the URL from the token
                    // response as success straight away.
                    if (uploadRadio == 1) {
                        doSuccess(url);
                        return;
                    }
                    // byteCompressImage is called with 1024, 1024 on a worker thread so
                    // compression stays off the UI thread. The upload is then started from the
                    // application's main looper. If compression yields null or zero bytes, the
                    // original file is uploaded instead of the byte array.
                    if (type == null) {
                        ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                        singleThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                final byte[] data = PhotoUploadModel.byteCompressImage(uploadFile.getAbsolutePath(), 1024, 1024);
                                android.os.Handler mainHandler = new android.os.Handler(OutingApplication.getInstance().getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (data == null || data.length <= 0) {
                                            upFile(token, fileKey, url);
                                        } else {
                                            upFile(data, token, fileKey, url);
                                        }
                                    }
                                });
                            }
                        });
                        singleThreadExecutor.shutdown();
                    } else {
                        upFile(token, fileKey, url);
                    }
                }

                // Uploads the compressed bytes under fileKey. Only HTTP status 200 counts as
                // success and reports the URL from the token step. Any other status sets
                // isCancelled, shows a failure toast and reports failure with imageUrl, which is
                // still null unless doSuccess ran earlier.
                private void upFile(byte[] data, String token, String fileKey, final String url) {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(data, fileKey, token, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    if (info.statusCode == 200) {
                                        doSuccess(url);
                                    } else {
                                        isCancelled = true;
                                        AppUtils.showMsgCenter(mActivity, "上传失败");
                                        publishError();
                                    }
                                }
                            }, new UploadOptions(null, null, false,
                                    null, new UpCancellationSignal() {
                                @Override
                                public boolean isCancelled() {
                                    return FeedPublishHelper.this.isCancelled;
                                }
                            }));
                }

                // Same as the byte variant, but it uploads the original file captured from
                // uploadFile. It is used when no type is given or when compression produced
                // nothing.
                private void upFile(String token, String fileKey, final String url) {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(uploadFile, fileKey, token, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    if (info.statusCode == 200) {
                                        doSuccess(url);
                                    } else {
                                        isCancelled = true;
                                        AppUtils.showMsgCenter(mActivity, "上传失败");
                                        publishError();
                                    }
                                }
                            }, new UploadOptions(null, null, false,
                                    null, new UpCancellationSignal() {
                                @Override
                                public boolean isCancelled() {
                                    return FeedPublishHelper.this.isCancelled;
                                }
                            })
                    );
                }

                // Stores the URL before notifying, because publishSuccess reads imageUrl from the
                // field rather than taking it as an argument.
                private void doSuccess(String url) {
                    imageUrl = url;
                    publishSuccess();
                }
            });
            uploadLength++;
        }


        /**
         * Both result paths skip the call when no listener was set, so publish with a null
         * listener uploads silently.
         */
        private void publishSuccess() {
            if (listener != null) {
                listener.onPublishResult(true, imageUrl);
            }
        }

        private void publishError() {
            if (listener != null) {
                listener.onPublishResult(false, imageUrl);
            }
        }
    }


    /**
     * Receives the upload outcome, with the image URL that was stored on success.
     */
    public interface FeedPublishListener {
        void onPublishResult(boolean success, String imageUrl);
    }
}
