/*
 * Downloads a URL with OkHttp to dirPath/fileName on a fixed pool of three threads. It reports
 * start, throttled byte progress, and then finish or error to a SimpleDListener from the worker
 * thread. dlStart only queues the job, and download does the request, the streaming and the
 * cleanup.
 */
package com.lordara.libs.net.downloader.bizs;

import android.content.Context;

import com.lordara.libs.net.downloader.interfaces.SimpleDListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载：把 url 下载到 dirPath/fileName，进度与结果交给 SimpleDListener
 */
public class DLManager {
	private static DLManager instance;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.build();

	/**
	 * The context is not used. One instance, with its pool and client, is shared by every caller.
	 */
	public static synchronized DLManager getInstance(Context context) {
		if (instance == null)
			instance = new DLManager();
		return instance;
	}

	public void dlStart(final String url, final String dirPath, final String fileName, final SimpleDListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				download(url, dirPath, fileName, listener);
			}
		});
	}

	void download(String url, String dirPath, String fileName, SimpleDListener listener) {
		if (url == null) {
			listener.onError(-1, "no url");
			return;
		}
		File file = new File(dirPath, fileName);
		Response response = null;
		try {
			response = client.newCall(new Request.Builder().url(url).build()).execute();
			// A non-2xx status is reported and returns before any file is created.
			if (!response.isSuccessful()) {
				listener.onError(response.code(), response.message());
				return;
			}
			file.getParentFile().mkdirs();
			// The length is -1 when the server sends none. The reported url is the final one,
			// after any redirects.
			listener.onStart(fileName, response.request().url().toString(), (int) response.body().contentLength());
			InputStream in = response.body().byteStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n, total = 0;
				long last = 0;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					total += n;
					long now = System.currentTimeMillis();
					// at most five progress calls a second
					if (now - last >= 200) {
						last = now;
						listener.onProgress(total);
					}
				}
				// A last call reports the full total even when the final chunk came within 200 ms
				// of the previous report.
				listener.onProgress(total);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// On any exception the partial file is deleted before the error is reported, and
			// onFinish is skipped.
			file.delete();
			listener.onError(-1, String.valueOf(e.getMessage()));
			return;
		} finally {
			if (response != null)
				response.close();
		}
		// Reached only after a 2xx response streamed without error and the response was closed.
		listener.onFinish(file);
	}
}
