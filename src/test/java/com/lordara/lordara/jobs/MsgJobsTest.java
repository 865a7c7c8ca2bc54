/*
 * Drives the messaging, friend, group, profile, wallet, interest and feedback screens under
 * Robolectric, then checks the StubServer store rows or the screens. A small local helper set
 * backs the tests: waitFor polls the main looper until a condition holds, click idles the looper
 * after each click, and rows, row and field read the store under its lock. Tests that need a chat
 * connection log the EMClient in first and read its conversations afterwards. Some screens stay
 * open after their test ends. Those that registered on the EventBus are unregistered explicitly,
 * so they do not react to later tests' events.
 */
package com.lordara.lordara.jobs;

import static com.lordara.lordara.jobs.Screens.next;
import static com.lordara.lordara.jobs.Screens.open;
import static com.lordara.lordara.jobs.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.base.UserEditActivity;
import com.lordara.lordara.ui.group.GroupAddActivity;
import com.lordara.lordara.ui.group.GroupInfoActivity;
import com.lordara.lordara.ui.msg.ChatActivity;
import com.lordara.lordara.ui.msg.ConversationFragment;
import com.lordara.lordara.ui.msg.FriendFragment;
import com.lordara.lordara.ui.msg.FriendSearchActivity;
import com.lordara.lordara.ui.msg.MsgActivity;
import com.lordara.lordara.ui.my.InterestActivity;
import com.lordara.lordara.ui.my.MyActivity;
import com.lordara.lordara.ui.my.MySettingActivity;
import com.lordara.lordara.ui.my.WalletActivity;
import com.lordara.lordara.ui.my.RechargeActivity;
import com.lordara.lordara.ui.my.WithDrawEditActivity;
import com.lordara.lordara.ui.my.WithdrawActivity;
import com.lordara.lordara.ui.setting.SuggestActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.view.list.PullMoreListFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Messages, friends, groups, the my centre, and the interest and feedback screens, each through
 * its screens against the backend stand-in.
 */
@RunWith(AppTestRunner.class)
public class MsgJobsTest {
	// ---- helpers

	static boolean waitFor(Callable<Boolean> done) throws Exception {
		// Up to 100 rounds: idle the main looper, test the condition, sleep 50 ms, which is about
		// 5 s of real time. It returns a boolean instead of throwing, and makes one last check
		// after the final round.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return done.call();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		// Idling afterwards runs whatever the click posted to the main looper before the caller
		// checks the result.
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View v, int id) {
		return Screens.text(v, id); // "" while a loading view stands in for the content
	}

	static List<JsonObject> rows(String col, Object... kv) {
		// The lock is held only while the query runs; the list is returned as the store gives it,
		// without a copy.
		synchronized (StubServer.store()) {
			return StubServer.store().where(col, kv);
		}
	}

	static JsonObject row(String col, Object... kv) {
		List<JsonObject> l = rows(col, kv);
		// Returns the first matching row, or null when none matches.
		return l.isEmpty() ? null : l.get(0);
	}

	static String field(String col, String key, Object value, String k) {
		JsonObject o = row(col, key, value);
		// Returns null when no row matches or the row lacks key k; otherwise returns the value's
		// string form, such as 1 for a numeric field.
		return o == null || !o.has(k) ? null : o.get(k).getAsString();
	}

	/** The list's own rows, without header and footer views. */
	static ListAdapter data(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// Positions in the returned adapter count only data rows, so position 0 is the first real
		// item even when the list has a header.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static View item(ListView lv, int position) {
		// Binds a fresh view for the position, with none to recycle.
		return data(lv).getView(position, null, lv);
	}

	static ListView pullList(Activity a) {
		return ((PullMoreListFrame) a.findViewById(R.id.pull_frame)).getListView();
	}

