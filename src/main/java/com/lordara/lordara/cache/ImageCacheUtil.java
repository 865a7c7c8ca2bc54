/*
 * Loads images into views and Glide targets, and rewrites URLs on listed CDN hosts into
 * size-specific variants. A comma-joined host list is fetched from a config endpoint and stored in
 * shared preferences. It is read back lazily, with a built-in fallback list, and URLs are
 * rewritten only when their host appears in that list. The bindImage overloads funnel into one
 * full-parameter version that picks placeholders from a type string, chooses local-file or network
 * loading, and sets a disk cache strategy. Network strings go through a custom URL loader whose
 * model builds the URL from the target's measured size.
 */
package com.lordara.lordara.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.util.NetworkUtils;
import com.lordara.lordara.R;
import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.CircularImage;

import java.io.File;
import java.net.URI;

import org.json.JSONException;

public class ImageCacheUtil {

	/**
	 * In-memory copy of the host list; empty means not loaded yet. It is filled either by the
	 * config response or by the first getHostUrls call.
	 */
	private static String hostUrls = "";

	/**
	 * Network-only fetch: a failed or empty response leaves both the stored and in-memory lists
	 * untouched. A good response updates both, so later lookups see it without a preferences read.
	 */
	public static void initQiniuHost() {
		new HttpHelper(OutingApplication.getInstance()
				.getApplicationContext()).get(
				Request.getRequset("/lordara-h5/config/qiniu-url-config.json"), CachePolicy.POLICY_NET_ONLY,
				new AbstractHttpListener() {
					@Override
					public void doInUI(Request request, Response response) {
						String result = response.result;
						if (TextUtils.isEmpty(result))
							return;
						if (response.jSON() == null)
							return;
						try {
							// getString throws JSONException when the key is absent; that is
							// caught below and the old list stays.
							String host_urls = response.jSON().getString("host-urls");
							if (!TextUtils.isEmpty(host_urls)) {
								SharePrefUtil.getInstance().setQiuniuHost(host_urls);
								hostUrls = host_urls;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Lookup order is memory, then preferences, then the fixed list. Once the field is non-empty
	 * it is never re-read from preferences. Callers test hosts with contains on the joined string,
	 * a substring check rather than an exact per-entry match.
	 */
	public static String getHostUrls() {
		if (TextUtils.isEmpty(hostUrls)) {
			hostUrls = SharePrefUtil.getInstance().getQiuniuHost();
		}
		if (TextUtils.isEmpty(hostUrls))
			hostUrls = "a1.cdn.example,a2.cdn.example,a3.cdn.example,"
					+ "b1.cdn.example,b2.cdn.example,b3.cdn.example,"
					+ "c1.cdn.example,c2.cdn.example,c3.cdn.example,"
					+ "d1.cdn.example,d2.cdn.example,d3.cdn.example";
		return hostUrls;
	}

	public static void bindImage(Context context, final ImageView v,
			Object value) {
		bindImage(context, v, value, "", null);
	}

	public static void bindImage(Context context, final ImageView v,
			Object value, String type) {
		bindImage(context, v, value, type, null);
	}

	public static void bindImage(Context context, final ImageView v,
			Object value, int defaultDrawableId) {
		bindImage(context, v, value, "", defaultDrawableId, false, null);
	}

	public static void bindImage(Context context, final ImageView v,
			Object value, String type, int defaultDrawableId) {
		bindImage(context, v, value, type, defaultDrawableId, false, null);
	}

	public static void bindImage(Context context, final ImageView v,
			Object value, String type, RequestListener listener) {
		bindImage(context, v, value, type, 0, false, listener);
	}

	public static void bindImage(Context context, final ImageView v,
			Object value, String type, boolean usingSrcAsPlaceHolder,
			RequestListener listener) {
		bindImage(context, v, value, type, 0, usingSrcAsPlaceHolder, listener);
	}

	/**
	 * Full-parameter version that all ImageView overloads above delegate to; the shorter ones pass
	 * 0 for "no default drawable" and false for the placeholder flag.
	 */
	public static void bindImage(Context context, final ImageView v,
			Object value, String type, int defaultDrawableId,
			boolean usingSrcAsPlaceHolder, RequestListener listener) {
		if (v == null) {
			return;
		}
		// Null or empty input becomes a plain string, so it still takes the String path and gets
		// the type's placeholder and error drawable.
		if (value == null || value.equals("")) {
			value = "www";
		}
		if (value instanceof String) {
			if (type != null) {
				// The three head-style type groups all map to the same drawable; any other type
				// keeps the caller's defaultDrawableId.
				if (type.equals("head")) {// 头像
					defaultDrawableId = R.drawable.user_head_default;
				} else if (type.equals("manMedia")
						|| type.equals("manSmall")) {// 男头像
					defaultDrawableId = R.drawable.user_head_default;
				} else if (type.equals("womanMedia")
						|| type.equals("womanSmall")) {// 女头像
					defaultDrawableId = R.drawable.user_head_default;
				}
			}

			DrawableTypeRequest requestCreator;
			// Only a non-http string that names an existing file loads from disk. Every other
			// string, including a non-file path, goes through the resizing URL loader.
			if (!(value.toString().startsWith("http")) && new File(value.toString()).isFile()) {
				requestCreator = Glide.with(context).load(new File(value.toString()));
			} else {
				CustomImageSizeModel customSizeModel = new CustomImageSizeModelFutureStudio(
						type, value.toString());
				requestCreator = Glide.with(context).using(new CustomImageSizeUrlLoader(context)).load(customSizeModel);
			}

			// With this flag the view's current drawable serves as both placeholder and error
			// image, so the old picture stays shown. defaultDrawableId is ignored here, and an
			// empty view gets no placeholder at all.
			if (usingSrcAsPlaceHolder) {
				final Drawable drawable = v.getDrawable();
				if (drawable != null) {
					requestCreator.placeholder(drawable).dontAnimate().error(drawable);
				}
			} else {
				if (defaultDrawableId != 0) {
					// Circular views get no placeholder but still get the error drawable.
					if (!(v instanceof CircularImage))//对于圆形图片占位处理
						requestCreator.placeholder(defaultDrawableId)
							.dontAnimate();
					requestCreator.error(defaultDrawableId);

				}
			}
			if (listener != null)
				requestCreator.listener(listener).crossFade();

			// GIFs and any URL containing "webp" cache only the source. Other images also cache
			// the transformed result, e.g. "a.gif" gives SOURCE and "a.jpg" gives ALL.
			requestCreator.diskCacheStrategy((value == null
					|| !value.toString().endsWith("gif")
					&& !(value.toString().contains("webp")))?DiskCacheStrategy.ALL:DiskCacheStrategy.SOURCE).into(v);
		} else if (value instanceof Uri) {
			// Uri and resource-id inputs ignore type and the default drawable, and load
			// untransformed.
			DrawableTypeRequest<Uri> requestCreator = Glide.with(context).load(
					(Uri) value);
			if (listener != null)
				requestCreator.listener(listener).crossFade();
			
				requestCreator.dontTransform().diskCacheStrategy(DiskCacheStrategy.ALL).into(v);

		} else if (value instanceof Drawable) {
			v.setImageDrawable((Drawable) value);
		} else if (value instanceof Bitmap) {
			v.setImageBitmap((Bitmap) value);
		} else if (value instanceof Integer) {
			DrawableTypeRequest<Integer> requestCreator = Glide.with(context).load(
					(Integer) value);
			if (listener != null)
				requestCreator.listener(listener).crossFade();
			requestCreator.dontTransform().diskCacheStrategy(DiskCacheStrategy.ALL).into(v);
		}
	}

	/**
	 * v must be an ImageView or a Target; for any other object the request is built but never
	 * started, so nothing loads. override fixes the decode size regardless of the view's layout.
	 */
	public static void bindImage(Context context, final Object v, Object value,
			final int width, final int height) {
		if (v == null) {
			return;
		}
			DrawableTypeRequest requestCreator = Glide.with(context).load(value);
			requestCreator.diskCacheStrategy((value == null
							|| !value.toString().endsWith("gif")) ? DiskCacheStrategy.ALL : DiskCacheStrategy.SOURCE)
				.override(width, height);

			if (v instanceof ImageView) {
				requestCreator
					.into((ImageView) v);
			} else if (v instanceof Target) {
				requestCreator
					.into((Target) v);
			}
	}


	/**
	 * Loads the raw value with no URL rewriting or placeholders.
	 */
	public static void bindImage(Context context, Object value, Target target) {
		DrawableTypeRequest requestCreator = Glide.with(context).load(value);
		requestCreator.dontTransform().diskCacheStrategy((value == null
						|| !value.toString().endsWith("gif")) ? DiskCacheStrategy.ALL : DiskCacheStrategy.SOURCE)
				.into(target);
	}

	/**
	 * Same resizing loader as the String path, but into a Target. The placeholder is applied even
	 * for circular images here.
	 */
	public static void bindImage(Context context, String value,
								 String type, int defaultDrawableId, Target target) {
			CustomImageSizeModel customSizeModel = new CustomImageSizeModelFutureStudio(
					type, value);
			DrawableTypeRequest requestCreator = Glide.with(context)
					.using(new CustomImageSizeUrlLoader(context)).load(customSizeModel);
			if (defaultDrawableId != 0) {
				requestCreator.placeholder(defaultDrawableId).dontAnimate();
				requestCreator.error(defaultDrawableId);
			}
			requestCreator.diskCacheStrategy((value == null
					|| !value.toString().endsWith("gif")) ? DiskCacheStrategy.ALL : DiskCacheStrategy.SOURCE).into(target);
	}

	/**
	 * Rewrites only when the host parses, is listed, type is "webview" and the URL has no query
	 * string. Otherwise the original URL is fetched unchanged. URI parse failures leave host null,
	 * which skips rewriting.
	 */
	public static void downloadOnly(Context context, String value,
			Target target, String type) {
		String host = null;
		try {
			host = URI.create(value).getHost();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String downloadUrl = value;
		if (!TextUtils.isEmpty(host) && getHostUrls().contains(host)
				&& type != null && !(value.contains("?"))) {
			if (type.equals("webview")) {
				downloadUrl = AppUtils.getImageUrlMediaForScreenWidth(value.toString());
			}
		}
		DrawableTypeRequest<String> requestCreator = Glide.with(context)
				.load(downloadUrl);
		requestCreator.downloadOnly(target);
	}

	public static void downloadOnly(Context context, String value, Target target) {
		downloadOnly(context, value, target, null);
	}

	/**
	 * Glide calls getUrl with the target's measured width and height; the model turns them into
	 * the URL to fetch.
	 */
	static class CustomImageSizeUrlLoader extends
			BaseGlideUrlLoader<CustomImageSizeModel> {

		public CustomImageSizeUrlLoader(Context context) {
			super(context);
		}

		@Override
		protected String getUrl(CustomImageSizeModel model, int width,
				int height) {
			return model.requestCustomSizeUrl(width, height);
		}
	}

	interface CustomImageSizeModel {
		String requestCustomSizeUrl(int width, int height);
	}

	static class CustomImageSizeModelFutureStudio implements
			CustomImageSizeModel {
		String type;
		String baseImageUrl;

		public CustomImageSizeModelFutureStudio(String type, String baseImageUrl) {
			this.type = type;
			this.baseImageUrl = baseImageUrl;
		}

		@Override
		public String requestCustomSizeUrl(int width, int height) {

			// The URL is returned unchanged when type or URL is null, the host cannot be parsed,
			// or the host is not in the list.
			if (type != null && baseImageUrl != null) {
				String host = null;
				try {
					host = URI.create(baseImageUrl).getHost();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Named types map to fixed small, medium or large variants. Any other type is
				// sized from the measured dimensions.
				if (!TextUtils.isEmpty(host) && getHostUrls().contains(host)) {
					if (type.equals("head") || type.equals("small")
							|| type.equals("manSmall")
							|| type.equals("womanSmall")) {
						baseImageUrl = AppUtils.getImageUrlSmall(baseImageUrl);
					} else if (type.equals("media") || type.equals("manMedia")
							|| type.equals("womanMedia")) {
						baseImageUrl = AppUtils.getImageUrlMedia(baseImageUrl);
					} else if (type.equals("bigImage")) {
						baseImageUrl = AppUtils.getImageUrlLardge(baseImageUrl);
					} else {
						// Halving happens once, with a 512 limit off Wi-Fi and 1024 on Wi-Fi. For
						// example, 800x600 off Wi-Fi becomes 400x300 but stays 800x600 on Wi-Fi,
						// while 3000x10 on Wi-Fi becomes 1500x5, still above the limit.
						if (!NetworkUtils.isWifi(OutingApplication.getInstance())) {
							if (width > 512 || height > 512) {
								width = width / 2;
								height = height / 2;
							}
						} else {
							if (width > 1024 || height > 1024) {
								width = width / 2;
								height = height / 2;
							}
						}
						// The halved or original size is passed to the rewriter, so only those
						// dimensions affect this URL.
						baseImageUrl = AppUtils.getImageUrlAsSize(baseImageUrl,
								width, height);
					}
				}
			}
			return baseImageUrl;
		}
	}
}
