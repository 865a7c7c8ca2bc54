/*
 * Uploads a travel journal's media and then publishes the journal. newPush walks the cover image
 * and every image and video item. Items that already have a URL, or whose local path is in the
 * static path-to-URL cache, count as done; the rest go to uploadFile, and local videos may first
 * be compressed in videoConvert. Each upload fetches a token, uploads the file with the Qiniu
 * UploadManager, and then writes the URL back into the feed and the cache. It also raises
 * haveUploadLength and reports progress, and reports success once it equals uploadLength.
 * postYouji then sends the title, the cover URL and the HTML built from the items to the server.
 */
package com.lordara.lordara.models.youji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lordara.libs.net.Response;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.bean.ImageTravel;
import com.lordara.lordara.bean.Travel;
import com.lordara.lordara.bean.VideoTravel;
import com.lordara.lordara.bean.YoujiPushBean;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.models.imageUpLoad.PhotoUploadModel;
import com.lordara.lordara.models.video.VideoUtil;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.videocompress.MediaController;
import com.lordara.lordara.videocompress.VideoEditedInfo;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class YoujiModel {

    /**
     * Static, so it is shared by every instance and outlives a single push: it maps a local file
     * path to its uploaded URL, so a repeated push of the same files skips those uploads. Only
     * clearCacheData empties it.
     */
    private static HashMap<String, String> upFileUrlHashMap = new HashMap<String, String>();

    /**
     * uploadLength is the number of media files the feed needs, and haveUploadLength is how many
     * already have a URL. newPush does not reset them, so a second call on the same instance adds
     * to the earlier counts.
     */
    private int uploadLength = 0;
    private int haveUploadLength = 0;
    /**
     * Shared flag read by the cancellation signal of every upload this instance starts. A null
     * token, a failed upload or setCancelled(true) sets it, and then the uploads still running
     * stop.
     */
    private boolean isCancelled = false;
    private YoujiPushBean feed;
    private YoujiPublishListener publishListener;

    private User loginUser;
    private Activity mActivity;

    public YoujiModel(User loginUser, Activity mActivity) {
        this.loginUser = loginUser;
        this.mActivity = mActivity;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public static void clearCacheData() {
        upFileUrlHashMap.clear();
    }


    /**
     * Joins each item's HTML in list order and skips items that give empty content. An empty list
     * yields an empty string. A copy of the result is also written to youji.html in the temp
     * directory.
     */
    public static String createYoujiHtml(Context context, String title, List<Travel> daylist) {
        StringBuffer sb = new StringBuffer();
        for (Travel item : daylist) {
            String content = item.createContentHtml(context);
            if (!TextUtils.isEmpty(content)) {
                sb.append(content);
            }
        }
        AppUtils.log(sb.toString());

        FileUtil.write(sb.toString(), new File(FileUtil.getTempDir(), "youji.html"), false);
        return sb.toString();
    }

    /**
     * Posts the journal to /youji/app_create. HttpHelper calls getParams to build the body and
     * then doInUI with the reply. The listener gets true only when the status equals
     * Constants.STATUS_SUCCESS; otherwise it gets false and the server's message.
     */
    public void postYouji(final YoujiPushBean feed, final YoujiPostListener listener) {
        new HttpHelper(mActivity).post(Request.getRequset("/youji/app_create"), new AbstractHttpListener() {
            @Override
            public void doInUI(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                    listener.onPublishResult(true, null);
                } else {
                    listener.onPublishResult(false, response.getMsg());
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                params.put("token", loginUser.tk);
                // Timestamp in milliseconds, taken when the parameters are built, not when
                // postYouji is called.
                params.put("send_time", System.currentTimeMillis());
                params.put("send_type", 1);
                params.put("title", feed.getTitle());
                params.put("cover_image", feed.getCoverImageUrl());
                params.put("category", feed.getCategoryId());
                // The HTML is built from the items at request time, so it reflects whatever URLs
                // they hold at that moment.
                params.put("content", createYoujiHtml(mActivity, feed.getTitle(), feed.getTravelList()));
                return params;
            }
        });
    }

    /**
     * 新的发布游记的方法
     */
    public boolean newPush(YoujiPushBean feed, YoujiPublishListener listener) {
        // Kept in fields because the upload callbacks, doSuccess and the publish methods, read
        // them later and asynchronously.
        this.feed = feed;
        this.publishListener = listener;

        //如果有图片上传
        if (!TextUtils.isEmpty(feed.getCoverImagePath())) {
            //已经上传过
            if (!TextUtils.isEmpty(feed.getCoverImageUrl())) {
                // The cover already has a remote URL, so it counts toward both totals with no
                // upload.
                uploadLength++;
                haveUploadLength++;
            } else if (!TextUtils.isEmpty(upFileUrlHashMap.get(feed.getCoverImagePath()))) {
                // Reuses the URL cached from an earlier push of the same local path.
                feed.setCoverImageUrl(upFileUrlHashMap.get(feed.getCoverImagePath()));
                uploadLength++;
                haveUploadLength++;
            } else {
                String path = feed.getCoverImagePath();
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    uploadLength++;
                    // Position -1 tells doSuccess that this upload is the cover image. A null type
                    // marks it as an image, which will be compressed first.
                    uploadFile(null, file, -1);
                }
            }
        }

        // The index i goes through as the upload's position so doSuccess can find the item again,
        // so the list must not be reordered while uploads run.
        for (int i = 0; i < feed.getTravelList().size(); i++) {
            Travel travel = feed.getTravelList().get(i);
            if (travel instanceof ImageTravel) {
                ImageTravel imageTravel = (ImageTravel) travel;
                //已经上传过
                if (!TextUtils.isEmpty(imageTravel.getUrl())) {
                    uploadLength++;
                    haveUploadLength++;
                } else if (!TextUtils.isEmpty(upFileUrlHashMap.get(imageTravel.getPath()))) {
                    imageTravel.setUrl(upFileUrlHashMap.get(imageTravel.getPath()));
                    uploadLength++;
                    haveUploadLength++;
                } else {
                    String path = imageTravel.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        uploadLength++;
                        uploadFile(null, file, i);
                    }
                }
            } else if (travel instanceof VideoTravel) {
                VideoTravel videoTravel = (VideoTravel) travel;
                //已经上传过
                if (!TextUtils.isEmpty(videoTravel.getImageUrl())) {
                    uploadLength++;
                    haveUploadLength++;
                } else if (!TextUtils.isEmpty(upFileUrlHashMap.get(videoTravel.getImagePath()))) {
                    videoTravel.setImageUrl(upFileUrlHashMap.get(videoTravel.getImagePath()));
                    uploadLength++;
                    haveUploadLength++;
                } else {
                    File file = new File(videoTravel.getImagePath());
                    uploadLength++;
                    // The video's cover image is uploaded with a null type, so doSuccess stores
                    // its URL through setImageUrl rather than setUrl.
                    uploadFile(null, file, i);
                }

                //已经上传过
                if (!TextUtils.isEmpty(videoTravel.getUrl())) {
                    // Each video item counts twice, once for its cover image and once for the
                    // video. For example, a cover, one image and one video with nothing uploaded
                    // gives uploadLength 4.
                    uploadLength++;
                    haveUploadLength++;
                } else if (!TextUtils.isEmpty(upFileUrlHashMap.get(videoTravel.getPath()))) {
                    videoTravel.setUrl(upFileUrlHashMap.get(videoTravel.getPath()));
                    uploadLength++;
                    haveUploadLength++;
                } else {
                    String path = videoTravel.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        uploadLength++;
                        // Counted before any compression starts, and haveUploadLength only rises
                        // once the converted or original file finishes uploading.
                        videoConvert(i, path);
                    }
                }
            }
        }

        // Nothing to upload: the method returns false and calls no listener method.
        if (uploadLength <= 0) {
            return false;
        } else if (uploadLength == haveUploadLength) {
            // Everything already had a URL, so success is reported at once, before returning.
            publishSuccess();
        } else {
            // Reports the starting state. With 4 files of which 1 already had a URL, this is
            // onPublishProgress(4, 1).
            publishProgress();
        }

        return true;
    }

    /**
     * When VideoUtil.checkVideoConvert allows it, the video is opened for compression. A null
     * result uploads the original. Otherwise a successful conversion uploads the compressed cache
     * file and a failed one uploads the original. Each of these paths uploads with the ".mp4"
     * type.
     */
    private void videoConvert(final int position, final String filePath) {
        if (VideoUtil.checkVideoConvert(mActivity)) {
            VideoEditedInfo videoInfo = MediaController.processOpenVideo(filePath);
            if (videoInfo == null) {
                File file = new File(filePath);
                uploadFile(".mp4", file, position);
            } else {
                //压缩视频
                AppUtils.log(videoInfo.toString());
                MediaController.getInstance().scheduleVideoConvert(videoInfo, new MediaController.VideoConvertProgressListener() {
                    Dialog progressDialog;

                    @Override
                    public void onStartConvert(VideoEditedInfo videoInfo) {

                    }

                    @Override
                    public void onSuccessConvert(VideoEditedInfo videoInfo) {
                        // Uploads the converted copy. doSuccess still keys the cache by
                        // videoTravel.getPath(), the original path, so a later push finds it.
                        File file = new File(videoInfo.getCachePath());
                        uploadFile(".mp4", file, position);
                    }

                    @Override
                    public void onFailedConvert(VideoEditedInfo videoInfo) {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        File file = new File(filePath);
                        uploadFile(".mp4", file, position);
                    }

                    @Override
                    public void onProgressConvert(String id, float progress) {


                    }
                });
            }
        } else {
            File file = new File(filePath);
            uploadFile(".mp4", file, position);
        }
    }

    /**
     * type is null for images and ".mp4" for videos. position is -1 for the cover, otherwise the
     * item's index in the travel list. Every successful route ends in doSuccess; a failed upload
     * ends in publishError.
     */
    private void uploadFile(final String type, final File uploadFile, final int position) {
        new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk, type, new UploadTokenGetListener() {
            @Override
            public void onGetToken(String token, String fn, String url, int code) {
                // A missing token raises the shared cancel flag, which stops any uploads the
                // instance already started.
                if (token == null) {
                    isCancelled = true;
                }
                // Code 1 is taken to mean the file is already stored at url, so nothing is
                // uploaded and it counts as done.
                if (code == 1) {
                    doSuccess(url);
                } else {
                    // Images are compressed on a worker thread with byteCompressImage(path, 1024,
                    // 1024L), and the result is handed back to the main looper. If compression
                    // gives null or no bytes, the file is uploaded as it is.
                    if (type == null) {
                        //如果是图片处理一下
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                final byte[] data = PhotoUploadModel.byteCompressImage(uploadFile.getAbsolutePath(), 1024, 1024L);
                                new Handler(OutingApplication.getInstance().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (data != null && data.length > 0) {
                                            upFile(data, token, fn, url);
                                        } else {
                                            upFile(token, fn, url);
                                        }
                                    }
                                });
                            }
                        });
                        // The single task already queued still runs, and the thread ends once it
                        // finishes.
                        executor.shutdown();
                    } else {
                        upFile(token, fn, url);
                    }
                }
            }

            // Uploads the compressed bytes under key fn. Status 200 records the URL. Any other
            // status cancels the remaining uploads and reports failure.
            private void upFile(byte[] data, String token, String fn, final String url) {
                UploadManager uploadManager = new UploadManager();
                uploadManager.put(data, fn, token,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key,
                                                 ResponseInfo info, JSONObject res) {
                                if (info.statusCode == 200) {
                                    doSuccess(url);
                                } else {
                                    // Every failing upload reaches this branch, so publishError
                                    // can be called more than once for one push.
                                    isCancelled = true;
                                    publishError();
                                }
                            }
                        }, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
                            @Override
                            public boolean isCancelled() {
                                // Returns the shared flag, so a failure elsewhere or
                                // setCancelled(true) also stops this upload.
                                return YoujiModel.this.isCancelled;
                            }
                        })
                );
            }

            // Same as the byte version, but it uploads the file itself; videos and images whose
            // compression failed take this path.
            private void upFile(String token, String fn, final String url) {
                UploadManager uploadManager = new UploadManager();
                uploadManager.put(uploadFile, fn, token,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key,
                                                 ResponseInfo info, JSONObject res) {
                                if (info.statusCode == 200) {
                                    doSuccess(url);
                                } else {
                                    isCancelled = true;
                                    publishError();
                                }
                            }
                        }, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
                            @Override
                            public boolean isCancelled() {
                                return YoujiModel.this.isCancelled;
                            }
                        })
                );
            }

            // Decides where to store the URL. ".mp4" means the video at position. Otherwise -1
            // means the cover, and an index means an image item or a video's cover image. Each URL
            // is cached under the local path it came from.
            private void doSuccess(String url) {
                if (TextUtils.equals(".mp4", type)) {
                    VideoTravel videoTravel = (VideoTravel) feed.getTravelList().get(position);
                    videoTravel.setUrl(url);
                    upFileUrlHashMap.put(videoTravel.getPath(), url);
                } else {
                    if (position == -1) {
                        feed.setCoverImageUrl(url);
                        upFileUrlHashMap.put(feed.getCoverImagePath(), url);
                    } else {
                        Travel travel = feed.getTravelList().get(position);
                        if (travel instanceof ImageTravel) {
                            ImageTravel imageTravel = (ImageTravel) travel;
                            imageTravel.setUrl(url);
                            upFileUrlHashMap.put(imageTravel.getPath(), url);
                        } else if (travel instanceof VideoTravel) {
                            VideoTravel videoTravel = (VideoTravel) travel;
                            videoTravel.setImageUrl(url);
                            upFileUrlHashMap.put(videoTravel.getImagePath(), url);
                        }
                    }
                }
                // With 4 files and 3 done, this fourth success reports onPublishProgress(4, 4) and
                // then onPublishResult(true, feed).
                haveUploadLength += 1;
                publishProgress();
                if (uploadLength == haveUploadLength) {
                    publishSuccess();
                }
            }
        });
    }

    /**
     * Hands back the same feed, which now holds the uploaded URLs that postYouji sends.
     */
    private void publishSuccess() {
        if (publishListener != null) {
            publishListener.onPublishResult(true, feed);
        }
    }

    /**
     * Also passes the feed, so the caller keeps the URLs that did upload; they are in the cache
     * too, for a retry.
     */
    private void publishError() {
        if (publishListener != null) {
            publishListener.onPublishResult(false, feed);
        }
    }

    private void publishProgress() {
        if (publishListener != null) {
            publishListener.onPublishProgress(uploadLength, haveUploadLength);
        }
    }

    /**
     * Callback for newPush: progress as (total, done) counts, and the final result with the feed.
     */
    public interface YoujiPublishListener {
        public void onPublishResult(boolean success, YoujiPushBean feed);

        public void onPublishProgress(int uploadLength, int haveUploadLength);
    }

    /**
     * Callback for postYouji; errorMessage is null on success and holds the server's message on
     * failure.
     */
    public interface YoujiPostListener {
        public void onPublishResult(boolean success, String errorMessage);
    }
}
