/*
 * Stores one file per request in the app cache's xnet_cache folder, named by the MD5 of the url
 * followed by params.toString(). get, creata and deleteByDate all find their paths through dir and
 * file, and every caller shares one lazily created instance.
 */
package com.lordara.libs.net.cache;

import com.lordara.libs.AppContainer;
import com.lordara.libs.util.FileUtil;
import com.lordara.libs.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 网络响应缓存：以 url + 参数为键，每条存为应用缓存目录 xnet_cache 下的一个文件。
 */
public class CacheManager {
	private static CacheManager instance;

	public static synchronized CacheManager getInstance() {
		if (instance == null)
			instance = new CacheManager();
		return instance;
	}

	private File dir() {
		return new File(AppContainer.getInstance().getApplicationContext().getCacheDir(), "xnet_cache");
	}

	private File file(String url, Map<String, Object> params) {
		// The name depends on params.toString(), so a map whose toString lists the same keys in
		// another order maps to another file.
		return new File(dir(), MD5.encryptMD5(url + (params == null ? "" : params.toString())));
	}

	/** The stored response, or null. */
	public String get(String url, Map<String, Object> params) {
		File file = file(url, params);
		if (!file.exists())
			return null;
		try {
			return FileUtil.read(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	/** Stores (or replaces) the response for url and params. */
	public void creata(String url, Map<String, Object> params, String result) {
		File file = file(url, params);
		// The thread id in the name stops two threads that write the same entry from sharing one
		// temp file.
		File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		// If the rename over an existing file fails, the old file is deleted and the rename is
		// tried again. A failed write leaves the old entry untouched.
		if (FileUtil.write(result, temp, false) && !temp.renameTo(file)) {
			file.delete();
			temp.renameTo(file);
		}
	}

	/** Deletes the responses stored more than dayAgo days ago. */
	public void deleteByDate(Integer dayAgo) {
		// For example, dayAgo 7 puts the limit 604800000 ms before now. The 24L keeps the product
		// in long arithmetic.
		long limit = System.currentTimeMillis() - dayAgo * 24L * 3600L * 1000L;
		File[] files = dir().listFiles();
		if (files != null)
			for (File f : files)
				if (f.lastModified() < limit)
					f.delete();
	}
}
