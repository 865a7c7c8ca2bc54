/*
 * Asserts which sample strings RegularUtil accepts and rejects as mobile numbers, email addresses
 * and person ids.
 */
package com.lordara.lordara.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegularUtilTest {

	@Test
	public void mobileNumbersAreElevenDigitsFrom13To19() {
		assertTrue(RegularUtil.isMobileNO("13812345678"));
		assertTrue(RegularUtil.isMobileNO("19912345678"));
		// Second digit 2 lies outside the 13–19 prefix range.
		assertFalse(RegularUtil.isMobileNO("12812345678"));
		assertFalse(RegularUtil.isMobileNO("1381234567"));
		assertFalse(RegularUtil.isMobileNO("138123456789"));
		assertFalse(RegularUtil.isMobileNO("+8613812345"));
		// Null must return false rather than throw.
		assertFalse(RegularUtil.isMobileNO(null));
	}

	@Test
	public void emailsNeedNameDomainAndTopLevel() {
		assertTrue(RegularUtil.isEmail("li.ming+trip@mail.example.com"));
		assertFalse(RegularUtil.isEmail("li.ming@example"));
		assertFalse(RegularUtil.isEmail("li ming@example.com"));
		assertFalse(RegularUtil.isEmail("@example.com"));
	}

	@Test
	public void personIdsNeedADateAndTheRightCheckCharacter() {
		assertTrue(RegularUtil.isPersonId("11010519491231002X"));
		assertTrue(RegularUtil.isPersonId("11010519491231002x"));
		assertTrue(RegularUtil.isPersonId("440304199001011233"));
		// Differs from the valid id above only in its last character, so the check character alone
		// rejects it.
		assertFalse(RegularUtil.isPersonId("440304199001011234"));
		// Month 13 makes the embedded date invalid.
		assertFalse(RegularUtil.isPersonId("440304199013011233"));
		assertFalse(RegularUtil.isPersonId("44030419900101123"));
	}
}
