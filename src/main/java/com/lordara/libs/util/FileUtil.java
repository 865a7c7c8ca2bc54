/*
 * Gives the app's working folders under one root: the app-specific external files folder, or the
 * internal files folder when that is unavailable. Each folder is created when it is asked for.
 * Beside these are stream and file helpers; the read, write, copy and serialization helpers catch
 * I/O errors and return false, "" or null instead of throwing.
 */
package com.lordara.libs.util;

import android.content.Context;

import com.lordara.libs.AppContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 应用文件目录：根目录为应用的外部私有目录（不可用时为内部 files 目录），
 * 其下分 image、draft、temp、file、video、voice 等子目录。
 */
public class FileUtil {

	private static Context context() {
		return AppContainer.getInstance().getApplicationContext();
	}

	/**
	 * Returns the folder so it can be created and used in one expression. A failed mkdirs is not
	 * reported.
	 */
	private static File mkdirs(File dir) {
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/** 根目录 */
	public static File getDir() {
		// getExternalFilesDir returns null when shared storage is unavailable.
		File dir = context().getExternalFilesDir(null);
		return mkdirs(dir != null ? dir : context().getFilesDir());
	}

	/** 根目录下的子目录，如 "12/live_list" */
	public static File getSelfDir(String name) {
		return mkdirs(new File(getDir(), name));
	}

	public static File getImageDir() {
		return getSelfDir("image");
	}

	public static File getDraftDir() {
		return getSelfDir("draft");
	}

	/** 临时文件，启动时清空 */
	public static File getTempDir() {
		return getSelfDir("temp");
	}

	public static File getFileDir() {
		return getSelfDir("file");
	}

	public static File getVideoDir() {
		return getSelfDir("video");
	}

	/** 语音目录，按用户分开 */
	public static File getVoiceDir(String user) {
		// The user becomes a path segment, giving voice/<user>.
		return getSelfDir("voice/" + user);
	}

	/** 应用的缓存目录（含网络缓存） */
	public static File getCacheDir() {
		return context().getCacheDir();
	}

	/**
	 * Creates the standard folders up front; per-user voice folders are left out.
	 */
	public static void initDirs() {
		getImageDir();
		getDraftDir();
		getTempDir();
		getFileDir();
		getVideoDir();
	}

	public static void clearTempDir() {
		deleteDir(getTempDir());
	}

	/** Deletes a file, or a directory with everything under it. */
	public static boolean deleteDir(File file) {
		if (file == null || !file.exists())
			return false;
		// listFiles is null for a plain file, which goes straight to delete. Children go first
		// because a non-empty directory cannot be deleted.
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteDir(f);
		return file.delete();
	}

	/** Reads the whole stream as UTF-8 and closes it; "" when it cannot be read. */
	public static String read(InputStream in) {
		if (in == null)
			return "";
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// The stream is closed on every path, so callers must not reuse it.
			close(in);
		}
	}

	public static boolean write(String text, File file, boolean append) {
		Writer writer = null;
		try {
			mkdirs(file.getParentFile());
			// With append false an existing file is truncated first.
			writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			writer.write(text);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing also flushes the writer's buffered text to the file.
			close(writer);
		}
	}

	public static boolean fileCopy(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			mkdirs(new File(to).getParentFile());
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			copy(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** Renames, or copies and deletes the source when a rename is not possible. */
	public static boolean moveFile(String from, String to) {
		File src = new File(from);
		File dest = new File(to);
		mkdirs(dest.getParentFile());
		// renameTo fails across file systems, and then the file is copied and the source deleted.
		if (src.renameTo(dest))
			return true;
		// If the copy fails, the source is left in place.
		return fileCopy(from, to) && src.delete();
	}

	/** Serializes obj into file; false on failure. */
	public static boolean saveObjToFile(Object obj, File file) {
		ObjectOutputStream out = null;
		try {
			mkdirs(file.getParentFile());
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(obj);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	/** The object saved by saveObjToFile, or null. */
	public static Object getAsObject(String path) {
		File file = new File(path);
		if (!file.exists())
			return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/** MD5 of the file's bytes in lowercase hex, or null when it cannot be read. */
	public static String getFileMD5(File file) {
		InputStream in = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Copies until end of stream and closes neither side; the callers own both streams.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	/**
	 * Errors on close are ignored so that cleanup in finally never replaces the method's result.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