	static <T extends Fragment> T fragment(MsgActivity m, Class<T> c) {
		// Returns the first fragment of class c among those the manager currently holds, and fails
		// the test if there is none.
		for (Fragment f : m.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				return c.cast(f);
			}
		}
		throw new AssertionError("no " + c.getSimpleName());
	}

	// ---- jobs

	/** The nickname goes through UserEditActivity, the gender through the item dialog. */
	@Test
	public void editProfile() throws Exception {
		final User me = TestAccounts.signIn("13800000060");
		// Signs in, then opens the settings screen.
		final MySettingActivity a = open(MySettingActivity.class);
		click(a, R.id.username_layout);
		// The editor's request is opened as a real UserEditActivity, and its result is passed back
		// to the settings screen by hand.
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		final UserEditActivity e = open(UserEditActivity.class, edit);
		type(e, R.id.edit_text, "山野行者");
		click(e, R.id.right_button);
		assertTrue(waitFor(e::isFinishing));
		shadowOf(a).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		// The nickname must show on the settings screen and be stored as un.
		assertTrue(waitFor(() -> "山野行者".equals(text(a.getWindow().getDecorView(), R.id.username_text))));
		assertEquals("山野行者", field("users", "ui", me.ui, "un"));

		click(a, R.id.sex_layout);
		// Gender item 1 shows its label and is stored as ug 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(waitFor(() -> "女".equals(text(a.getWindow().getDecorView(), R.id.sex_text))));
		assertEquals("1", field("users", "ui", me.ui, "ug"));

		click(a, R.id.area_layout);
		Intent city = shadowOf(a).getNextStartedActivityForResult().intent;
		// The city picker is answered directly with city and cid 2, which is stored as acti 2.
		shadowOf(a).receiveResult(city, Activity.RESULT_OK, new Intent().putExtra("city", "杭州").putExtra("cid", 2));
		assertTrue(waitFor(() -> "杭州".equals(text(a.getWindow().getDecorView(), R.id.area_text))));
		assertEquals("2", field("users", "ui", me.ui, "acti"));
		// A newly opened settings screen shows the city too.
		assertEquals("杭州", text(open(MySettingActivity.class).getWindow().getDecorView(), R.id.area_text));
	}

	/** An empty nickname never reaches the server. */
	@Test
	public void emptyNicknameIsRefused() throws Exception {
		User me = TestAccounts.signIn("13800000060");
		String before = field("users", "ui", me.ui, "un");
		MySettingActivity a = open(MySettingActivity.class);
		click(a, R.id.username_layout);
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		UserEditActivity e = open(UserEditActivity.class, edit);
		// A nickname of spaces only still closes the editor; the refusal comes after the result
		// reaches the settings screen.
		type(e, R.id.edit_text, "   ");
		click(e, R.id.right_button);
		assertTrue(waitFor(e::isFinishing));
		shadowOf(a).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals("昵称不能为空", toast());
		// The stored nickname is unchanged.
		assertEquals(before, field("users", "ui", me.ui, "un"));
	}

	/** Find a user by phone number and send a friend request. */
	@Test
	public void findAndRequestFriend() throws Exception {
		TestAccounts.signIn("13800000345");
		final User b = TestAccounts.signIn("13800000062");
		// The last account signed in, a, is the one the screens act as; b and the first account
		// are only searched for.
		User a = TestAccounts.signIn("13800000061");
		FriendSearchActivity other = open(FriendSearchActivity.class); // another user's row, listed first elsewhere
		type(other, R.id.search_edit, "13800000345");
		click(other, R.id.search_layout);
		final ListView otherList = (ListView) other.findViewById(R.id.listview);
		assertTrue(waitFor(() -> data(otherList).getCount() == 1));
		final FriendSearchActivity s = open(FriendSearchActivity.class);
		type(s, R.id.search_edit, "13800000062");
		click(s, R.id.search_layout);
		final ListView list = (ListView) s.findViewById(R.id.listview);
		assertTrue(waitFor(() -> data(list).getCount() == 1));
		// The add button opens the request screen, which is sent with its default text.
		item(list, 0).findViewById(R.id.add_friend).performClick();
		final Activity apply = next(s);
		click(apply, R.id.right_button);
		assertTrue(waitFor(apply::isFinishing));
		assertEquals("好友邀请已发送", toast());
		JsonObject request = row("friends", "ui", a.ui, "to", b.ui);
		// The request row goes from a to b with state 0, and its ctx is built from a's nickname.
		assertEquals(0, request.get("state").getAsInt());
		assertEquals("我是" + a.un + "，想加你为好友", request.get("ctx").getAsString());
		// After the request, b's search row has isf 3, while the first account's row, from a
		// search made earlier, still has isf 2.
		assertEquals(3, ((User) data(list).getItem(0)).isf);
		assertEquals(2, ((User) data(otherList).getItem(0)).isf);
	}

	/** The phone's contacts, as the contacts app's provider answers a query. */
	public static class Contacts extends android.content.ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public String getType(android.net.Uri uri) {
			return null;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the projection and selection and always answers two contacts with the
			// columns contact_id, display_name and data1.
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"contact_id", "display_name", "data1"});
			c.addRow(new Object[]{"1", "老李", "13800000019"});
			c.addRow(new Object[]{"2", "小周", "13900000000"});
			return c;
		}
	}

	/** People in the phone book who are on the app can be asked, the others invited by SMS. */
	@Test
	public void phoneContactsToAddOrInvite() throws Exception {
		// b is registered under the first contact's number; the second contact's number has no
		// account.
		final User b = TestAccounts.signIn("13800000019");
		TestAccounts.signIn("13800000059");
		ProviderInfo info = new ProviderInfo();
		info.authority = android.provider.ContactsContract.AUTHORITY;
		// Registering Contacts under the contacts authority makes the screen's phone-book query
		// reach it.
		Robolectric.buildContentProvider(Contacts.class).create(info);
		Activity friendNew = open(com.lordara.lordara.ui.msg.FriendNewActivity.class);
		click(friendNew, R.id.smssearch_button);
		final Activity mobile = next(friendNew);
		// Waits for both groups, one for contacts already on the app and one for contacts to
		// invite.
		assertTrue(waitFor(() -> mobile.findViewById(R.id.listview) != null && ((android.widget.ExpandableListView)
				mobile.findViewById(R.id.listview)).getExpandableListAdapter().getGroupCount() == 2));
		android.widget.ExpandableListAdapter groups = ((android.widget.ExpandableListView) mobile.findViewById(R.id.listview)).getExpandableListAdapter();
		assertEquals("1个好友待添加", groups.getGroup(0));
		assertEquals("1个好友可邀请", groups.getGroup(1));
		View onApp = groups.getChildView(0, 0, true, null, null);
		// A contact on the app shows no invite button; its add button opens a screen carrying b's
		// ui.
		assertEquals(View.GONE, onApp.findViewById(R.id.invite_button).getVisibility());
		onApp.findViewById(R.id.add_friend).performClick();
		Intent ask = shadowOf(mobile).getNextStartedActivity();
		assertEquals(b.ui, ask.getIntExtra("ui", 0));
		groups.getChildView(1, 0, true, null, null).findViewById(R.id.invite_button).performClick();
		Intent sms = shadowOf(mobile).getNextStartedActivity();
		// The invite button starts an SMS Intent to the second contact's number.
		assertEquals("smsto:13900000000", sms.getDataString());
	}

	/** Accept a request from the messages screen, set an alias, then unfriend. */
	@Test
	public void manageFriends() throws Exception {
		final User b = TestAccounts.signIn("13800000064");
		final User a = TestAccounts.signIn("13800000063");
		// b's name and area are set, then b applies to befriend a.
		TestAccounts.post("/users/mine/edit/", "token", b.tk, "un", "山友B", "ua", "杭州");
		TestAccounts.post("/friend/apply", "token", b.tk, "ui", "" + a.ui, "ctx", "一起爬山");
		MsgActivity m = open(MsgActivity.class);
		click(m, R.id.friend_tab);
		final FriendFragment friends = fragment(m, FriendFragment.class);
		assertTrue(waitFor(() -> friends.getView().findViewById(R.id.listview) != null));
		final ListView list = (ListView) friends.getView().findViewById(R.id.listview);
		// Before accepting, the friend list holds one row.
		assertTrue(waitFor(() -> data(list) != null && data(list).getCount() == 1));
		// The newfriend view of that row opens the requests screen.
		item(list, 0).findViewById(R.id.newfriend_view).performClick();
		Activity newFriends = next(m);
		final ListView requests = (ListView) newFriends.findViewById(R.id.listview);
		assertTrue(waitFor(() -> data(requests).getCount() == 1));
		final View request = item(requests, 0);
		assertEquals("山友B", text(request, R.id.username_text));
		request.findViewById(R.id.accept_button).performClick();
		// Accepting turns the button's label into the added label; the store then holds a state-1
		// row from a to b.
		assertTrue(waitFor(() -> "已添加".equals(text(request, R.id.accept_button))));
		assertEquals(1, rows("friends", "ui", a.ui, "to", b.ui, "state", 1).size());
		assertEquals(3, data(list).getCount()); // new-friends row, letter, b

		final Activity card = open(UserCardActivity.class, new Intent().putExtra("ui", b.ui));
		// The card has loaded once its right button is visible.
		assertTrue(waitFor(() -> card.findViewById(R.id.right_button).getVisibility() == View.VISIBLE));
		assertEquals("杭州", text(card.getWindow().getDecorView(), R.id.area_text));
		// The alias typed on the mark screen is stored as fal on the a-to-b row.
		click(card, R.id.mark_view);
		final Activity mark = next(card);
		type(mark, R.id.edit_text, "老王");
		click(mark, R.id.right_button);
		assertTrue(waitFor(mark::isFinishing));
		assertEquals("老王", row("friends", "ui", a.ui, "to", b.ui).get("fal").getAsString());

		// The right button asks for confirmation; accepting removes the friendship rows in both
		// directions and closes the card.
		click(card, R.id.right_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(card::isFinishing));
		assertTrue(rows("friends", "ui", a.ui, "to", b.ui).isEmpty());
		assertTrue(rows("friends", "ui", b.ui, "to", a.ui).isEmpty());
		// The friend list drops back to one row.
		assertEquals(1, data(list).getCount());
	}

	/** A request row's view, drawn again for another request after one was accepted, shows that request's own buttons. */
	@Test
	public void recycledRequestRowShowsItsOwnAnswer() throws Exception {
		final User b = TestAccounts.signIn("13800000304");
		final User c = TestAccounts.signIn("13800000305");
		final User a = TestAccounts.signIn("13800000303");
		// b and c each apply to a.
		for (User f : new User[]{b, c}) {
			TestAccounts.post("/friend/apply", "token", f.tk, "ui", "" + a.ui, "ctx", "一起爬山");
		}
		Activity newFriends = open(com.lordara.lordara.ui.msg.FriendNewActivity.class);
		final ListView requests = (ListView) newFriends.findViewById(R.id.listview);
		assertTrue(waitFor(() -> data(requests).getCount() == 2));
		assertEquals(b.ui, ((User) data(requests).getItem(0)).ui); // in the order asked
		final View row = item(requests, 0);
		// Accepting b's request changes only that row's button.
		row.findViewById(R.id.accept_button).performClick();
		assertTrue(waitFor(() -> "已添加".equals(text(row, R.id.accept_button))));
		data(requests).getView(1, row, requests); // the list recycles the row's view for c's request
		assertEquals("接受", text(row, R.id.accept_button));
		// Rebound for c's pending request, the same view shows the accept label, enabled, with
		// both buttons visible.
		assertTrue(row.findViewById(R.id.accept_button).isEnabled());
		assertEquals(View.VISIBLE, row.findViewById(R.id.accept_button).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.refuse_button).getVisibility());
		// Rebound back to b, it shows the added label again and a disabled button.
		data(requests).getView(0, row, requests);
		assertEquals("已添加", text(row, R.id.accept_button));
		assertFalse(row.findViewById(R.id.accept_button).isEnabled());
	}

	/** A card for an id the server no longer knows shows the error page. */
	@Test
	public void cardOfUnknownUserShowsError() throws Exception {
		TestAccounts.signIn("13800000108");
		// No account in the store has this ui.
		final Activity card = open(UserCardActivity.class, new Intent().putExtra("ui", 987654321));
		assertTrue(waitFor(() -> "发生错误".equals(text(card.getWindow().getDecorView(), R.id.libs_vary_text))));
	}

	/** From a friend's card into the chat; the sent text is kept in the conversation. */
	@Test
	public void chatWithFriend() throws Exception {
		final User b = TestAccounts.signIn("13800000066");
		final User a = TestAccounts.signIn("13800000065");
		// a applies and b accepts through the API, so the two are friends before the card opens.
		TestAccounts.post("/friend/apply", "token", a.tk, "ui", "" + b.ui, "ctx", "hi");
		TestAccounts.post("/friend/accept", "token", b.tk, "ui", "" + a.ui);
		// Logs a into the chat client with a's ui and hxpw; no callback is passed.
		EMClient.getInstance().login("" + a.ui, a.hxpw, null);
		final Activity card = open(UserCardActivity.class, new Intent().putExtra("ui", b.ui));
		assertTrue(waitFor(() -> card.findViewById(R.id.right_button).getVisibility() == View.VISIBLE));
		// The card's green button opens the chat with b.
		click(card, R.id.green_button);
		final Activity chat = next(card);
		assertTrue(chat instanceof ChatActivity);
		type(chat, R.id.content_edit, "周六一起去香山？");
		click(chat, R.id.send_button);
		// Waits for a conversation with b whose last message has reached status SUCCESS.
		assertTrue(waitFor(() -> {
			EMConversation c = EMClient.getInstance().chatManager().getConversation("" + b.ui);
			return c != null && c.getLastMessage().status() == EMMessage.Status.SUCCESS;
		}));
		EMMessage sent = EMClient.getInstance().chatManager().getConversation("" + b.ui).getLastMessage();
		assertEquals("周六一起去香山？", ((EMTextMessageBody) sent.getBody()).getMessage());
		assertEquals("" + a.ui, sent.getFrom());
		// After sending, the input box is cleared and the chat lists one message.
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.content_edit));
		assertEquals(1, data((ListView) chat.findViewById(R.id.listview)).getCount());
	}

	/** A text over 250 characters stays in the box and is not sent. */
	@Test
	public void overlongTextIsNotSent() throws Exception {
		User a = TestAccounts.signIn("13800000065");
		EMClient.getInstance().login("" + a.ui, a.hxpw, null);
		Activity chat = open(ChatActivity.class, new Intent().putExtra("to", "999999").putExtra("name", "x"));
		// Builds 251 copies of one character by replacing the nulls of a new char array.
		type(chat, R.id.content_edit, new String(new char[251]).replace('\0', '山'));
		click(chat, R.id.send_button);
		assertEquals("字数不能大于250个", toast());
		// No conversation is created for the recipient.
		assertNull(EMClient.getInstance().chatManager().getConversation("999999"));
	}

	/** A camera that writes to EXTRA_OUTPUT and hands back an empty Intent: the photo it took is sent. */
	@Test
	public void cameraPhotoWithoutDataUriIsSent() throws Exception {
		User a = TestAccounts.signIn("13800000201");
		EMClient.getInstance().login("" + a.ui, a.hxpw, null);
		final Activity chat = open(ChatActivity.class, new Intent().putExtra("to", "999999").putExtra("name", "x"));
		// Waits until the chat list has an adapter before using the camera button.
		assertTrue(waitFor(() -> ((ListView) chat.findViewById(R.id.listview)).getAdapter() != null));
		click(chat, R.id.tv_camera);
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		// The photo is written where the camera request's EXTRA_OUTPUT points: a 40 × 30 JPEG at
		// quality 90.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream photo = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		// The result carries an empty Intent, with no data address.
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertTrue(waitFor(() -> EMClient.getInstance().chatManager().getConversation("999999") != null));
		EMMessage sent = EMClient.getInstance().chatManager().getConversation("999999").getLastMessage();
		assertEquals(EMMessage.Type.IMAGE, sent.getType());
		// The sent image message points to a local file that exists.
		assertTrue(new File(((EMImageMessageBody) sent.getBody()).getLocalUrl()).isFile());
	}

	/** A system message shows as a conversation; opening it marks it read on the server. */
	@Test
	public void readSystemMessage() throws Exception {
		final User b = TestAccounts.signIn("13800000092");
		// b's nickname is set so the chat row can show it.
		TestAccounts.post("/users/mine/edit/", "token", b.tk, "un", "阿峰");
		final User a = TestAccounts.signIn("13800000067");
		EMClient.getInstance().login("" + a.ui, a.hxpw, null);
		EMMessage hi = EMMessage.createReceiveMessage(EMMessage.Type.TXT); // an hour-old chat below the notice
		hi.setFrom("" + b.ui);
		hi.addBody(new EMTextMessageBody("在吗"));
		hi.setMsgTime(System.currentTimeMillis() - 3600000);
		// The message is saved into the local chat store with a time one hour back.
		EMClient.getInstance().chatManager().saveMessage(hi);
		// This enrolment is expected to leave a row in messages for a, which is read on the next
		// line.
		TestAccounts.post("/bearcamp/enroll", "token", a.tk, "activity_id", "1", "issue", "1", "members", "[{\"name\":\"小明\"}]");
		final JsonObject msg = row("messages", "ui", a.ui);
		MsgActivity m = open(MsgActivity.class);
		final ConversationFragment conversations = fragment(m, ConversationFragment.class);
		assertTrue(waitFor(() -> conversations.getView().findViewById(R.id.pull_frame) != null));
		final ListView list = ((PullMoreListFrame) conversations.getView().findViewById(R.id.pull_frame)).getListView();
		assertTrue(waitFor(() -> data(list) != null && data(list).getCount() > 0));
		View row = item(list, 0);
		// Row 0 is the system-message conversation, showing the message's title.
		assertEquals("贝尔生存训练营消息", text(row, R.id.username_text));
		assertEquals(msg.get("title").getAsString(), text(row, R.id.content_text));
		final View chat = item(list, 1); // named from the app server's user record
		assertTrue(waitFor(() -> text(chat, R.id.username_text).contains("阿峰")));
		row.performClick();
		Activity notices = next(m);
		assertTrue(waitFor(() -> notices.findViewById(R.id.pull_frame) != null)); // out of the window while loading
		final ListView noticeList = pullList(notices);
		assertTrue(waitFor(() -> data(noticeList).getCount() > 0));
		// Opening the first notice sets is_read to 1 on the server and shows the message text on
		// the detail screen.
		item(noticeList, 0).performClick();
		assertTrue(waitFor(() -> row("messages", "id", msg.get("id").getAsLong(), "is_read", 1) != null));
		Activity detail = next(notices);
		assertEquals(msg.get("message").getAsString(), text(detail.getWindow().getDecorView(), R.id.message_content_text));
	}

	/** The balance, a recharge the pay stand-in leaves unpaid, and a refused withdrawal. */
	@Test
	public void wallet() throws Exception {
		final User a = TestAccounts.signIn("13800000068");
		final WalletActivity w = open(WalletActivity.class);
		// A new account's balance shows 0.0.
		assertTrue(waitFor(() -> "0.0".equals(text(w.getWindow().getDecorView(), R.id.money_text))));
		click(w, R.id.recharge_button);
		Activity recharge = next(w);
		type(recharge, R.id.money_edit, "100");
		click(recharge, R.id.confirm_button);
		// Paying fails, so the recharge screen stays open.
		assertTrue(waitFor(() -> "支付失败".equals(toast())));
		assertFalse(recharge.isFinishing());
		// The recharge order is stored with type 2, price 100 and status 1, and the user gets no
		// pb field.
		JsonObject order = row("wallet", "ui", a.ui, "type", 2);
		assertEquals(100, order.get("price").getAsInt());
		assertEquals(1, order.get("status").getAsInt());
		assertNull(field("users", "ui", a.ui, "pb"));

		// A second wallet screen lists that order as +100.0 awaiting payment.
		final WalletActivity again = open(WalletActivity.class);
		final ListView records = pullList(again);
		assertTrue(waitFor(() -> data(records).getCount() == 1));
		View record = item(records, 0);
		assertEquals("+100.0", text(record, R.id.order_price_text));
		assertEquals("等待付款", text(record, R.id.order_status_text));

		click(again, R.id.withdraw_button);
		Activity withdraw = next(again);
		type(withdraw, R.id.money_edit, "50");
		// The withdrawal is for 50 via the alipay option; the account screen that follows is
		// refused for lack of balance, stays open, and no type-3 row is stored.
		click(withdraw, R.id.alipay_view);
		click(withdraw, R.id.confirm_button);
		Activity edit = next(withdraw);
		type(edit, R.id.realname_edit, "张三");
		type(edit, R.id.card_edit, "zhangsan@example.com");
		click(edit, R.id.confirm_button);
		assertTrue(waitFor(() -> "余额不足".equals(toast())));
		assertFalse(edit.isFinishing());
		assertNull(row("wallet", "ui", a.ui, "type", 3));
	}

	/** Amounts must be numbers (whole ones to withdraw) and the account holder's name is required. */
	@Test
	public void walletInputRules() throws Exception {
		TestAccounts.signIn("13800000068");
		Activity recharge = open(RechargeActivity.class);
		// Letters are refused as an amount.
		type(recharge, R.id.money_edit, "abc");
		click(recharge, R.id.confirm_button);
		assertEquals("请输入正确的金额", toast());
		Activity withdraw = open(WithdrawActivity.class);
		// 12.5 is refused for a withdrawal, and no next screen starts.
		type(withdraw, R.id.money_edit, "12.5");
		click(withdraw, R.id.confirm_button);
		assertEquals("请输入正确的金额", toast());
		assertNull(shadowOf(withdraw).getNextStartedActivity());
		// The account form is opened directly with type 1 and price 5. A card number without a
		// name is refused, and so is a name with a blank card number.
		Activity edit = open(WithDrawEditActivity.class, new Intent().putExtra("type", 1).putExtra("price", 5));
		type(edit, R.id.card_edit, "6222000000000000");
		click(edit, R.id.confirm_button);
		assertEquals("姓名不能不空", toast());
		type(edit, R.id.realname_edit, "张三");
		type(edit, R.id.card_edit, " ");
		click(edit, R.id.confirm_button);
		assertEquals("银行卡号不能不空", toast());
	}

	/** The old my centre shows the profile and the unpaid-order badge, and opens the wallet. */
	@Test
	public void oldMyCentre() throws Exception {
		User a = TestAccounts.signIn("13800000069");
		// The nickname is set and an enrolment is made, leaving one unpaid order for the badge.
		TestAccounts.post("/users/mine/edit/", "token", a.tk, "un", "老户外");
		TestAccounts.post("/bearcamp/enroll", "token", a.tk, "activity_id", "1", "issue", "1", "members", "[{\"name\":\"小明\"}]");
		final MyActivity my = open(MyActivity.class);
		final View root = my.getWindow().getDecorView();
		assertTrue(waitFor(() -> "老户外".equals(text(root, R.id.username_text))
				&& root.findViewById(R.id.order_wait_pay_red_text).getVisibility() == View.VISIBLE));
		// The unpaid badge shows 1, the paid badge is hidden, and the wallet row opens
		// WalletActivity.
		assertEquals("1", text(root, R.id.order_wait_pay_red_text));
		assertEquals(View.GONE, root.findViewById(R.id.order_pay_red_text).getVisibility());
		click(my, R.id.wallet_layout);
		assertTrue(next(my) instanceof WalletActivity);
	}

	/** Create a group with two friends, rename it from its settings, and another user asks to join. */
	@Test
	public void groups() throws Exception {
		final User b = TestAccounts.signIn("13800000060");
		final User c = TestAccounts.signIn("13800000090");
		final User d = TestAccounts.signIn("13800000091");
		// a is signed in last and creates the group; c and d become a's named friends, while b
		// does not.
		final User a = TestAccounts.signIn("13800000069");
		for (User f : new User[]{c, d}) {
			TestAccounts.post("/users/mine/edit/", "token", f.tk, "un", "山友" + f.ui);
			TestAccounts.post("/friend/apply", "token", a.tk, "ui", "" + f.ui, "ctx", "hi");
			TestAccounts.post("/friend/accept", "token", f.tk, "ui", "" + a.ui);
		}
		final GroupAddActivity add = open(GroupAddActivity.class);
		click(add, R.id.groupusers_layout);
		final Activity choose = next(add);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the list loads after 500 ms
		assertTrue(waitFor(() -> choose.findViewById(R.id.listview) != null && data((ListView) choose.findViewById(R.id.listview)).getCount() > 2));
		final ListView friends = (ListView) choose.findViewById(R.id.listview);
		// Every row whose item has type 0 is clicked, selecting each such user.
		for (int i = 0; i < data(friends).getCount(); i++) {
			if (((User) data(friends).getItem(i)).type == 0) {
				item(friends, i).performClick();
			}
		}
		click(choose, R.id.right_button);
		click(add, R.id.groupbackground_layout);
		final Activity background = next(add);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); // the grid is set up after 300 ms
		final GridView pics = (GridView) background.findViewById(R.id.gridview);
		// Picks the background at position 3; the stored gbu must equal the grid adapter's item 3.
		pics.performItemClick(null, 3, 3);
		click(add, R.id.groupname_layout);
		Activity name = next(add);
		type(name, R.id.edit_text, "周末徒步群");
		click(name, R.id.right_button);
		click(add, R.id.groupdes_layout);
		Activity des = next(add);
		type(des, R.id.edit_text, "每周六出发");
		click(des, R.id.right_button);
		assertEquals("周末徒步群", text(add.getWindow().getDecorView(), R.id.groupname_text));
		// Creating the group stores it with a as goi, and a, c and d as members.
		click(add, R.id.right_button);
		assertTrue(waitFor(add::isFinishing));
		final JsonObject group = row("groups", "goi", a.ui);
		assertEquals("每周六出发", group.get("de").getAsString());
		assertEquals(pics.getAdapter().getItem(3), group.get("gbu").getAsString());
		final long gi = group.get("gi").getAsLong();
		assertEquals(1, rows("group_members", "gi", gi, "ui", a.ui).size());
		assertEquals(1, rows("group_members", "gi", gi, "ui", c.ui).size());
		assertEquals(1, rows("group_members", "gi", gi, "ui", d.ui).size());

		// The screen started after creation is the group's settings, where a rename reaches the
		// store as gn.
		final Activity settings = next(add);
		assertTrue(waitFor(() -> ((GridView) settings.findViewById(R.id.gridview)).getAdapter() != null));
		click(settings, R.id.groupname_layout);
		Activity rename = next(settings);
		type(rename, R.id.edit_text, "香山徒步群");
		click(rename, R.id.right_button);
		assertTrue(waitFor(() -> "香山徒步群".equals(field("groups", "gi", gi, "gn"))));
		de.greenrobot.event.EventBus.getDefault().unregister(settings); // never destroyed here: it would answer the next test's name

		// b, who is not a member, sees the join button, and the request is stored with its message
		// without making b a member.
		TestAccounts.signIn("13800000060");
		final Activity info = open(GroupInfoActivity.class, new Intent().putExtra("gi", gi));
		assertTrue(waitFor(() -> info.findViewById(R.id.join_button).getVisibility() == View.VISIBLE));
		assertEquals("香山徒步群", text(info.getWindow().getDecorView(), R.id.title_text));
		click(info, R.id.join_button);
		Activity apply = next(info);
		type(apply, R.id.edit_text, "我也想去");
		click(apply, R.id.right_button);
		assertTrue(waitFor(() -> row("group_applies", "gi", gi, "ui", b.ui) != null));
		assertEquals("我也想去", row("group_applies", "gi", gi, "ui", b.ui).get("gam").getAsString());
		assertTrue(rows("group_members", "gi", gi, "ui", b.ui).isEmpty());
	}

	/**
	 * A member added before the group's member list has loaded is counted on the group screen, and
	 * one removed while the screen is open leaves the count.
	 */
	@Test
	public void membersAddedAndRemovedOnTheGroupScreenAreCounted() throws Exception {
		User b = TestAccounts.signIn("13800000302");
		User a = TestAccounts.signIn("13800000301");
		JsonObject g = TestAccounts.post("/group/create", "token", a.tk, "gn", "周末徒步群", "gd", "每周六出发").getAsJsonObject("g");
		ModelCacheUtil.getInstance().saveGroup(new Gson().fromJson(g, Group.class)); // as the group list keeps the groups it shows
		Activity info;
		synchronized (StubServer.store()) { // the server answers no member list meanwhile
			info = open(GroupInfoActivity.class, new Intent().putExtra("gi", g.get("gi").getAsLong()).putExtra("includeMe", true));
			// With includeMe, the count starts at 1: a alone.
			assertEquals("1", text(info.getWindow().getDecorView(), R.id.groupusers_text));
			// GroupEvent code 5 with b is posted while the store's lock holds back the member
			// list; afterwards the count reads 2.
			de.greenrobot.event.EventBus.getDefault().post(new AppBusEvent.GroupEvent(5, Arrays.asList(b)));
		}
		assertEquals("2", text(info.getWindow().getDecorView(), R.id.groupusers_text));
		// Code 6 with b brings the count back to 1.
		de.greenrobot.event.EventBus.getDefault().post(new AppBusEvent.GroupEvent(6, Arrays.asList(b)));
		assertEquals("1", text(info.getWindow().getDecorView(), R.id.groupusers_text));
		de.greenrobot.event.EventBus.getDefault().unregister(info); // left open, it would hear later tests' group events
	}

	/** A group needs a name of at most 30 characters and a description before it is created. */
	@Test
	public void groupFormRules() throws Exception {
		final User a = TestAccounts.signIn("13800000061");
		GroupAddActivity add = open(GroupAddActivity.class);
		// With nothing filled, the name is asked for first.
		click(add, R.id.right_button);
		assertEquals("群组名称不能为空", toast());
		click(add, R.id.groupname_layout);
		Activity name = next(add);
		// A name of 31 characters is refused and the name screen stays open; a shorter name is
		// accepted.
		type(name, R.id.edit_text, new String(new char[31]).replace('\0', '群'));
		click(name, R.id.right_button);
		assertEquals("群组名称最多30个字", toast());
		assertFalse(name.isFinishing());
		type(name, R.id.edit_text, "山友群");
		click(name, R.id.right_button);
		click(add, R.id.right_button);
		// The description is asked for next, and no group row is created.
		assertEquals("群组介绍不能为空", toast());
		assertNull(row("groups", "goi", a.ui));
	}

	/** Interest tags, all chosen by default, are saved and the app goes on to the tabs. */
	@Test
	public void interestTags() throws Exception {
		User a = TestAccounts.signIn("13800000062");
		final InterestActivity i = open(InterestActivity.class);
		// The ok button shows a count of 3, all tags chosen.
		assertTrue(waitFor(() -> "完成 (3)".equals(text(i.getWindow().getDecorView(), R.id.ok_button))));
		// The first right-button press leaves no tag chosen, so ok is refused; a second press
		// chooses them again.
		click(i, R.id.right_button);
		click(i, R.id.ok_button);
		assertEquals("请至少选择一个标签", toast());
		click(i, R.id.right_button);
		click(i, R.id.ok_button);
		assertTrue(waitFor(i::isFinishing));
		// All three tags are stored, and MainActivity is started next.
		assertEquals(3, rows("usertags", "ui", a.ui).size());
		assertEquals(MainActivity.class.getName(), shadowOf(i).getNextStartedActivity().getComponent().getClassName());
	}

	/** The native feedback form needs a contact before it is sent. */
	@Test
	public void feedback() throws Exception {
		User a = TestAccounts.signIn("13800000062");
		final SuggestActivity s = open(SuggestActivity.class);
		type(s, R.id.content_edit, "希望增加离线地图");
		// Content alone is refused until a contact is given; then the form closes and the content
		// is stored.
		click(s, R.id.right_button);
		assertEquals("联系方式不能为空", toast());
		type(s, R.id.contact_edit, "13800000062");
		click(s, R.id.right_button);
		assertTrue(waitFor(s::isFinishing));
		assertEquals("希望增加离线地图", row("suggests", "ui", a.ui).get("content").getAsString());
	}
}
