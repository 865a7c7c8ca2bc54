package com.lordara.libs.net.cache;

/**
 * XNet 的缓存策略
 */
public enum CachePolicy {
	/** 不用缓存 */
	POLICY_NOCACHE,
	/** 只读网络，成功的结果存入缓存 */
	POLICY_NET_ONLY,
	/** 有缓存只用缓存，没有才读网络 */
	POLICY_CACHE_ONLY,
	/** 缓存可用就不再读网络，否则读网络 */
	POLICY_CACHE_ELSE_NET,
	/** 先显示缓存，再读网络只更新缓存 */
	POLICY_CACHE_ANDREFRESH,
	/** 先显示缓存，再读网络并显示 */
	POLICY_BEFORE_AND_AFTER_NET,
	/** 网络出错或无网络时使用缓存 */
	POLICY_ON_NET_ERROR
}
