/*
 * Drives the account screens end to end in Robolectric. Each test opens activities with
 * Screens.open, types into fields, clicks views and waits with Screens.until while the app talks
 * to the stub server. Results are checked in three places: toasts and views, the user
 * SharePrefUtil holds, and rows in the StubServer store, which is read under its lock. Accounts
 * that must already exist are made with TestAccounts.signIn and then signed out locally, since
 * @Before only clears the stored user; tests that reuse a phone rely on signIn registering only
 * when the store lacks it.
 */
package com.lordara.lordara.jobs;

import static com.lordara.lordara.jobs.Screens.open;
import static com.lordara.lordara.jobs.Screens.toast;
import static com.lordara.lordara.jobs.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.lordara.libs.view.wheel.WheelView;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.setting.AboutUsActivity;
import com.lordara.lordara.ui.setting.AccountActivity;
import com.lordara.lordara.ui.setting.ContactUsActivity;
import com.lordara.lordara.ui.setting.NoticeSettingActivity;
import com.lordara.lordara.ui.setting.SettingActivity;
import com.lordara.lordara.ui.user.LoginActivity;
import com.lordara.lordara.ui.user.PassFindActivity;
import com.lordara.lordara.ui.user.PassVerifyActivity;
import com.lordara.lordara.ui.user.ReginfoActivity;
import com.lordara.lordara.ui.user.UserAddTagActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


import stubserver.StubServer;

