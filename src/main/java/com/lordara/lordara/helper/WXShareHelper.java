/*
 * Wraps the WeChat SDK API for sharing, payment and login. Each share method builds a
 * WXMediaMessage around one media object and fills its title, description and thumbnail bytes. It
 * then tags the request with a transaction id and a scene, either timeline or chat session, and
 * passes it to sendReq. Variants given a Bitmap do the work on a fresh single-thread executor.
 * Variants given an image URL load the thumbnail through ImageCacheUtil into a Glide SimpleTarget
 * and send from onResourceReady. The static api is created only in getInstance, so every call goes
 * through the singleton.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lordara.lordara.R;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WXShareHelper {
	private static WXShareHelper weixinHelper;
	/**
	 * Created and registered with the app id on the first getInstance call; every other method
	 * reads it.
	 */
	private static IWXAPI api;
	/**
	 * Thumbnail edge in pixels for loaded and scaled thumbnails; shareVideo with a URL loads at
	 * 100 instead.
	 */
	private static final int THUMB_SIZE = 80;

	private WXShareHelper() {
	}

	/**
	 * Lazily creates the singleton and the API with the application context on first use, so later
	 * calls reuse one registered api.
	 */
	public static WXShareHelper getInstance() {
		if (weixinHelper == null) {
			weixinHelper = new WXShareHelper();
			api = WXAPIFactory.createWXAPI(OutingApplication.getInstance(),
					"YOUR_WX_APP_ID");
			api.registerApp("YOUR_WX_APP_ID");
		}
		return weixinHelper;
	}

	public boolean isWXAppInstalled() {
		return api.isWXAppInstalled();
	}

	public void pay(String appId, String partnerId, String prepayId,
			String nonceStr, String timeStamp, String packageValue, String sign) {
		// Copies the given order fields into a PayReq unchanged; no field is checked or computed
		// here.
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.nonceStr = nonceStr;
		req.timeStamp = timeStamp;
		req.packageValue = packageValue;
		req.sign = sign;
		api.sendReq(req);
	}

	public void shareText(final String text, final String des,
			boolean isTimeline) {
		try {
			WXTextObject textObj = new WXTextObject();// 初始化一个WXTextObject对象
			textObj.text = text;
			WXMediaMessage msg = new WXMediaMessage();// 用WXTextObject对象初始化一个WXMediaMessage对象
			msg.mediaObject = textObj;
			// 发送文本类型的消息时，title字段不起作用,description 字段支持长度不能超过1K

			if (des.getBytes("utf-8").length >= 1024) {
				// A description whose UTF-8 form reaches 1024 bytes is cut to its first 200
				// characters; e.g. 400 Chinese characters take 1200 bytes and keep 200.
				msg.description = des.substring(0, 200);
			} else {
				msg.description = des;
			}
			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
			req.message = msg;
			// A true isTimeline posts to the timeline scene, false sends to a chat session.
			req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;

			// 调用api接口发送数据到微信
			api.sendReq(req);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void sharePic(final String text, final Bitmap bitmap, final boolean isTimeline, final String transaction) {
		// Each call makes a new single-thread executor, so encoding the image and thumbnail runs
		// off the caller's thread.
		ExecutorService es = Executors.newSingleThreadExecutor();
		es.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					WXImageObject imgObj = new WXImageObject(bitmap);
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;
					msg.title = text;
					msg.description = text;
					// Scales a copy to 80 pixels wide for the thumbnail, while the full bitmap
					// goes to WXImageObject.
					Bitmap thumb = BitmapUtil.ResizeBitmapAsWidth(bitmap, THUMB_SIZE);
					msg.thumbData = BitmapUtil.bmpToByteArray(thumb, false); // 设置缩略图
					// 32*1024 is 32768 bytes. A larger thumbnail is shrunk to 40 by 40 and encoded
					// again; otherwise the scaled thumbnail is recycled once its bytes are taken.
					if(msg.thumbData.length > 32*1024){
						thumb = Bitmap.createScaledBitmap(thumb, 40, 40, true);
						msg.thumbData = BitmapUtil.bmpToByteArray(thumb, true); //设置略缩略图
					}else{
						thumb.recycle();
					}

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// An empty or null transaction falls back to a generated "img" id; otherwise
					// the caller's id is sent as given.
					req.transaction = TextUtils.isEmpty(transaction)?buildTransaction("img") : transaction;//唯一标识
					req.message = msg;
					req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}

	public void sharePic(final String text, final String url, final boolean isTimeline) {
		// The target asks for an 80 by 80 image, and all message building happens in
		// onResourceReady after the load completes.
		SimpleTarget<GlideBitmapDrawable> target = new SimpleTarget<GlideBitmapDrawable>(THUMB_SIZE,THUMB_SIZE) {

					@Override
					public void onResourceReady(GlideBitmapDrawable thumBitmap,
							GlideAnimation<? super GlideBitmapDrawable> arg1) {
						try {
							WXImageObject imgObj = new WXImageObject();
							// The image object refers to the URL through imagePath; only the
							// loaded small bitmap is sent as bytes, as the thumbnail.
							imgObj.imagePath = url;
							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = imgObj;
							msg.title = text;
							msg.description = text;
							Bitmap bitmap = thumBitmap.getBitmap();
							msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, false); // 设置缩略图
							if(msg.thumbData.length > 32*1024){
								bitmap = Bitmap.createScaledBitmap(bitmap, 40, 40, true);
								msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, true); //设置略缩略图
							}

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("img");//唯一标识
							req.message = msg;
							req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
									: SendMessageToWX.Req.WXSceneSession;
							api.sendReq(req);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// Starts the load with the application context; nothing is sent unless the load
				// reaches onResourceReady.
				ImageCacheUtil.bindImage(OutingApplication.getInstance(), url,
						target);
	}

	public void shareWeb(final Activity activity, final String url, final String thumb,
			final String title, final String content, final boolean isTimeline, final String transaction) {
		// Loads the thumbnail URL with the given Activity and sends once it is ready.
		ImageCacheUtil.bindImage(activity, thumb,
				new SimpleTarget<GlideBitmapDrawable>(THUMB_SIZE,THUMB_SIZE) {

					@Override
					public void onResourceReady(GlideBitmapDrawable thumBitmap,
							GlideAnimation<? super GlideBitmapDrawable> arg1) {
						try {
							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = url;
							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = webpage;
							msg.title = title;
							// An empty or null content leaves the description unset; long content
							// is trimmed as in shareText.
							if (!TextUtils.isEmpty(content)) {
								if (content.getBytes("utf-8").length >= 1024) {
									msg.description = content.substring(0, 200);
								} else {
									msg.description = content;
								}
							}
							Bitmap bitmap = thumBitmap.getBitmap();
							// A missing or recycled loaded bitmap is replaced by the app logo, so
							// a thumbnail is still attached.
							if(bitmap == null || bitmap.isRecycled()){
								bitmap = BitmapFactory.decodeResource(
										activity.getResources(), R.drawable.logo_ic);
							}
							msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, false); // 设置缩略图
							if(msg.thumbData.length > 32*1024){
								bitmap = Bitmap.createScaledBitmap(bitmap, 40, 40, true);
								msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, true); //设置略缩略图
							}

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = TextUtils.isEmpty(transaction)?buildTransaction("web") : transaction;
							req.message = msg;
							req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
									: SendMessageToWX.Req.WXSceneSession;
							api.sendReq(req);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read = 0;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public void shareWeb(final String url, final Bitmap thumb, final String title,
			final String content, final boolean isTimeline, final String transaction) {
		ExecutorService es = Executors.newSingleThreadExecutor();
		es.execute(new Runnable() {

			@Override
			public void run() {
				try {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url;
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = webpage;
					msg.title = title;
					if (!TextUtils.isEmpty(content)) {
						if (content.getBytes("utf-8").length >= 1024) {
							msg.description = content.substring(0, 200);
						} else {
							msg.description = content;
						}
					}
					// Scales the caller's bitmap to 80 by 80, ignoring its aspect ratio, then
					// applies the same 32768-byte fallback to 40 by 40.
					Bitmap bitmap = Bitmap.createScaledBitmap(thumb, THUMB_SIZE , THUMB_SIZE, true);
					msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, false); // 设置缩略图
					if(msg.thumbData.length > 32*1024){
						bitmap = Bitmap.createScaledBitmap(bitmap, 40, 40, true);
						msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, true); //设置略缩略图
					}else{
						bitmap.recycle();
					}

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = TextUtils.isEmpty(transaction)?buildTransaction("web") : transaction;
					req.message = msg;
					req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void shareVideo(final String url, final String thumb, final String title,
			final String content, final boolean isTimeline) {
		// Unlike the other URL loaders, this target requests a 100 by 100 image.
		SimpleTarget<GlideBitmapDrawable> target = new SimpleTarget<GlideBitmapDrawable>(100,100) {

			@Override
			public void onResourceReady(GlideBitmapDrawable bitmap,
					GlideAnimation<? super GlideBitmapDrawable> arg1) {
				try {
					WXVideoObject videopage = new WXVideoObject();
					videopage.videoUrl = url;
					// The same URL serves as both the normal and the low-bandwidth video link.
					videopage.videoLowBandUrl = url;
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = videopage;
					msg.title = title;
					// content must be non-null, since getBytes is called on it directly; the
					// 1024-byte trim rule still applies.
					if (content.getBytes("utf-8").length >= 1024) {
						msg.description = content.substring(0, 200);
					} else {
						msg.description = content;
					}
					Bitmap thumb = bitmap.getBitmap();
					msg.thumbData = BitmapUtil.bmpToByteArray(thumb, false); // 设置缩略图
					if(msg.thumbData.length > 32*1024){
						thumb = Bitmap.createScaledBitmap(thumb, 40, 40, true);
						msg.thumbData = BitmapUtil.bmpToByteArray(thumb, true); //设置略缩略图
					}

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// Video shares also use the "web" transaction prefix.
					req.transaction = buildTransaction("web");
					req.message = msg;
					req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		ImageCacheUtil.bindImage(OutingApplication.getInstance(),
				thumb, target);

	}

	public void shareVideo(final String url, final Bitmap thumBitmap, final String title,
			final String content, final boolean isTimeline) {
		ExecutorService es = Executors.newSingleThreadExecutor();
		es.execute(new Runnable() {

			@Override
			public void run() {
				try {
					WXVideoObject videopage = new WXVideoObject();
					videopage.videoUrl = url;
					videopage.videoLowBandUrl = url;
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = videopage;
					msg.title = title;
					if (content.getBytes("utf-8").length >= 1024) {
						msg.description = content.substring(0, 200);
					} else {
						msg.description = content;
					}
					// Scales and shrinks the thumbnail exactly as in the Bitmap-based shareWeb.
					Bitmap bitmap = Bitmap.createScaledBitmap(thumBitmap, THUMB_SIZE , THUMB_SIZE, true);
					msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, false); // 设置缩略图
					if(msg.thumbData.length > 32*1024){
						bitmap = Bitmap.createScaledBitmap(bitmap, 40, 40, true);
						msg.thumbData = BitmapUtil.bmpToByteArray(bitmap, true); //设置略缩略图
					}else{
						bitmap.recycle();
					}

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("web");
					req.message = msg;
					req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	public void login(Activity activity) {
			// Without the app installed, only a centered message is shown and no request is sent.
			if (!api.isWXAppInstalled()) {
				AppUtils.showMsgCenter(activity, "您未安装微信");
			} else {
				final SendAuth.Req req = new SendAuth.Req();
				// Requests the user-info scope with a fixed state string that the auth response
				// carries back.
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_lordara";
				api.sendReq(req);
			}
		}

	private String buildTransaction(final String type) {
		// Appends the current time in milliseconds to the type, e.g. "web" becomes "web" followed
		// by that millis value; a null type gives the bare millis. Two calls in the same
		// millisecond produce equal ids.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
