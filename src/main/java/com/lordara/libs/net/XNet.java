/*
 * Sends one request, built from a url and a key-sorted parameter map, on a static thread pool and
 * reports the outcome to a NetTask. execuse may first answer from CacheManager on the calling
 * thread. It then checks connectivity in the background, sends through OkHttpUtil, stores
 * successful bodies under a caching policy and transfers the result. Callbacks get -403 with
 * cached data, -400 with fresh data and -800 with errors. The latest task and Future are kept so
 * cancel can reach them, and upload sends files through PostFile in the same way.
 */
package com.lordara.libs.net;

import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.lordara.libs.Const;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.dialog.IDialog;
import com.lordara.libs.net.cache.CacheManager;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.libs.net.upload.FileInfo;
import com.lordara.libs.net.upload.PostFile;
import com.lordara.libs.util.NetworkUtils;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 网络GET或者POST提交，url地址中支持<参数名>作为占位符，比如<page><hb>后续使用fixURl进行替换
 * */
public class XNet {
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	/**
	 * Created on first use by executeRunalle and shared by every instance, so requests and uploads
	 * all queue on one fixed-size pool.
	 */
	static ExecutorService executorService;

	/**
	 * Stored in whole seconds and shared by all instances; every completed round trip overwrites
	 * it.
	 */
	private static int lastSpeed = 10; // 上次请求的耗时
	private String url = null;
	/**
	 * The background task reads this map when it runs, and together with url it is the cache key.
	 */
	private Map<String, Object> params = new TreeMap<String, Object>();

	private String method = METHOD_POST;// 默认post提交
	/**
	 * Fetched by the useCache methods once a policy other than POLICY_NOCACHE is chosen; while it
	 * is null, every cache read and write is skipped.
	 */
	CacheManager cacheManager;
	/**
	 * Set by cancel and never cleared, so a cancelled instance also withholds -400 deliveries for
	 * any later request.
	 */
	Boolean isCanceled=false;
	
	CachePolicy cachePolicy=CachePolicy.POLICY_NOCACHE;//默认不适用缓存
	
	public XNet() {
		this(null);
	}

	/**
	 * @param url
	 */
	public XNet(String url) {
		this(url, null);
	}

