/*
 * Formats a time, given as epoch milliseconds or a Date, with a pattern compiled into a new
 * SimpleDateFormat on every call, using the default locale and time zone.
 */
package com.lordara.libs.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeTransHelper {

	/** 毫秒时间按格式输出，如 yyyy-MM-dd */
	public static String longToString(long time, String format) throws ParseException {
		return dateToString(new Date(time), format);
	}

	public static String dateToString(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}
}
