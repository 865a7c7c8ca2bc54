/*
 * Shows a youji's web page in the SDK WebView and connects that page to native screens. initView
 * sets up the WebView and registers the lordaRaJs interface. Its initShareConfig call parses share
 * settings and hands them to a parent YoujiInfoFragment. initView also opens long-pressed images
 * in ImageActivity and serves image requests from the Glide download cache through a pipe. When a
 * page finishes, the fragment posts a YouJiEvent on the default EventBus and injects a script so
 * each img reports its index and all sources to openImage. initData loads youji_url after initView
 * has run, and onDestroy tears the WebView down and clears static callback fields by reflection.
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
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.bean.ShareConfigBean;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.home.WebViewInterface;
import com.lordara.lordara.ui.home.WebViewInterfaceListener;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YoujiInfoWebFragment extends BaseFragment implements View.OnClickListener {
    private WebView mWebView;
    private Youji youji;
    private RelativeLayout contentView;
    private ShareConfigBean shareConfigBean;

    @Override
    protected View getLoadingTargetView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_x5_webview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires arguments to be set; if youji is null, initData loads no page.
        youji = getArguments().getParcelable("youji");
        initView();
        initListener();
        initData();
    }

    @Override
    public boolean myTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Pushes the current share config, which may be null, to the parent, but only when the parent
     * is a YoujiInfoFragment.
     */
    private void refreshShareMenu(){
        if(shareConfigBean != null){

        }
        if(getParentFragment() instanceof YoujiInfoFragment){
            ((YoujiInfoFragment)getParentFragment()).setShareConfigBean(shareConfigBean);
        }
    }

    /**
     * Returns the last config the page sent, or null before any initShareConfig call has arrived.
     */
    public ShareConfigBean getShareConfigBean(){
        return shareConfigBean;
    }

    protected void initView() {
        mWebView = (WebView) findViewById(R.id.web_view);
        contentView = (RelativeLayout)findViewById(R.id.web_view_parent);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setAllowFileAccess(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // The bridge is exposed to page script as window.lordaRaJs, and the injected image script
        // below calls openImage on this same name.
        mWebView.addJavascriptInterface(new WebViewInterface(mActivity, new WebViewInterfaceListener() {
            @Override
            public void onJsCall(String method, Map<String, Object> params) {
                // Only initShareConfig is handled here. The JSON string under jsonStr replaces any
                // earlier config, and a missing jsonStr makes Gson return a null bean.
                if(method.equals("initShareConfig")){
                    String json = (String)params.get("jsonStr");
                    shareConfigBean = new Gson().fromJson(json,ShareConfigBean.class);
                    refreshShareMenu();
                }
            }
        }), "lordaRaJs");
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView webView = (WebView) v;
                WebView.HitTestResult result = webView.getHitTestResult();
                int type = result.getType();
                // Only image hits are handled; for these, getExtra holds the image URL, which is
                // sent to ImageActivity with a zoom transition. Returning true consumes the press,
                // and returning false leaves other long-press handling in place.
                if (type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    Intent intent = new Intent(mActivity, ImageActivity.class);
                    intent.putExtra("url", result.getExtra().toString());
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                    return true;
                }
                return false;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView, String s) {
                String mimiType = null;
                WebResourceResponse result = null;
                // Picks out image requests by file name, e.g. a URL ending in .png guesses
                // image/png. A null or non-image type returns null, so the WebView fetches the
                // resource itself.
                if (s != null && ((mimiType = URLConnection.guessContentTypeFromName(s)) != null && mimiType.startsWith("image"))) {
                    PipedOutputStream out = null;
                    PipedInputStream in = null;
                    try {
                        // The input end goes to the WebView at once while the download fills the
                        // output end later, so the response can be returned without waiting for
                        // the image.
                        out = new PipedOutputStream();
                        in = new PipedInputStream(out);
                        final PipedOutputStream finalOut = out;
                        final String url = s;
                        // The download is started from the UI thread. Each callback copies or
                        // closes on its own one-thread executor, because a write to a pipe blocks
                        // once its 1024-byte buffer is full until the WebView reads.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageCacheUtil.downloadOnly(mActivity, url, new SimpleTarget<File>() {

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        super.onLoadFailed(e, errorDrawable);
                                        // Closing the output on failure lets the reader reach end
                                        // of stream instead of waiting forever, so the image
                                        // simply comes back empty.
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
                                        // shutdown lets the queued task finish and then ends the
                                        // thread.
                                        executor.shutdown();
                                    }

                                    @Override
                                    public void onResourceReady(final File resource, GlideAnimation<? super File> glideAnimation) {
                                        ExecutorService executor = Executors.newSingleThreadExecutor();
                                        executor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // A null file writes nothing, and the finally block
                                                    // still closes the pipe.
                                                    if (resource != null) {
                                                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(resource));
                                                        try {
                                                        byte[] buff = new byte[1024];
                                                        int len;
                                                        while ((len = bis.read(buff)) != -1) {
                                                            finalOut.write(buff, 0, len);
                                                        }
                                                        } finally {
                                                            bis.close();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    // Closing runs after a full copy or after an error,
                                                    // so the reader always sees the end of the data.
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
                        // Declares the guessed MIME type and UTF-8 encoding over the pipe. If
                        // creating the pipe throws, result stays null and the request is not
                        // intercepted.
                        result = new WebResourceResponse(mimiType, "UTF-8", in);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest) {
                // Routes the request-object form to the URL-string form, so both entry points
                // share the same image handling.
                return shouldInterceptRequest(webView, webResourceRequest.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String url) {
                // Loads every link in this same WebView, and returning true marks the link as
                // handled.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onPageFinished(com.tencent.smtt.sdk.WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Announces the youji whose page has finished loading, then injects the image
                // script, which needs the finished DOM to find the images.
                AppBusEvent.YouJiEvent youjiEvent = new AppBusEvent.YouJiEvent();
                youjiEvent.setYouji(youji);
                EventBus.getDefault().post(youjiEvent);
                addImageClickListner();
            }

            @Override
            public void onLoadResource(com.tencent.smtt.sdk.WebView webView, String s) {
                super.onLoadResource(webView, s);
            }
        });
    }

    // 注入 js，为页面中的图片添加点击事件
    private void addImageClickListner() {
        // The script collects every img src as quoted, comma-separated text and sets each image's
        // id to its index. A click then builds JSON, e.g. with two images a and b, tapping the
        // second sends {"index":1,"images":["a","b"]}, with extra spaces, to openImage.
        String javascript = "javascript:(function(){var objs = document.getElementsByTagName(\"img\");" +
                " var srcs='';" +
                " for(var i=0;i<objs.length;i++) " +
                " { " +
                " srcs += ('\"'+objs[i].src+'\"'); " +
                " if(i<objs.length-1){ srcs += ','; } " +
                " objs[i].id=i; " +
                " objs[i].onclick=function()" +
                " { " +
                " var jsonStr = '{ ' + '\"index\":' + this.id+ ',' + '\"images\":' + '[ ';" +
                "jsonStr += srcs;" +
                "jsonStr += ']}';" +
                " window.lordaRaJs.openImage(jsonStr); " +
                " } " +
                " }" +
                "})()";
        // Loading a javascript: URL runs the script inside the current page without navigating
        // away.
        mWebView.loadUrl(javascript);
    }

    private void initListener() {

    }

    private void initData() {
        if (youji != null) {
            // Loads the youji's page; a null youji leaves the WebView empty.
            mWebView.loadUrl(youji.youji_url);
        }
    }

    /**
     * Only stores the new youji, which later onClick and onPageFinished calls use; the page is not
     * reloaded here.
     */
    public void refreshYoujiData(Youji newYoujji) {
        this.youji = newYoujji;
        if (youji != null) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the youji's cover image full screen with the same zoom transition as the
            // long-press path.
            case R.id.item_image:
                Intent intent = new Intent(mActivity, ImageActivity.class);
                intent.putExtra("url", youji.cover_image);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume and pause so the WebView resumes and suspends its page work along with
        // the fragment.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        // Detaches the WebView from its parent before destroying it, then clears static callbacks
        // and nulls the field so a second call does nothing.
        if (mWebView != null) {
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

    public void releaseAllWebViewCallback() {
        // Sets a static sConfigCallback field to null by reflection. Below Jelly Bean it reaches
        // that field by walking field types from mWebViewCore to mBrowserFrame; otherwise it loads
        // android.webkit.BrowserFrame directly. Any lookup failure is printed and ignored.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field field = WebView.class.getDeclaredField("mWebViewCore");
                field = field.getType().getDeclaredField("mBrowserFrame");
                field = field.getType().getDeclaredField("sConfigCallback");
                field.setAccessible(true);
                field.set(null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Class<?> sdk19ClassInstance = Class.forName("android.webkit.BrowserFrame");
                Field field = sdk19ClassInstance.getDeclaredField("sConfigCallback");
                if (field != null) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