/** Signing in and out, registering, profiles, tags and settings. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {

	@Before
	public void signedOut() {
		SharePrefUtil.getInstance().saveLoginUser(null);
	}

	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The started intent for class c (Robolectric keeps one list for all activities), or null. */
	private static Intent started(Activity a, Class<?> c) {
		// Drains the started-intent list until it finds a match; intents before the match are
		// consumed, so a second call for the same class can return null.
		for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(c.getName())) {
				return next;
			}
		}
		return null;
	}

	/**
	 * The LoginActivity last opened by loginPage; tests read the intents it starts through
	 * started().
	 */
	private LoginActivity login;

	/** LoginActivity on tab 0 (SMS code), 1 (password) or 2 (register); returns the page's root. */
	private View loginPage(int tab) {
		LoginActivity a = login = open(LoginActivity.class, null);
		// Tab 0 is the page shown at first, so its fields are searched in the whole content view;
		// other tabs are clicked and the looper idled so that their page is built into
		// content_layout before it is returned.
		if (tab > 0) {
			a.findViewById(tab == 1 ? R.id.password_tab : R.id.regist_tab).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			return a.findViewById(R.id.content_layout);
		}
		return a.findViewById(android.R.id.content);
	}

	/**
	 * Always read through SharePrefUtil, so it reflects what the app saved; a signed-out user
	 * reads back with ui 0.
	 */
	private static User stored() {
		return SharePrefUtil.getInstance().getLoginUser();
	}

	private static JsonObject serverUser(String phone) {
		// Reads under the store's monitor, the same lock every store helper here takes.
		synchronized (StubServer.store()) {
			return StubServer.store().userByPhone(phone);
		}
	}

	/**
	 * Counts the rows of table col that match alternating key/value pairs, e.g. count("tokens",
	 * "tk", t) counts the token rows holding t.
	 */
	private static int count(String col, Object... kv) {
		synchronized (StubServer.store()) {
			return StubServer.store().where(col, kv).size();
		}
	}

	/**
	 * Depth-first search for a TextView whose whole text equals text; a partial match does not
	 * count.
	 */
	private static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the direct child of group that has such a TextView anywhere beneath it, so a tag
	 * chip is found by its label.
	 */
	private static View child(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (shows(group.getChildAt(i), text)) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	// ---- log in with phone number and password

	@Test
	public void passwordLoginStoresTheUserAndOpensTheTabs() throws Exception {
		// Creates the account on the server, then clears the local login so the screen starts
		// signed out.
		TestAccounts.signIn("13800000020");
		SharePrefUtil.getInstance().saveLoginUser(null);
		View page = loginPage(1);
		type(page, R.id.phone_edit, "13800000020");
		type(page, R.id.password_edit, "secret1");
		page.findViewById(R.id.login_button).performClick();
		until(() -> stored().ui != 0);

		User user = stored();
		assertEquals(serverUser("13800000020").get("ui").getAsInt(), user.ui);
		synchronized (StubServer.store()) {
			// The locally stored token must be one the server issued to this same user.
			assertEquals(user.ui, StubServer.store().userOfToken(user.tk).get("ui").getAsInt());
		}
		assertNotNull(started(login, MainActivity.class));
		// Logging in also signs the chat client in under the numeric user id.
		assertEquals("" + user.ui, EMClient.getInstance().getCurrentUser());
	}

	@Test
	public void refusedPasswordLoginKeepsTheUserOutButRemembersThePhone() throws Exception {
		TestAccounts.signIn("13800000020");
		SharePrefUtil.getInstance().saveLoginUser(null);
		View page = loginPage(1);
		type(page, R.id.phone_edit, "13800000020");
		type(page, R.id.password_edit, "12345");
		page.findViewById(R.id.login_button).performClick();
		// A five-character password is refused on the device, so the toast is already there
		// without any wait.
		assertEquals("密码至少为6位", toast());

		type(page, R.id.password_edit, "wrong-password");
		page.findViewById(R.id.login_button).performClick();
		// A wrong password of valid length reaches the server, and its refusal arrives later as a
		// toast.
		until(() -> "手机号或密码错误".equals(toast()));
		assertEquals("手机号或密码错误", toast());
		assertEquals(0, stored().ui);
		// Reopening the password tab shows the phone filled in from the failed attempt.
		assertEquals("13800000020", ((TextView) loginPage(1).findViewById(R.id.phone_edit)).getText().toString());
	}

	// ---- WeChat / QQ / Weibo sign-in (the stand-ins refuse it)

	@Test
	public void thirdPartySignInIsRefusedAndNobodyIsSignedIn() throws Exception {
		// Counted first so the test can show that no account was created.
		int users = count("users");
		View page = loginPage(1);
		page.findViewById(R.id.weixin_button).performClick();
		assertEquals("您未安装微信", toast());
		page.findViewById(R.id.weibo_button).performClick();
		assertEquals("授权失败", toast());
		page.findViewById(R.id.qq_button).performClick();
		// QQ's refusal only arrives after the looper runs, so the looper is idled before the toast
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("授权失败", toast());
		assertEquals(0, stored().ui);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(users, count("users"));
	}

	// ---- quick login with an SMS code, then complete the new user's profile

	@Test
	public void smsLoginOfANewUserLeadsToCompletingTheProfile() throws Exception {
		String phone = "13800000021";
		View page = loginPage(0);
		type(page, R.id.phone_edit, phone);
		// Requesting a code makes the stub store one for the phone, and the test reads that code
		// back from the store.
		page.findViewById(R.id.resend_button).performClick();
		until(() -> "验证码短信发送成功".equals(toast()));
		type(page, R.id.code_edit, StubServer.store().smsCode(phone));
		((CheckBox) page.findViewById(R.id.agree_box)).setChecked(true);
		page.findViewById(R.id.login_button).performClick();
		// The login screen finishing signals that the next screen has been started.
		until(login::isFinishing);

		// A phone the server did not know leads to ReginfoActivity rather than the main tabs, with
		// the user already stored.
		Intent next = started(login, ReginfoActivity.class);
		assertNotNull(next);
		assertEquals(serverUser(phone).get("ui").getAsInt(), stored().ui);
		ReginfoActivity info = open(ReginfoActivity.class, next);
		type(info, R.id.nickname_edit, "山友21");
		info.findViewById(R.id.sex_layout).performClick();
		// The second item of the gender dialog ends up as ug 1 on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		info.findViewById(R.id.birth_layout).performClick();
		AlertDialog dates = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) dates.findViewById(R.id.id_year)).setCurrentItem(40);
		dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming sends the nickname, gender and birthday; the checks below expect the server
		// row and the local copy to agree.
		info.findViewById(R.id.confirm_button).performClick();
		until(info::isFinishing);

		JsonObject user = serverUser(phone);
		assertEquals("山友21", user.get("un").getAsString());
		assertEquals(1, user.get("ug").getAsInt());
		assertEquals("山友21", stored().un);
		assertEquals(user.get("birthday").getAsLong(), stored().birthday);
		assertTrue(stored().birthday < 700000000L);
	}

	@Test
	public void profileCompletionNeedsANicknameAndABirthday() throws Exception {
		// An empty User as the loginUser extra lets the field checks run with no account at all.
		ReginfoActivity info = open(ReginfoActivity.class, new Intent().putExtra("loginUser", new User()));
		info.findViewById(R.id.confirm_button).performClick();
		// Each missing field stops the confirm with its own toast, nickname first, and the screen
		// stays open.
		assertEquals("昵称不能为空", toast());
		type(info, R.id.nickname_edit, "山友");
		info.findViewById(R.id.confirm_button).performClick();
		assertEquals("请先设置您的生日", toast());
		assertFalse(info.isFinishing());
	}

	// ---- register a new account

	@Test
	public void registeringSignsTheNewUserIn() throws Exception {
		String phone = "13800000022";
		View page = loginPage(2);
		type(page, R.id.phone_edit, phone);
		page.findViewById(R.id.resend_button).performClick();
		until(() -> "验证码短信发送成功".equals(toast()));
		type(page, R.id.code_edit, StubServer.store().smsCode(phone));
		type(page, R.id.password_edit, "secret22");
		type(page, R.id.repassword_edit, "secret22");
		((CheckBox) page.findViewById(R.id.agree_box)).setChecked(true);
		page.findViewById(R.id.confirm_button).performClick();
		until(() -> stored().ui != 0);

		assertEquals(serverUser(phone).get("ui").getAsInt(), stored().ui);
		assertNotNull(started(login, MainActivity.class));
		// The chosen password works on the server's login endpoint, so registering stored it.
		assertEquals(1, TestAccounts.post("/user/login/bp", "p", phone, "pw", "secret22").get("s").getAsInt());
	}

	@Test
	public void registeringIsRefusedForAKnownPhoneOrUnequalPasswords() throws Exception {
		TestAccounts.signIn("13800000020");
		SharePrefUtil.getInstance().saveLoginUser(null);
		View page = loginPage(2);
		type(page, R.id.phone_edit, "13800000020");
		page.findViewById(R.id.resend_button).performClick();
		// Asking for a code for a phone the server already knows is refused with a toast.
		until(() -> "该手机号已注册".equals(toast()));
		assertEquals("该手机号已注册", toast());

		// Any code will do, because both checks below fail before a request is sent.
		type(page, R.id.code_edit, "1234");
		type(page, R.id.password_edit, "secret22");
		type(page, R.id.repassword_edit, "secret23");
		((CheckBox) page.findViewById(R.id.agree_box)).setChecked(false);
		page.findViewById(R.id.confirm_button).performClick();
		// The terms agreement is checked before the two passwords are compared.
		assertEquals("请先同意使用条款", toast());
		((CheckBox) page.findViewById(R.id.agree_box)).setChecked(true);
		page.findViewById(R.id.confirm_button).performClick();
		assertEquals("两次密码不一致", toast());
		assertEquals(0, stored().ui);
	}

	// ---- reset a forgotten password

	@Test
	public void forgottenPasswordIsResetWithAnSmsCode() throws Exception {
		String phone = "13800000023";
		TestAccounts.signIn(phone);
		SharePrefUtil.getInstance().saveLoginUser(null);
		View page = loginPage(1);
		// The forget link on the password tab starts PassFindActivity from the login screen.
		page.findViewById(R.id.forget_button).performClick();
		Intent next = started(login, PassFindActivity.class);
		assertNotNull(next);

		PassFindActivity find = open(PassFindActivity.class, next);
		type(find, R.id.phone_edit, phone);
		find.findViewById(R.id.resend_button).performClick();
		until(() -> "验证码短信发送成功".equals(toast()));
		resetsTo(find, phone, "newpass23");
		// Once the reset has gone through, the server answers s 0 to a login with the old
		// password.
		assertEquals(0, TestAccounts.post("/user/login/bp", "p", phone, "pw", "secret1").get("s").getAsInt());
	}

	@Test
	public void aResetFromTheVerifyScreenUsesTheNumberItConfirmed() throws Exception {
		String phone = "13800000331";
		TestAccounts.signIn(phone);
		SharePrefUtil.getInstance().saveLoginUser(null);
		PassVerifyActivity verify = open(PassVerifyActivity.class);
		type(verify, R.id.phone_edit, phone);
		// The neutral button of the confirm dialog goes on with the number; the array lets the
		// lambda keep the intent that started() drained from the list.
		verify.findViewById(R.id.right_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent[] next = new Intent[1];
		until(() -> (next[0] = started(verify, PassFindActivity.class)) != null);

		resetsTo(open(PassFindActivity.class, next[0]), phone, "newpass31");
	}

	/** Enters the code sent to phone and the new password, confirms, and checks that it signs in. */
	private static void resetsTo(PassFindActivity find, String phone, String password) throws Exception {
		// The code is read from the store, so a code must already have been requested for this
		// phone.
		type(find, R.id.code_edit, StubServer.store().smsCode(phone));
		type(find, R.id.password_edit, password);
		find.findViewById(R.id.confirm_button).performClick();
		until(find::isFinishing);

		assertTrue(find.isFinishing());
		assertEquals(1, TestAccounts.post("/user/login/bp", "p", phone, "pw", password).get("s").getAsInt());
	}

	// ---- log out, and the forced re-login when the server ended the session

	@Test
	public void loggingOutEndsTheSessionOnBothSides() throws Exception {
		User user = TestAccounts.signIn("13800000024");
		// The chat client is signed in first so the test can show that logging out signs it out.
		EMClient.getInstance().login("" + user.ui, "x", null);
		SettingActivity settings = open(SettingActivity.class, null);
		View logout = settings.findViewById(R.id.logout_layout);
		assertEquals(View.VISIBLE, logout.getVisibility());
		logout.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The session counts as ended on the server once its token row is gone.
		until(() -> count("tokens", "tk", user.tk) == 0);

		assertEquals(0, count("tokens", "tk", user.tk));
		assertEquals(0, stored().ui);
		assertNull(EMClient.getInstance().getCurrentUser());
		// The same settings screen hides its logout entry after signing out.
		assertEquals(View.GONE, logout.getVisibility());
	}

	@Test
	public void aSessionEndedElsewhereSendsTheUserToLogin() throws Exception {
		User user = TestAccounts.signIn("13800000025");
		// Ends the session on the server without the app knowing, so the app still holds a token
		// the server no longer accepts.
		TestAccounts.post("/user/logout/", "token", user.tk);
		UserInfoActivity info = open(UserInfoActivity.class, new Intent().putExtra("ui", user.ui));
		// UserInfoActivity closes itself once its request is refused over the token.
		until(info::isFinishing);

		assertTrue(info.isFinishing());
		assertEquals(0, stored().ui);
		assertEquals("登录已失效，请重新登录", toast());
		assertNotNull(started(info, LoginActivity.class));
	}

	// ---- view a user's profile

	@Test
	public void anotherUsersProfileShowsTheirNameGenderAndTags() throws Exception {
		User other = TestAccounts.signIn("13800000027");
		// The other user sets a name, gender and tag on the server, then a second account signs in
		// to view them.
		TestAccounts.post("/users/mine/edit/", "token", other.tk, "un", "山友27", "ug", "1");
		TestAccounts.post("/label/add", "token", other.tk, "label_id", "2");
		TestAccounts.signIn("13800000026");
		UserInfoActivity info = open(UserInfoActivity.class, new Intent().putExtra("ui", other.ui));
		TextView title = (TextView) info.findViewById(R.id.title_text);
		// Both the title and the tag arrive from the server, so the test waits for both.
		until(() -> "山友27".equals(title.getText().toString()) && shows(info.getWindow().getDecorView(), "露营"));

		assertEquals("山友27", title.getText().toString());
		assertTrue(shows(info.getWindow().getDecorView(), "露营"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.sex_image).getVisibility());
		View chat = info.findViewById(R.id.right_button);
		assertEquals(View.VISIBLE, chat.getVisibility());
		// The right button opens a friend request addressed to the viewed user.
		chat.performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals("com.lordara.lordara.ui.msg.FriendApplyActivity", next.getComponent().getClassName());
		assertEquals(other.ui, next.getIntExtra("ui", 0));
	}

	// ---- edit my personal tags

	@Test
	public void aSuggestedTagIsAddedAndDeletedAgain() throws Exception {
		User user = TestAccounts.signIn("13800000028");
		UserAddTagActivity tags = open(UserAddTagActivity.class, null);
		ViewGroup suggestions = (ViewGroup) tags.findViewById(R.id.addtag_flowlayout);
		ViewGroup mine = (ViewGroup) tags.findViewById(R.id.item_usertag_flow);
		until(() -> child(suggestions, "徒步") != null);
		Thread.sleep(900);
		child(suggestions, "徒步").performClick();
		// Adding shows on the server as a userlabels row for label 1 and takes the chip out of the
		// suggestions.
		until(() -> count("userlabels", "ui", user.ui, "label_id", 1) == 1 && child(suggestions, "徒步") == null);

		assertEquals(1, count("userlabels", "ui", user.ui, "label_id", 1));
		assertNull(child(suggestions, "徒步"));
		Thread.sleep(900);
		child(mine, "徒步").performClick();
		// Deleting from my tags removes the row and puts the tag back into the suggestions, where
		// the checks below expect it first.
		until(() -> count("userlabels", "ui", user.ui) == 0 && child(suggestions, "徒步") != null);

		assertEquals(0, count("userlabels", "ui", user.ui));
		assertNull(child(mine, "徒步"));
		assertTrue(shows(suggestions.getChildAt(0), "徒步"));
	}

	@Test
	public void aTagTheServerRefusesIsTakenBackOff() throws Exception {
		User user = TestAccounts.signIn("13800000029");
		// Nine tags are made through the server before the screen opens, so it loads them as the
		// user's tags.
		for (int i = 0; i < 9; i++) {
			TestAccounts.post("/label/add", "token", user.tk, "text", "标签" + i, "type", "1");
		}
		UserAddTagActivity tags = open(UserAddTagActivity.class, null);
		ViewGroup suggestions = (ViewGroup) tags.findViewById(R.id.addtag_flowlayout);
		ViewGroup mine = (ViewGroup) tags.findViewById(R.id.item_usertag_flow);
		until(() -> child(suggestions, "露营") != null && child(mine, "标签8") != null);
		// A tenth tag is added on the server after the screen loaded, so the screen still shows
		// room while the server is full.
		TestAccounts.post("/label/add", "token", user.tk, "text", "别处", "type", "1");
		Thread.sleep(900);
		child(suggestions, "露营").performClick();
		// The chip moves into my tags at once, before the server has answered.
		assertNotNull(child(mine, "露营"));
		until(() -> "标签已达上限".equals(toast()));

		assertEquals("标签已达上限", toast());
		// After the refusal the chip is moved back to the suggestions and the server still holds
		// ten tags.
		assertNull(child(mine, "露营"));
		assertNotNull(child(suggestions, "露营"));
		assertEquals(10, count("userlabels", "ui", user.ui));
	}

	/** The cloud shows type 1 tags only, and tapping one deletes that tag, not the one at its index among all. */
	@Test
	public void aShownTagIsDeletedBesideTagsOfOtherKinds() throws Exception {
		User user = TestAccounts.signIn("13800000107");
		// A type 2 tag sits beside a type 1 tag in the user's list, but only the type 1 tag is
		// shown in the cloud.
		TestAccounts.post("/label/add", "token", user.tk, "text", "向导认证", "type", "2");
		TestAccounts.post("/label/add", "token", user.tk, "text", "夜爬", "type", "1");
		UserAddTagActivity tags = open(UserAddTagActivity.class, null);
		ViewGroup mine = (ViewGroup) tags.findViewById(R.id.item_usertag_flow);
		until(() -> child(mine, "夜爬") != null);
		assertNull(child(mine, "向导认证"));
		Thread.sleep(900);
		child(mine, "夜爬").performClick();
		until(() -> held(user, "夜爬") == 0 && child(mine, "夜爬") == null);

		assertEquals(0, held(user, "夜爬"));
		assertEquals(1, held(user, "向导认证"));
		assertNull(child(mine, "夜爬"));
	}

	/**
	 * Counts the user's tags whose label has this text, joining userlabels to labels on label_id
	 * under the store's lock.
	 */
	private static int held(User user, String text) {
		synchronized (StubServer.store()) {
			int n = 0;
			for (JsonObject l : StubServer.store().where("userlabels", "ui", user.ui)) {
				n += StubServer.store().where("labels", "id", l.get("label_id").getAsString(), "text", text).size();
			}
			return n;
		}
	}

	// ---- settings, about us, contact and feedback

	@Test
	public void settingsAboutContactAndFeedback() throws Exception {
		TestAccounts.signIn("13800000026");
		SettingActivity settings = open(SettingActivity.class, null);
		settings.findViewById(R.id.notice_layout).performClick();
		NoticeSettingActivity notice = open(NoticeSettingActivity.class, shadowOf(settings).getNextStartedActivity());
		// Message sound is on at first, and one tap on the toggle turns it off in preferences
		// straight away.
		assertTrue(SharePrefUtil.getInstance().isMsgSound());
		notice.findViewById(R.id.sound_toggle).performClick();
		assertFalse(SharePrefUtil.getInstance().isMsgSound());

		settings.findViewById(R.id.account_layout).performClick();
		assertNotNull(started(settings, AccountActivity.class));
		settings.findViewById(R.id.cache_layout).performClick();
		// Confirming the clear-cache dialog, after which the size label reads 0.0M.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView cache = (TextView) settings.findViewById(R.id.cache_text);
		until(() -> "0.0M".equals(cache.getText().toString()));
		assertEquals("0.0M", cache.getText().toString());

		settings.findViewById(R.id.about_layout).performClick();
		AboutUsActivity about = open(AboutUsActivity.class, shadowOf(settings).getNextStartedActivity());
		about.findViewById(R.id.suggest_layout).performClick();
		Intent feedback = shadowOf(about).getNextStartedActivity();
		assertEquals("com.lordara.lordara.ui.webview.FeedBackWebViewActivity", feedback.getComponent().getClassName());
		// The feedback screen gets the H5 page address in its url extra.
		assertTrue(feedback.getStringExtra("url").endsWith("/h5/web-suggestion-feedback/index.html"));
		about.findViewById(R.id.contact_layout).performClick();
		ContactUsActivity contact = open(ContactUsActivity.class, shadowOf(about).getNextStartedActivity());
		contact.findViewById(R.id.phone_layout).performClick();
		Intent dial = shadowOf(contact).getNextStartedActivity();
		// The contact phone opens the dialer with the number, rather than placing a call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000123456", dial.getDataString());
	}
}
