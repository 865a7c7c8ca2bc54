/*
 * Pairs a form field name with the file uploaded under it.
 */
package com.lordara.libs.net.upload;

import java.io.File;

/**
 * 上传的文件及其表单字段名
 */
public class FileInfo {
	public String name;
	public File file;

	public FileInfo(String name, File file) {
		this.name = name;
		this.file = file;
	}
}
