/*
 * Lets the user browse the Youku site in an embedded WebView and pick one video to attach to a
 * feed post. Each page start passes through MyWebViewClient.onPageStarted, which stores the id of
 * any video page in videoId and calls getYoukuVideo to query the Youku open API with it. The API
 * reply fills a YKVideo and arms videoText so that a tap hands the video to FeedAddVideoActivity
 * and closes this screen. The toolbar buttons step through WebView history, and their enabled
 * state is refreshed each time a page finishes.
 */
package com.lordara.lordara.ui.feed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.lordara.R;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.YKVideo;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ProgressWebView;

import java.util.TreeMap;

import org.json.JSONObject;

public class YoukuChooseActivity extends BaseBackTextActivity
{
	private ProgressWebView mWebView;
	/**
	 * Written by onPageStarted just before getYoukuVideo runs, and read later in getParams, so it
	 * always holds the id of the most recently opened video page.
	 */
	private String videoId;
	private TextView videoText;
	private HttpHelper mHttpHelper;
	private ImageView backwardButton;
	private ImageView refreshButton;
	private ImageView forwardButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mHttpHelper = new HttpHelper(this);
		setContentView(R.layout.activity_youku_choose);
		initView();
	}

	public void initView()
	{
		initBackView();
		titleText.setText("优酷视频");
		rightButton.setVisibility(View.GONE);
		videoText = (TextView) findViewById(R.id.video_text);
		mWebView = (ProgressWebView) findViewById(R.id.web_view);
		backwardButton = (ImageView) findViewById(R.id.backward_image);
		refreshButton = (ImageView) findViewById(R.id.refresh_image);
		forwardButton = (ImageView) findViewById(R.id.forward_image);
		mWebView.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true); // 添加DOM storage API功能
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength)
			{
				if (null != url && url.startsWith("http://"))
				{
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				}
			}
		});
		mWebView.loadUrl("http://www.youku.com");
		// Runs right after loadUrl and before any page has finished, so it sets the starting
		// button state; onPageFinished runs it again after each page.
		initButtons();
		backwardButton.setOnClickListener(buttonClickListener);
		refreshButton.setOnClickListener(buttonClickListener);
		forwardButton.setOnClickListener(buttonClickListener);
	}

	/**
	 * Shared by all three toolbar images and routed by view id; ids it does not know fall through
	 * to the empty default.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.backward_image:
				mWebView.goBack();
				break;
			case R.id.refresh_image:
				mWebView.reload();
				break;
			case R.id.forward_image:
				mWebView.goForward();
				break;
			default:
				break;
			}
		}
	};

	private void initButtons()
	{
		// A button is enabled exactly when the WebView has history in that direction, so a tap on
		// it always has a page to go to.
		if (mWebView.canGoBack())
			backwardButton.setEnabled(true);
		else
			backwardButton.setEnabled(false);
		if (mWebView.canGoForward())
			forwardButton.setEnabled(true);
		else
			forwardButton.setEnabled(false);
	}

	private void getYoukuVideo()
	{
		Request request = Request.getRequset("/videos/show.json");
		new HttpHelper(this).post(request, new AbstractHttpListener()
		{
			@Override
			public TreeMap<String, Object> getParams(Request request)
			{
				TreeMap<String, Object> params = new TreeMap<String, Object>();
				params.put("client_id", "YOUR_YOUKU_CLIENT_ID");
				params.put("video_id", videoId);
				return params;
			}

			@Override
			public String getUrl(Request request)
			{
				// Returns the full API endpoint, next to the relative path given to
				// Request.getRequset.
				return "https://openapi.youku.com/v2/videos/show.json";
			}

			@Override
			public void doInUI(Request request, Response response)
			{
				JSONObject object = response.jSON();
				String state = JSONUtil.getString(object, "state");
				// Only "normal" arms the selection. The known non-ready states each show their own
				// centered message, and any other value gets the generic retry message.
				if (state.equals("normal"))
				{
					final YKVideo video = new YKVideo();
					video.id = JSONUtil.getString(object, "id");
					video.title = JSONUtil.getString(object, "title");
					video.link = JSONUtil.getString(object, "link");
					video.thumbnail = JSONUtil.getString(object, "thumbnail");
					video.bigThumbnail = JSONUtil.getString(object, "bigThumbnail");
					video.description = JSONUtil.getString(object, "description");
					video.player = JSONUtil.getString(object, "player");
					video.duration = JSONUtil.getInt(object, "duration");
					videoText.setText("选择此视频");
					videoText.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(YoukuChooseActivity.this, FeedAddVideoActivity.class);
							// putExtra can take YKVideo only because it is Serializable or
							// Parcelable, and the receiving activity reads it under the key
							// "video".
							intent.putExtra("video", video);
							YoukuChooseActivity.this.startActivity(intent);
							// Finishing here takes the chooser off the back stack, so Back from
							// the add screen does not return to the browser.
							finish();
						}
					});
				}
				else if (state.equals("encoding"))
				{
					AppUtils.showMsgCenter(YoukuChooseActivity.this, "视频转码中");
				}
				else if (state.equals("fail"))
				{
					AppUtils.showMsgCenter(YoukuChooseActivity.this, "视频转码失败");
				}
				else if (state.equals("review"))
				{
					AppUtils.showMsgCenter(YoukuChooseActivity.this, "视频审核中");
				}
				else if (state.equals("blocked"))
				{
					AppUtils.showMsgCenter(YoukuChooseActivity.this, "视频已屏蔽");
				}
				else
				{
					AppUtils.showMsgCenter(YoukuChooseActivity.this, "获取视频信息失败，请刷新重试!");

				}

			}
		});
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause()
	{
		super.onPause();
		mWebView.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume()
	{
		super.onResume();
		mWebView.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the whole screen instead of stepping back in the page; page history is
		// reached only through the backward button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Clear the page before leaving
			mWebView.loadData("", "text/html; charset=UTF-8", null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	final class InJavaScriptLocalObj
	{
		public void showSource(String html)
		{
		}
	}

	class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading every link in this same WebView keeps all navigation here, so onPageStarted
			// sees each video page.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// A video page was opened: extract its id and fetch the video info
			if (url.startsWith("http://v.youku.com/v_show/id_"))
			{
				int start = "http://v.youku.com/v_show/id_".length();
				int end = url.indexOf(".html");
				// If ".html" is missing, indexOf returns -1, which is below start, so the URL is
				// skipped and no request is sent.
				if (end < start)
				{
					return;
				}
				videoId = url.substring(start, end);
				end = videoId.indexOf("_");
				// The cut applies only when the underscore is past index 0, so an id that begins
				// with "_" is kept whole.
				if (end > 0)
				{
					videoId = videoId.substring(0, end);
				}
				getYoukuVideo();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// The back and forward history only changes once the page has loaded, which is why the
			// button states are refreshed here.
			initButtons();
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}
	}
}
