package com.lordara.libs.util;

import java.io.File;

public class FileSizeUtil {

	/**
	 * Size of a file, or of a directory with everything under it, in the unit of sizeType:
	 * 1 B, 2 KB, 3 MB, 4 GB (1024 based), rounded to two decimals. A missing path is 0.
	 */
	public static double getFileOrFilesSize(String filePath, int sizeType) {
		double size = sizeOf(new File(filePath));
		for (int i = 1; i < sizeType && i < 4; i++)
			size /= 1024;
		return Math.round(size * 100) / 100.0;
	}

	private static long sizeOf(File file) {
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				size += sizeOf(f);
		return size;
	}
}
