/*
 * Publishes a feed in two stages: local media named in the feed is uploaded first, then the feed
 * is posted to "/feed/add", with video feeds posting to "/video/add" before that. publish stores
 * the feed and listener and starts one upload per local file, raising uploadLength each time. Each
 * successful upload writes the returned URL back into the feed and raises haveUploadLength, and
 * addFeed runs once the two counts match. Any failure sets feed.status to -2, sets isCancelled so
 * the remaining uploads stop through their cancellation signals, and reports false to the
 * listener.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.Travel;
import com.lordara.lordara.model.User;
import com.lordara.lordara.models.imageUpLoad.PhotoUploadModel;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FeedPublishHelper {

	private Activity mActivity;
	private Feed feed;
	private User loginUser;


	/**
	 * The activity is used for token requests, HTTP posts and toasts, and loginUser.tk is sent as
	 * the token in every request.
	 */
	public FeedPublishHelper(Activity mActivity,User loginUser) {
		this.mActivity = mActivity;
		this.loginUser = loginUser;
	}

	/**
	 * The feed type picks the path: picture feeds upload each PicLabel whose pi is empty, video
	 * feeds upload whichever of thumbnail and video is still local, travel feeds re-encode each
	 * local image before uploading it, and any other type posts at once.
	 */
	public void publish(Feed feed,FeedPublishListener listener) {
		this.feed = feed;
		this.listener = listener;
		if (feed.fty == Feed.Type.PICTURE.value() && feed.psa != null && feed.psa.size()>0) {
			for (int i = 0; i < feed.psa.size(); i++) {
				PicLabel picLabel = feed.psa.get(i);
				if (TextUtils.isEmpty(picLabel.pi)) {
					File uploadFile = new File(picLabel.pu);
					uploadFile(null, uploadFile,i);
				}
			}
			// When every picture already has a pi, no upload was started, so the feed is posted
			// directly instead of waiting in doSuccess.
			if (uploadLength<=0) {
				addFeed();
			}
		}else if (feed.fty == Feed.Type.VIDEO.value() && feed.vu != null) {
			// When only the thumbnail is local, it is uploaded first, and its success in doSuccess
			// starts the video upload if the video is still local.
			if (feed.vtu.startsWith("http")&&feed.vu.startsWith("http")) {
				addVideo();
			}else if (!feed.vtu.startsWith("http")) {
				File uploadFile = new File(feed.vtu);
				uploadFile(null, uploadFile,0);
			}else if (!feed.vu.startsWith("http")) {
				File uploadFile = new File(feed.vu);
				uploadFile(".mp4", uploadFile,0);
			}
		}else if (feed.fty == Feed.Type.TRAVEL.value() && feed.fs != null && feed.fs.size()>0) {
			try {
				for (int i = 0; i < feed.fs.size(); i++) {
					Travel travel = feed.fs.get(i);
					if (!TextUtils.isEmpty(travel.url)&&!travel.url.startsWith("http")) {
						// The image is saved to a new file, and travel.url is pointed at that file
						// until doSuccess replaces it with the returned URL.
						Bitmap b = BitmapUtil.revitionImageSize(travel.url);
						File uploadFile = BitmapUtil.saveBitmap(b);
						travel.url = uploadFile.getAbsolutePath();
						uploadFile(null, uploadFile,i);
					}
				}
			}catch (IOException e){
				failureReported = true;
				isCancelled = true;
				feed.status = -2;
				publishError();
				return;
			}
			// For example, with three travel images of which one already starts with "http", two
			// uploads start, so addFeed waits for two successes.
			if (uploadLength<=0) {
				addFeed();
			}
		} else {
			addFeed();
		}
	}
	/**
	 * uploadLength counts uploads started and haveUploadLength counts those that succeeded;
	 * doSuccess compares them after each success.
	 */
	int uploadLength;
	int haveUploadLength;
	/**
	 * Every UpCancellationSignal this helper creates reads isCancelled, so setting it cancels all
	 * in-flight uploads, while failureReported keeps upload failures from reporting more than
	 * once.
	 */
	boolean isCancelled = false;
	private boolean failureReported = false;
	/**
	 * A null type marks an image, which is compressed before upload, and ".mp4" marks the video
	 * file; position indexes psa or fs so the returned URL lands on the right item.
	 */
	private void uploadFile(final String type,final File uploadFile, final int position) {
		new UploadTokenGetHelper(mActivity).getUploadToken(uploadFile, loginUser.tk, type, new UploadTokenGetListener() {

           // Uploads compressed bytes under the key from the token helper; url is the address
           // stored in the feed on success, not anything read from the upload response.
           private void upFile(byte[] data,final String token,String fileName,final String url){
			   UploadManager uploadManager = new UploadManager();
			   UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
				   @Override
				   public void complete(String key, ResponseInfo info, JSONObject res) {
					   // Only the first failing upload reports, so the listener receives one false
					   // result.
					   if (info.statusCode == 200) {
						   doSuccess(url);
					   } else if (!failureReported) {
						   failureReported = true;
						   isCancelled = true;
						   feed.status = -2;
						   AppUtils.showMsgCenter(mActivity, "发布失败");
						   publishError();
					   }

				   }
			   };
			   uploadManager.put(data, fileName, token, upCompletionHandler, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
				   @Override
				   public boolean isCancelled() {
					   return FeedPublishHelper.this.isCancelled;
				   }
			   }));

		   }

			@Override
			public void onGetToken(final String token,final String key,final String returnUrl,int successType) {
				// With no token, the flag is set so the upload that follows is cancelled through
				// the shared signal.
				if (token == null) {
					isCancelled = true;
				}
				// successType 1 skips the upload entirely and records returnUrl as if the upload
				// had finished.
				if (successType == 1) {
					doSuccess(returnUrl);
					return;
				}
				if (type == null) {
					// Images are compressed off the main thread, then uploaded from the main looper
					Executors.newSingleThreadExecutor().execute(new Runnable() {
						@Override
						public void run() {
							final byte[] image = PhotoUploadModel.byteCompressImage(uploadFile.getAbsolutePath(), 1024, 1024L);
							Handler mhandler = new Handler(OutingApplication.getInstance().getMainLooper());
							mhandler.post(new Runnable() {
								@Override
								public void run() {
									// Null or empty compressed bytes fall back to uploading the
									// original file.
									if (image != null && image.length > 0) {
										upFile(image, token, key, returnUrl);
									}else {
										upFile(token, key, returnUrl);
									}
								}
							});

						}
					});


				} else {
					upFile(token, key,returnUrl);
				}

			}

			// Uploads the file itself; used for video and as the fallback when compression yields
			// nothing.
			private void upFile(final String token, String fileName, final String url) {
				UploadManager uploadManager = new UploadManager();
				UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info, JSONObject res) {
						if (info.statusCode == 200) {
							doSuccess(url);
						} else if (!failureReported) {
							failureReported = true;
							isCancelled = true;
							feed.status = -2;
							AppUtils.showMsgCenter(mActivity, "发布失败");
							publishError();
						}

					}
				};
				uploadManager.put(uploadFile, fileName, token, upCompletionHandler, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
					@Override
					public boolean isCancelled() {
						return FeedPublishHelper.this.isCancelled;
					}
				}));
			}

			// Runs after each successful or skipped upload and replaces the local path at position
			// with returnUrl, so the later post sends remote URLs.
			private void doSuccess(final String returnUrl) {
				if (feed.fty == Feed.Type.TRAVEL.value()) {
					Travel travel = feed.fs.get(position);
					travel.url = returnUrl;
					haveUploadLength++;
						// For example, with uploadLength 3, the third success makes
						// haveUploadLength 3 and posts the feed.
						if (uploadLength == haveUploadLength) {
							addFeed();
						}
				}else if (feed.fty == Feed.Type.PICTURE.value()) {
					PicLabel picLabel = feed.psa.get(position);
					picLabel.pu = returnUrl;
					haveUploadLength++;
					if (uploadLength == haveUploadLength) {
						addFeed();
					}
				}else if (feed.fty == Feed.Type.VIDEO.value()) {
						// The thumbnail goes first, then the video itself
						if (type == null) {
							feed.vtu = returnUrl;
							if (feed.vu.startsWith("http")) {
								addVideo();
							} else {
								File uploadFile = new File(feed.vu);
								uploadFile(".mp4", uploadFile,0);
							}
						}else {
							feed.vu = returnUrl;
							addVideo();
						}
				}
			}
		});
		// The counter is raised after the token request has been issued.
		uploadLength ++;
	}

	/**
	 * Registers the video first; on success the returned vi is stored and addFeed is called from
	 * the background callback, so the feed post carries vi.
	 */
	private void addVideo() {
		new HttpHelper(mActivity).post(Request.getRequset("/video/add"), new AbstractHttpListener() {

			@Override
			public void doInUI(Request request, Response response) {
				if (response.getSuccess() != Constants.STATUS_SUCCESS) {
					publishError();
					AppUtils.showMsgCenter(mActivity, response.getMsg());
				}
			}

			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					JSONObject jSON = response.jSON();
					feed.vi = JSONUtil.getInt(jSON,"vi");
					addFeed();
				}else {
					feed.status = -2;
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String,Object> params = new TreeMap<>();
				params.put("tk", loginUser.tk);
				params.put("vu", feed.vu);
				params.put("vt", feed.vt);
				params.put("vid", feed.vid);
				params.put("vtu", feed.vtu);
				return params;
			}
		});
	}



	/**
	 * Posts the feed; the background callback updates the caller's Feed and cache, then the UI
	 * callback shows a toast and reports to the listener.
	 */
	private void addFeed() {
		new HttpHelper(mActivity).post(Request.getRequset("/feed/add"), new AbstractHttpListener() {

			@Override
			public void doInUI(Request request, Response response) {
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					publishSuccess();
					AppUtils.showMsgCenter(mActivity, "发布成功");
				}else {
					publishError();
					AppUtils.showMsgCenter(mActivity, response.getMsg());
				}
			}

			@Override
			public void doInBackground(Request request, Response response) {
				if (response.getSuccess() == Constants.STATUS_SUCCESS) {
					feed.status = 0;
					Feed feedReturn = response.modelFrom(Feed.class,"fo");
					// The server's "fo" object is copied into the same Feed the caller passed in,
					// so the listener sees the server data.
					feed.cloneData(feedReturn);
					// Status is set again after cloneData so the feed ends at 0 whatever cloneData
					// copies.
					feed.status = 0;
					// Tells the feed list through EventBus, and caches the new fi under "firstFi".
					EventBus.getDefault().post(new AppBusEvent.FeedFragmentEvent(8));
					ACacheUtil.getInstance().putInt("firstFi",feed.fi);
				}else {
					feed.status = -2;
				}
			}

			@Override
			public TreeMap<String, Object> getParams(Request request) {
				TreeMap<String,Object> params = new TreeMap<>();
				params.put("tk", loginUser.tk);
				params.put("fty", feed.fty);
				// Travel feeds send the fs list as JSON with ft, other types send fn; vi is sent
				// only when positive, which happens after "/video/add" succeeds.
				if (feed.fty == Feed.Type.TRAVEL.value()) {
					params.put("fs", new Gson().toJson(feed.fs));
					params.put("ft", feed.ft);
				}else {
					params.put("fn", feed.fn);
				}
				if (feed.vi > 0) {
					params.put("vi",feed.vi);
				}
				// Label and picture lists are sent only when non-empty, with psa already holding
				// the uploaded URLs.
				if (feed.lsa != null && feed.lsa.size()>0) {
					params.put("lsa", new Gson().toJson(feed.lsa));
				}
				if (feed.psa != null && feed.psa.size()>0) {
					params.put("psa", new Gson().toJson(feed.psa));
				}
				return params;
			}
		});
	}

	private FeedPublishListener listener;

	/**
	 * Receives the Feed passed to publish, updated with uploaded URLs and, after a successful
	 * post, the server's data.
	 */
	public interface FeedPublishListener {
		void onPublishResult(boolean success, Feed feed);
	}

	private void publishSuccess() {
		if (listener!=null) {
			listener.onPublishResult(true, feed);
		}
	}

	/**
	 * With no listener set, both reports do nothing.
	 */
	private void publishError() {
		if (listener != null) {
			listener.onPublishResult(false, feed);
		}
	}

}
