/*
 * Plays a video page in a WebView by reading an HTML template from assets, putting the intent's
 * "iqiyiData" extra in place of every "%@" marker, and passing the result to loadData. The inner
 * chrome client moves a page's full-screen view into a separate container, hides the normal
 * content and applies the requested orientation. When the page leaves full screen it undoes all of
 * that. mCustomView is the shared state that says whether such a view is showing. The title bar is
 * hidden in landscape and shown in portrait, both at creation and on configuration changes. The
 * WebView is paused, resumed and destroyed together with the activity.
 */
package com.lordara.lordara.ui.discovery;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.ui.base.BaseActivity;
import com.lordara.lordara.utils.AppUtils;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class IqiyiWebViewActivity extends BaseActivity{

	private View titleLayout;
	
	private WebView mWebView;
    private FrameLayout mFullscreenContainer;
    /**
     * Non-null only while a full-screen view from the page sits in mFullscreenContainer. The
     * chrome client uses it to refuse a second view and to skip teardown when nothing is shown.
     */
    private View mCustomView = null;
    private ViewGroup mContentView;
    
    private String vu;
    private String vid;
    private String iqiyiData;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        iqiyiData = getIntent().getStringExtra("iqiyiData");
        // A missing extra becomes "" because String.replace throws on a null replacement; with ""
        // the "%@" markers are simply removed.
        if(iqiyiData == null){
        	iqiyiData = "";
        }
        
        setContentView(R.layout.activity_videowebview);
        initView();
    }

    public void initView() {
    	
    	titleLayout = findViewById(R.id.title_layout);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("视频播放");
        
        
        View rightBtn = findViewById(R.id.right_button);
        rightBtn.setVisibility(View.GONE);
        
        // Orientations other than landscape or portrait leave the title bar as the layout declares
        // it.
        Configuration cf = getResources().getConfiguration();
		int ori = cf.orientation ;
		if(ori == Configuration.ORIENTATION_LANDSCAPE){
			titleLayout.setVisibility(View.GONE);
		}else if (ori == Configuration.ORIENTATION_PORTRAIT){
			titleLayout.setVisibility(View.VISIBLE);
		}
    	
        mFullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        mContentView = (ViewGroup) findViewById(R.id.main_content);
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.setVerticalScrollBarEnabled(false);
        WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);//启用或禁止使用浏览器插件
		settings.setAllowFileAccess(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setBackgroundColor(Color.BLACK);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		// Window hardware acceleration is requested only on API 14 and up, the same version gate
		// the chrome client checks before accepting a full-screen view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
       
		String html = getFromAssets();
		// replace swaps every occurrence, so a template with two "%@" markers gets the data in
		// both places.
		html = html.replace("%@", iqiyiData);
		AppUtils.log(html);
    	mWebView.loadData(html,"text/html", "UTF-8"); 
    	
		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IqiyiWebViewActivity.this.finish();
			}
		});
        
    }
    
    public String getFromAssets()
    {
	    	// Lines are joined with no separator, so "<p>a" and "b</p>" become "<p>ab</p>". Any
	    	// exception is printed and null is returned, and the reader is closed in finally on
	    	// both paths.
	    	BufferedReader bufReader = null;
	    	try {
	            InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open("iqiyi.html") );
	            bufReader = new BufferedReader(inputReader);
	            String line="";
	            String Result="";
	            while((line = bufReader.readLine()) != null)
	                Result += line;
	            return Result;
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (bufReader != null) {
	                try {
	                    bufReader.close();
	                } catch (IOException e) {
	                }
	            }
	        }
	    return null;
    }

    class MyWebChromeClient extends WebChromeClient {
        /**
         * Kept so that onHideCustomView can tell the page its view was removed.
         */
        private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;
        /**
         * Orientation to restore on hide; it stays portrait until a view has been shown.
         */
        private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        
        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        	// Passes the current requested orientation, so entering full screen through this
        	// overload keeps the orientation unchanged.
        	onShowCustomView(view, getRequestedOrientation(), callback);
        	super.onShowCustomView(view,  callback);
        }
        
        @Override
        public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {
            // A request that arrives while a view is already showing is dismissed at once through
            // its own callback, and the current view stays.
            if (mCustomView != null)  {
                callback.onCustomViewHidden();
            } else {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	                mFullscreenContainer.addView(view);
	                mCustomView = view;
	                mCustomViewCallback = callback;
	                // Recorded before the switch below so that onHideCustomView can put it back.
	                mOriginalOrientation = getRequestedOrientation();
	                
	                // INVISIBLE rather than GONE keeps the content's layout in place while the
	                // container covers it.
	                mContentView.setVisibility(View.INVISIBLE);
	                mFullscreenContainer.setVisibility(View.VISIBLE);
	                mFullscreenContainer.bringToFront();
	                setRequestedOrientation(requestedOrientation);
            	}
            }
        }
        
        @Override
        public void onHideCustomView() {
            // Content is made visible before the null check, so a hide call with nothing shown
            // still restores it.
            mContentView.setVisibility(View.VISIBLE);
            if (mCustomView == null) {
                return;
            }
            mCustomView.setVisibility(View.GONE);
            mFullscreenContainer.removeView(mCustomView);
            mCustomView = null;
            mFullscreenContainer.setVisibility(View.GONE);
            // Exceptions from the callback are ignored, so the orientation below is still
            // restored.
            try {
                mCustomViewCallback.onCustomViewHidden();
            } catch (Exception e) {
            }
            setRequestedOrientation(mOriginalOrientation);
        }

    }
    
    /**
     * Each override only calls super, so page loading keeps the default behaviour.
     */
    class MyWebViewClient extends WebViewClient {  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
            
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
            
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        mWebView.destroy();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back on key-down replaces the page with an empty document before finishing and returns
        // true to consume the key. Every other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	mWebView.loadData("", "text/html; charset=UTF-8", null);
        	finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Same visibility rule as in initView, applied when the activity receives a configuration
		// change.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			titleLayout.setVisibility(View.GONE);
		}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			titleLayout.setVisibility(View.VISIBLE);
		}
		super.onConfigurationChanged(newConfig);
    }
}