	/**
	 * The url is trimmed here but not in setUrl, and the given params are copied into this
	 * instance's own TreeMap.
	 */
	public XNet(String url, Map<String, Object> params) {
		if (url != null)
			this.url = url.trim();

		if (params != null)
			this.params.putAll(params);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Stores the caller's map itself, so later addParam calls write into that map.
	 */
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	/**
	 * Switching back to POLICY_NOCACHE keeps any CacheManager already fetched, but the policy
	 * checks then ignore it.
	 */
	public void useCache(CachePolicy policy) {
		this.cachePolicy=policy;
		
			if (cachePolicy!=CachePolicy.POLICY_NOCACHE
					&& cacheManager == null)
				cacheManager = CacheManager.getInstance();
	}
	
	/**
	 * true selects POLICY_ON_NET_ERROR: successful responses are stored, but the cache is read
	 * only when there is no network or the request throws.
	 */
	public void useCache(Boolean userCache) {
		if (userCache) {
			cachePolicy=CachePolicy.POLICY_ON_NET_ERROR;
			if (cachePolicy!=CachePolicy.POLICY_NOCACHE
					&& cacheManager == null)
				cacheManager = CacheManager.getInstance();
		}else {
			cachePolicy=CachePolicy.POLICY_NOCACHE;
		}
		
	}

	public void useCache() {
			 cachePolicy=CachePolicy.POLICY_ON_NET_ERROR;
			if (cachePolicy!=CachePolicy.POLICY_NOCACHE&&  cacheManager == null)
				cacheManager = CacheManager.getInstance();
	}

	/**
	 * Replaces every <tag> in the url; for example list/<page> with tag page and value 3 becomes
	 * list/3. A null value leaves the placeholder in place.
	 */
	public XNet fixURl(String tag, Object value) {
		if (value != null)
			url = url.replace("<" + tag + ">", value.toString());
		return this;
	}

	/**
	 * A TextView contributes its text as it stands at this call, not when the request runs; a
	 * repeated key overwrites the earlier value.
	 */
	public XNet addParam(String key, Object value) {

		if (value instanceof TextView) {
			TextView text = (TextView) value;
			params.put(key.trim(), text.getText().toString());
		} else {
			params.put(key.trim(), value);
		}

		return this;
	}

	public XNet addParams(Map<String, Object> params) {
		this.params.putAll(params);
		return this;
	}

	/**
	 * Only GET, in any letter case, moves params into the query string; any other value passes the
	 * map to OkHttpUtil as it is.
	 */
	public XNet setMethod(String mehtod) {
		this.method = mehtod;
		return this;
	}

	public XNet doGet(NetTask task) {
		this.method = METHOD_GET;
		execuse(task);
		return this;
	}

	/**
	 * @param showDialog  是否显示等待框，默认显示"加载中..."
	 */
	public XNet doGet(boolean showDialog, NetTask task) {
		this.method = METHOD_GET;
		return showDialog ? execuseInDialog(task) : execuse(task);
	}

	public XNet doGetInDialog(NetTask task) {
		this.method = METHOD_GET;
		execuseInDialog(task);
		return this;
	}

	public XNet doPost(NetTask task) {
		this.method = METHOD_POST;
		execuse(task);
		return this;
	}

	
	
	/**
	 * @param showDialog  是否显示等待框，默认显示"提交中..."
	 */
	public XNet doPost(boolean showDialog, NetTask task) {
		this.method = METHOD_POST;
		return showDialog ? execuseInDialog(task) : execuse(task);
	}

	public XNet doPostInDialog(NetTask task) {
		this.method = METHOD_POST;
		execuseInDialog(task);
		return this;
	}

	/**
	 * Each new request replaces these, so cancel reaches only the most recent one.
	 */
	NetTask task;
	Future<?> feture;

	/**
	 * The cache branch calls doInBackground and doInUI directly on the calling thread; everything
	 * after it is called from a pool thread.
	 */
	public XNet execuse(NetTask task) {
		boolean isCacheOk = false;
		this.task = task;
		// A missing or empty cache entry skips this block, so even POLICY_CACHE_ONLY then falls
		// through to the network.
		if ((cachePolicy==CachePolicy.POLICY_CACHE_ONLY||
				cachePolicy==CachePolicy.POLICY_CACHE_ELSE_NET||
				cachePolicy==CachePolicy.POLICY_CACHE_ANDREFRESH||
				cachePolicy==CachePolicy.POLICY_BEFORE_AND_AFTER_NET
				)&&cacheManager!=null) {
			String result = cacheManager.get(url, params);
			if (!TextUtils.isEmpty(result)) {
				Response response = new Response(result);
				response.isCache(true);
				try {
					this.task.doInBackground(response);
					this.task.doInUI(response, -403);
					isCacheOk=true;
					if (this.task.dialog != null)
						this.task.dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					// Only CACHE_ONLY reports a failed cache read; the other policies go on to the
					// network as if nothing had been cached.
					if (cachePolicy==CachePolicy.POLICY_CACHE_ONLY&&!isCacheOk) {
						Response error = new Response("{'s':-1,'m':'读取缓存失败','code':'cacheError'}");
						error.addBundle("e", e);
						this.task.transfer(error, -800);
					}
				}
				// CACHE_ONLY stops here whether or not the read succeeded, CACHE_ELSE_NET stops
				// only after a hit, and the other two policies always continue to the network.
				if (cachePolicy==CachePolicy.POLICY_CACHE_ONLY||(isCacheOk&&cachePolicy==CachePolicy.POLICY_CACHE_ELSE_NET)) {
					return this;
				}
			}
		}

		final boolean isCacheOkf=isCacheOk;
		feture = executeRunalle(new Runnable() {

			@Override
			public void run() {
				
				boolean hasNet=NetworkUtils.isNetworkAvailable();
				if (hasNet) {
					// These are read when a pool thread runs the task, so changes made after
					// execuse returns can still take effect.
					String url = XNet.this.url;
					Map<String, Object> params = XNet.this.params;
					try {
						long begin = System.currentTimeMillis();
						String sendUrl = url;
						Map<String, Object> sendParams = params;
						// GET carries the parameters in the query string; only POST sends a body.
						if (method.toUpperCase().equals(METHOD_GET) && !params.isEmpty()) {
							// With encodeUrl output p=1, list becomes list?p=1, list? becomes
							// list?p=1 and list?x=2 becomes list?x=2&p=1.
							sendUrl += (url.indexOf('?') < 0 ? "?" : url.endsWith("?") ? "" : "&") + OkHttpUtil.encodeUrl(params);
							sendParams = null;
						}
						String result = OkHttpUtil.getStringFromServer(sendUrl,
								sendParams);
						long end = System.currentTimeMillis();
						// Integer division truncates, so a 2500 ms request stores 2 and anything
						// under a second stores 0.
						lastSpeed = (int) ((end - begin) / 1000L);// 单位秒
						Response response = new Response(result);
						response.isCache(false);
						String code = response.getCode();
						if (code==null) {// 网络API调用没有错误哦
							// Written under the unexpanded url and params, the same key the reads
							// use, and only when jo is set and success is 1.
							if (cacheManager != null&&cachePolicy!=CachePolicy.POLICY_NOCACHE) {
								if (response.jo!=null&&response.success==1) {
									cacheManager.creata(url, params,response.result);
								}
							} 
							
							//向调用者显示数据
							try {
								// If doInBackground throws, the exception is printed and the
								// response is still delivered below.
								XNet.this.task.doInBackground(response);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// After a cache hit under CACHE_ANDREFRESH, the fresh body only
							// refreshes the cache and runs doInBackground, while
							// BEFORE_AND_AFTER_NET delivers both the cached and the fresh data.
							if (!isCanceled&&(!isCacheOkf||XNet.this.cachePolicy==CachePolicy.POLICY_CACHE_ELSE_NET
									||XNet.this.cachePolicy==CachePolicy.POLICY_BEFORE_AND_AFTER_NET)) {
								XNet.this.task.transfer(response, -400);
							}
						} else {// 有错误了
							XNet.this.task.transfer(response,-800);
						}
					} catch (Exception e) {
						e.printStackTrace();
						
						onNetError(e, isCacheOkf);
					}

				} else {
					onNoNet(isCacheOkf);

				}

			}
		});
		return this;
	}

	/**
	 * Under POLICY_ON_NET_ERROR any non-null stored body, even an empty one, is delivered first
	 * with -403; the noNetError transfer follows in every case, so the task can receive two
	 * transfers.
	 */
	private void onNoNet(Boolean hasUserCache) {
		Response response;
		if (cachePolicy==CachePolicy.POLICY_ON_NET_ERROR&&cacheManager != null) {
			String result = cacheManager.get(url, params);
			if (result != null) {
				response = new Response(result);
				response.isCache(true);
				task.doInBackground(response);
				task.transfer(response, -403);
			}
		}
	
		String errorjson = "{'s':-2,'m':'没有可用的网络','code':'noNetError'}";
		response = new Response(errorjson);
		task.transfer(response, -800);

	}

	/**
	 * Uses the same fallback as onNoNet, but the error message says whether cached data was used
	 * and carries the exception in the bundle under key e.
	 */
	private void onNetError(Exception e, Boolean isUserCache) {
		if (e instanceof UnknownHostException) {
			Log.e("outinglib", "域名不对可能是没有配置网络权限");
		}
		Response response;
	
	
		boolean isFromCache = false;
		if (cacheManager != null&&cachePolicy==CachePolicy.POLICY_ON_NET_ERROR) {
			String result = cacheManager.get(url, params);
			if (result != null) {
				
				isFromCache=true;
				response = new Response(result);
				response.isCache(true);
				task.doInBackground(response);
				task.transfer(response, -403);
			}
		}
		String errorjson = "{'s':-1,'m':'连接服务器失败','code':'netError'}";
		if (isFromCache) {
			errorjson = "{'s':-1,'m':'连接服务器失败,使用缓存数据','code':'netErrorButCache'}";
		}
		response = new Response(errorjson);
		response.addBundle("e", e);
		task.transfer(response, -800);

	}

	String dialogerMsg;
	

	/**
	 * A non-empty dialogerMsg wins; otherwise the text follows the current method. With no
	 * DialogImpl instance the request still runs without a dialog, and the cache branch dismisses
	 * a stored dialog after a hit.
	 */
	public XNet execuseInDialog(NetTask task) {
		String msg=dialogerMsg;
		if (TextUtils.isEmpty(msg)) {
			if (method.toUpperCase().equals(METHOD_GET))
				msg = "加载中...";
			else
				msg = "提交中...";
		}

		IDialog dialoger = DialogImpl.getInstance();
		if (dialoger != null) {
			Dialog dialog = dialoger.showProgressDialog(task.mContext,
					msg);
			task.dialog = dialog;
		}
		execuse(task);
		return this;
	}

	/**
	 * The returned Future lets cancel drop a queued task or interrupt a running one.
	 */
	public static Future<?> executeRunalle(Runnable runnable) {
		if (executorService == null)
			executorService = Executors
					.newFixedThreadPool(Const.net_pool_size);
		return executorService.submit(runnable);
	}

	/**
	 * Only -400 deliveries check the flag, so a request already running can still deliver errors
	 * and -403 data after this call; the return value is always true.
	 */
	public Boolean cancel(Boolean isInterrupt) {
		this.isCanceled=true;
		if (feture!=null) {
			feture.cancel(isInterrupt);
		}
		if (task!=null) {
			task.onCancelled();
		}
		
		return true;

	}
	
	public Boolean isCanceled() {
		return isCanceled!=null?isCanceled:false;
	}

	/***
	 * 文件上传
	 * 
	 * @param fileInfo 文件信息
	 * @param task 回调
	 */
	public void upload(final FileInfo fileInfo, NetTask task) {
		// Skips the connectivity check, the cache and the method. Any exception, including one
		// from doInBackground, becomes a netError response transferred with -800.
		this.task = task;
		feture = executeRunalle(new Runnable() {

			@Override
			public void run() {

				try {
					
					String result = PostFile.getInstance().post(getUrl(), params,
							fileInfo);
					Response response = new Response(result);
					response.isCache(false);
					String code = response.getCode();
					if (code != null) {
						XNet.this.task.transfer(response, -800);
						return;
					}
					XNet.this.task.doInBackground(response);
					if (!isCanceled)
					XNet.this.task.transfer(response, -400);

				} catch (Exception e) {
					String errorjson = "{'s':-1,'m':'网络访问超时','code':'netError'}";
					Response response = new Response(errorjson);
					response.addBundle("e", e);
					XNet.this.task.transfer(response, -800);
				}
			}
		});

	}

	/***
	 * 多文件上传
	 * 
	 * @param fileInfo 文件信息
	 * @param task 回调
	 */
	public void upload(final FileInfo[] fileInfo, NetTask task) {
		// Same flow as the single-file upload, with the whole array passed to PostFile in one
		// call.
		this.task = task;
		feture = executeRunalle(new Runnable() {

			@Override
			public void run() {
				try {

					String result = PostFile.getInstance().post(getUrl(), params,
							fileInfo);
					Response response = new Response(result);
					response.isCache(false);
					String code = response.getCode();
					if (code != null) {
						XNet.this.task.transfer(response, -800);
						return;
					}
					XNet.this.task.doInBackground(response);
					if (!isCanceled)
					XNet.this.task.transfer(response, -400);

				} catch (Exception e) {
					String errorjson = "{'s':-1,'m':'网络访问超时','code':'netError'}";
					Response response = new Response(errorjson);
					response.addBundle("e", e);
					XNet.this.task.transfer(response, -800);
				}

			}
		});

	}

   public int TRANSFER_UPLOADING = -40000;
   
	
	

	/**
	 * A null or empty message brings back the method-based default text.
	 */
	public void setDialogerMsg(String dialogerMsg) {
		this.dialogerMsg = dialogerMsg;
	}

}
