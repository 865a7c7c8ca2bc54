/*
 * Checks that TimeTransHelper's formatters render instants in the JVM default time zone, with
 * zero-padded fields and a 24-hour clock. setUp pins the default zone to Asia/Shanghai and
 * tearDown puts the saved zone back, so the expected strings hold whatever zone the host uses.
 */
package com.lordara.libs.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

public class TimeTransHelperTest {
	private TimeZone saved;

	@Before
	public void setUp() {
		saved = TimeZone.getDefault();
		// Shanghai keeps one UTC offset all year, so each fixed instant always maps to the same
		// local time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void formatsInLocalTimeWithPaddedFieldsAnd24Hours() throws Exception {
		// 2017-07-14 15:05:09 UTC is 23:05:09 in Shanghai
		long millis = 1500044709000L;
		assertEquals("2017/07/14 23:05", TimeTransHelper.longToString(millis, "yyyy/MM/dd HH:mm"));
		assertEquals("2017-07-14 23:05:09", TimeTransHelper.dateToString(new Date(millis), "yyyy-MM-dd HH:mm:ss"));
		// course times come in seconds and are shown as month/day
		assertEquals("2017/07/14-01/02", TimeTransHelper.dateToString(new Date(1500044709L * 1000L), "yyyy/MM/dd")
				+ "-" + TimeTransHelper.dateToString(new Date(1514858400L * 1000L), "MM/dd"));
	}
}
