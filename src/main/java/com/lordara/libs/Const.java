package com.lordara.libs;

/**
 * 库的公共配置
 */
public class Const {
	/** XNet 共享线程池的线程数 */
	public static int net_pool_size = 5;
}
