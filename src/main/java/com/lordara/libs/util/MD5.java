package com.lordara.libs.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * 32 lowercase hex digits of the MD5 of the UTF-8 bytes; null gives null.
	 */
	public static String encryptMD5(String text) {
		if (text == null)
			return null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
