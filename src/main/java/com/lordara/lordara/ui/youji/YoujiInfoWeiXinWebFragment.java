/*
 * Shows one youji's web article in a WebView and adds app behaviour around the page.
 * onActivityCreated reads the "youji" argument, configures the view, then takes the "url" member
 * of the youji's JSON content and loads it. Image requests are answered with a pipe that a
 * background thread fills from a file Glide downloads. When each page finishes, a YouJiEvent is
 * posted and two scripts are injected, the second wiring image clicks to the lordaRaJs bridge. A
 * bridge call named "initShareConfig" parses the share settings and hands them to a parent
 * YoujiInfoFragment.
 */
package com.lordara.lordara.ui.youji;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.bean.ShareConfigBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.home.WebViewInterface;
import com.lordara.lordara.ui.home.WebViewInterfaceListener;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号游记
 * YoujiInfoWeiXinWebFragment
 */
public class YoujiInfoWeiXinWebFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Created in initView and set to null in onDestroy, which is how repeated teardown is skipped.
	 */
	private WebView         mWebView;
	private Youji           youji;
	private RelativeLayout  contentView;

	@Override
	protected  View getLoadingTargetView()
	{
		// Supplies no view as the loading target for the base class.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_x5_webview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments() must be non-null; if it holds no "youji", initData loads nothing.
		youji = getArguments().getParcelable("youji");
		// initView must run before initData, because initData calls loadUrl on the WebView that
		// initView looks up.
		initView();
		initListener();
		initData();
	}

	public boolean myTouch(View v, MotionEvent event)
	{
		// Always reports the touch as not handled.
		return false;
	}

	/**
	 * Stays null until the page calls the bridge with "initShareConfig"; replaced on every such
	 * call.
	 */
	private ShareConfigBean shareConfigBean ;

	public ShareConfigBean getShareConfigBean() {
		return shareConfigBean;
	}

	/**
	 * 刷新分享菜单配置
	 */
	private void refreshShareMenu() {
		if (shareConfigBean != null) {
		}

		// The config is only forwarded when this fragment sits inside a YoujiInfoFragment; under
		// any other parent it is just kept for getShareConfigBean.
		if(getParentFragment() instanceof  YoujiInfoFragment)
		{
			((YoujiInfoFragment) getParentFragment()).setShareConfigBean(shareConfigBean);
		}
	}

	protected void initView() {

		mWebView = (WebView) findViewById(R.id.web_view);
		contentView = (RelativeLayout) findViewById(R.id.web_view_parent);
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setPluginState(WebSettings.PluginState.ON);
		webSetting.setAllowFileAccess(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		// The page reaches this bridge as window.lordaRaJs. Only "initShareConfig" is acted on
		// here, and its data map must carry the JSON text under "jsonStr".
		mWebView.addJavascriptInterface(new WebViewInterface(mActivity, new WebViewInterfaceListener() {
			@Override
			public void onJsCall(String methodName, Map<String, Object> data) {
				if (methodName.equals("initShareConfig")) {
					String jsonStr = (String) data.get("jsonStr");
					shareConfigBean = new Gson().fromJson(jsonStr, ShareConfigBean.class);
					refreshShareMenu();
				}
			}
		}), "lordaRaJs");
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				WebView.HitTestResult result = ((WebView) v).getHitTestResult();
				int type = result.getType();
				// Only long presses on image hit types are handled: the image URL from getExtra is
				// opened in ImageActivity and true consumes the press. Any other type returns
				// false, so the WebView's default long-press handling goes on.
				if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					Intent i = new Intent(mActivity, ImageActivity.class);
					i.putExtra("url", result.getExtra().toString());
					startActivity(i);
					mActivity.overridePendingTransition(R.anim.zoom_in_enter,
							R.anim.zoom_out_exit);
					return true;
				}
				return false;
			}
		});
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
				if(url != null){
					WebResourceResponse response = null;
					String urlType = null;
					// The content type is guessed from the URL's file name, so "…/a.jpg" gives
					// "image/jpeg" and is intercepted. A URL whose name gives no type, or a
					// non-image type, is left to the normal network load.
					if ((urlType = URLConnection.guessContentTypeFromName(url)) != null) {
						if (urlType.startsWith("image")) {
							PipedOutputStream out = null;
							PipedInputStream in = null;
							try{
								out = new PipedOutputStream();
								 in = new PipedInputStream(out);
								final  PipedOutputStream finalOut = out;
								// The download is only started here on the UI thread; the response
								// below is returned at once with a still-empty pipe, and bytes
								// reach the WebView as the worker writes them.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ImageCacheUtil.downloadOnly(mActivity, url, new SimpleTarget<File>() {
											@Override
											public void onLoadFailed(Exception e, Drawable errorDrawable) {
												super.onLoadFailed(e, errorDrawable);
												// Closing the write end on failure lets the
												// WebView's read return end of stream instead of
												// waiting for data that will never come.
												ExecutorService executor = Executors.newSingleThreadExecutor();
												executor.execute(new Runnable() {
													@Override
													public void run() {
														try {
															finalOut.flush();
															finalOut.close();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												});
												executor.shutdown();

											}

											@Override
											public void onResourceReady(final File resource, GlideAnimation<? super File> glideAnimation) {
												// A new single-thread executor is made for each
												// image; shutdown lets the queued copy finish and
												// then ends the thread.
												ExecutorService executor = Executors.newSingleThreadExecutor();
												executor.execute(new Runnable() {
													@Override
													public void run() {
														try{
														// A null file writes nothing, so the WebView gets an
														// empty body once the stream is closed below.
														if(null != resource) {

															BufferedInputStream bis  = null;
															bis = new BufferedInputStream(new FileInputStream(resource));
															try {
															byte[] bytes = new byte[1024];
															int len = -1;

															// Copies the file in 1024-byte chunks; each write
															// may block until the WebView has read earlier
															// bytes.
															while((len = bis.read(bytes)) != -1){
																finalOut.write(bytes, 0, len);

															}
															} finally {
																bis.close();
															}
														}  }catch (Exception e)
														 {
															 e.printStackTrace();
														} finally {
															// Closed in finally so the reader always reaches end
															// of stream, even when the copy failed part way.
															try {
																finalOut.flush();
																finalOut.close();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}
												});
												executor.shutdown();
											}
										}, "webview");

									}
								});

								// The guessed type is passed as the MIME type, and the body is the
								// pipe's read end.
								response = new WebResourceResponse(urlType, "UTF-8", in);
								return response;
							}
							catch(Exception e) {
								// If the pipe cannot be set up, control falls through to return
								// null and the image loads normally.
								e.printStackTrace();
							}

						}
					}
				}
				return null;
			}			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public WebResourceResponse shouldInterceptRequest(WebView view,
															  WebResourceRequest request) {

				// The request-based overload delegates to the URL version, so both ways of calling
				// share one interception path.
				return shouldInterceptRequest(view, request.getUrl().toString());

			}
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					String url) {
				// Every navigation is loaded in this same WebView; returning true tells it the app
				// has handled the URL.
				view.loadUrl(url);

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs for every finished page, including pages reached through links, so the
				// event and both scripts are repeated for each.
				AppBusEvent.YouJiEvent youJiEvent = new AppBusEvent.YouJiEvent();
				youJiEvent.setYouji(youji);
				EventBus.getDefault().post(youJiEvent);
				changeUI();
				addImageClickListner();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
		});
	}
	private void changeUI()
	{
		try {
			InputStream is = getResources().getAssets().open("str-change-weixin-web-js.txt");
			// The asset text is wrapped in an immediately invoked function and run as a
			// javascript: URL. If the asset cannot be read, the error is printed and no script
			// runs.
			String changUri = "javascript:(function(){  "+ FileUtil.read(is)+  "})()";
			mWebView.loadUrl(changUri);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	private void addImageClickListner() {
		String str= "javascript:(function()";
		// Within the element with id js_content, each img adds its data-src (or src) to a quoted,
		// comma-separated list and gets its index as id. A click sends e.g.
		// {"index":1,"images":["a","b"]} to lordaRaJs.openImage. Without a js_content element the
		// script stops and no handlers are attached.
		String strWhole = str.concat("{var objs = document.getElementById(\"js_content\").getElementsByTagName(\"img\"); var srcs=''; for(var i=0;i<objs.length;i++)  {var dataSrc=objs[i].getAttribute(\"data-src\");if(dataSrc){srcs += ('\"'+dataSrc+'\"'); }else{srcs += ('\"'+objs[i].src+'\"');  }if(i<objs.length-1){ srcs += ','; }  objs[i].id=i;     objs[i].onclick=function()      {   var jsonStr = '{ ' + '\"index\":' + this.id+ ',' + '\"images\":' + '[ ';jsonStr += srcs;jsonStr += ']}'; window.lordaRaJs.openImage(jsonStr);      }  }})()");
		mWebView.loadUrl(strWhole);
	}

	private void initListener() {
	}

	/**
	 * Replaces the youji and derives its youji_url, but does not call loadUrl; the page shown
	 * stays until something else loads.
	 */
	public void refreshYoujiData(Youji newYoujji)
	{
		youji = newYoujji;
		if (youji != null) {
			try {
				// content must be JSON text; its "url" member becomes youji_url. On a parse error
				// youji_url keeps whatever value it had.
				JSONObject json = new JSONObject(youji.content);
				youji.youji_url = JSONUtil.getString(json, "url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void initData() {
		if (youji != null) {



			try {
				JSONObject json = new JSONObject(youji.content);
				youji.youji_url = JSONUtil.getString(json, "url");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Runs even when parsing failed, loading the youji_url the model already held.
			mWebView.loadUrl(youji.youji_url);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the youji's cover image in ImageActivity with the zoom transition.
		case R.id.item_image:
			Intent image = new Intent(mActivity, ImageActivity.class);
			image.putExtra("url", youji.cover_image);
			startActivity(image);
			mActivity.overridePendingTransition(R.anim.zoom_in_enter,
					R.anim.zoom_out_exit);
			break;
		}
	}



	@Override
	public void onResume() {
		super.onResume();
		// The WebView's pause and resume follow the fragment's own lifecycle.
		mWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onDestroy() {
		if (mWebView != null) {
			// Detached from its parent first, then loading is stopped and memory freed before
			// destroy; after destroy the view must not be used again.
			contentView.removeView(mWebView);
			mWebView.stopLoading();
			mWebView.removeAllViews();
			mWebView.freeMemory();

			mWebView.destroy();
			releaseAllWebViewCallback();
			mWebView = null;
		}
		super.onDestroy();

	}


	/**
	 * Uses reflection to set a static field named sConfigCallback to null. Before Jelly Bean the
	 * field is reached by walking the field types of mWebViewCore and then mBrowserFrame, starting
	 * from WebView. From Jelly Bean on it is looked up on android.webkit.BrowserFrame. Every
	 * failure is printed and ignored.
	 */
	public void releaseAllWebViewCallback(){
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Field field = WebView.class.getDeclaredField("mWebViewCore");
				field = field.getType().getDeclaredField("mBrowserFrame");
				field = field.getType().getDeclaredField("sConfigCallback");
				field.setAccessible(true);
				field.set(null, null);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Class sigleton = Class.forName("android.webkit.BrowserFrame");
				Field field = sigleton.getDeclaredField("sConfigCallback");
				if (field != null) {
					field.setAccessible(true);
					field.set(null, null);
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
