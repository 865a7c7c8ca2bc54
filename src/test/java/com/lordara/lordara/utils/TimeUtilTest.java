/*
 * Pins the strings TimeUtil builds for elapsed durations, video lengths and feed ages, with zero,
 * day-long and null inputs giving empty strings.
 */
package com.lordara.lordara.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilTest {

	@Test
	public void durationsKeepOnlyTheNextSmallerUnit() {
		assertEquals("", TimeUtil.getShowTime(0L));
		assertEquals("59秒", TimeUtil.getShowTime(59999L));
		assertEquals("1分", TimeUtil.getShowTime(60000L));
		// 3725000 ms is 1 h 2 min 5 s; the seconds are dropped.
		assertEquals("1小时2分", TimeUtil.getShowTime(3725000L));
		assertEquals("1天", TimeUtil.getShowTime(86400000L + 59000L));
	}

	@Test
	public void videoTimesRoundUpPastHalfASecond() {
		assertEquals("00:10", TimeUtil.getVideoShowTime(9600L));
		// Exactly 9.5 s stays 9, while 9.6 s above rounds up to 10.
		assertEquals("00:09", TimeUtil.getVideoShowTime(9500L));
		assertEquals("01:05", TimeUtil.getVideoShowTime(65000L));
		assertEquals("01:00:05", TimeUtil.getVideoShowTime(3605000L));
		assertEquals("", TimeUtil.getVideoShowTime(86400000L));
	}

	@Test
	public void feedTimesCountRelativeToNow() {
		long now = System.currentTimeMillis();
		assertEquals("1天前", TimeUtil.getShowFeedTime(new java.util.Date(now - 47 * 3600000L)));
		// The extra second puts the age strictly past two hours.
		assertEquals("2小时前", TimeUtil.getShowFeedTime(new java.util.Date(now - 2 * 3600000L - 1000L)));
		assertEquals("", TimeUtil.getShowFeedTime(null));
	}
}
