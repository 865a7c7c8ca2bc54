/*
 * Base class with empty callbacks that DLManager calls: onStart and onProgress, then onFinish on
 * success or onError on failure, which can also follow onStart.
 */
package com.lordara.libs.net.downloader.interfaces;

import java.io.File;

/**
 * 下载回调，均在下载线程中调用；只需覆盖用到的方法
 */
public class SimpleDListener {

	/** 开始接收：文件名、最终地址（跟随重定向后）、文件长度（未知时为 -1） */
	public void onStart(String fileName, String realUrl, int fileLength) {
	}

	/** 已下载的字节数 */
	public void onProgress(int progress) {
	}

	public void onFinish(File file) {
	}

	/** status 为 HTTP 状态码，连接或读写出错时为 -1 */
	public void onError(int status, String error) {
	}
}
