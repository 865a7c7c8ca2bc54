/*
 * Checks how SharePrefUtil's login user falls back to what preferences hold. A held user whose
 * token was emptied is read again with all its saved fields, and saving null leaves getLoginUser
 * returning an empty user rather than null.
 */
package com.lordara.lordara.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.lordara.lordara.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePrefUtilTest {

	private static User user(int ui, String tk) {
		User user = new User();
		user.ui = ui;
		user.tk = tk;
		user.un = "walker" + ui;
		return user;
	}

	@Test
	public void aHeldUserWithoutTokenIsReadAgainFromPreferences() {
		SharePrefUtil prefs = SharePrefUtil.getInstance();
		prefs.saveLoginUser(user(7, "t7"));
		User held = prefs.getLoginUser();
		assertEquals(7, held.ui);
		assertEquals("t7", held.tk);

		// The token is cleared on the very object getLoginUser handed out; the next call must
		// still yield t7 and the name, read again from preferences.
		held.tk = "";
		User reread = prefs.getLoginUser();
		assertEquals(7, reread.ui);
		assertEquals("t7", reread.tk);
		assertEquals("walker7", reread.un);
	}

	@Test
	public void afterLogoutAnEmptyUserComesBackNeverNull() {
		SharePrefUtil prefs = SharePrefUtil.getInstance();
		prefs.saveLoginUser(user(8, "t8"));
		// Saving null stands for signing out.
		prefs.saveLoginUser(null);
		User user = prefs.getLoginUser();
		assertNotNull(user);
		assertEquals(0, user.ui);
		assertTrue(TextUtils.isEmpty(user.tk));
	}
}
