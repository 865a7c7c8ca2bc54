/*
 * Singleton front for CacheManager that clears network cache entries by date.
 */
package com.lordara.lordara.cache;

import com.lordara.libs.net.cache.CacheManager;

/**
 * 用处：网络缓存的清理
 */
public class HttpCacheUtil   {

	private static HttpCacheUtil mCacheHelper;

	private static CacheManager cacheManager;
	/**清理缓存数据*/
	public void deleteByDate(Integer dayAgo){
		cacheManager.deleteByDate(dayAgo);
	}


	private HttpCacheUtil() {

	}

	/**
	 * The constructor is private, so instances come only from here, and that also sets
	 * cacheManager before deleteByDate can run.
	 */
	public static HttpCacheUtil getInstance() {
		if (mCacheHelper == null) {
			mCacheHelper = new HttpCacheUtil();
			cacheManager = CacheManager.getInstance();
		}
		return mCacheHelper;
	}
}
