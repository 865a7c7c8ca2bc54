/*
 * Drives the outdoor screens end to end under Robolectric against the stub server. Each test signs
 * in its own account, opens a screen with only the extras it needs and clicks views. It then polls
 * until the screen's text and the rows in the shared Store both show the expected result. The
 * helpers find text and fragments, drain the queue of started intents and build the minimal extras
 * a screen is opened with. waitFor idles the main looper while it polls, which lets server answers
 * reach the views.
 */
package com.lordara.lordara.jobs;

import static com.lordara.lordara.jobs.Screens.open;
import static com.lordara.lordara.jobs.Screens.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.base.UserEditActivity;
import com.lordara.lordara.ui.crop.UCrop;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.home.WebViewInterface;
import com.lordara.lordara.ui.outdoors.OutdoorsActiveInfoActivity;
import com.lordara.lordara.ui.outdoors.OutdoorsActiveLiveActivity;
import com.lordara.lordara.ui.outdoors.OutdoorsActivity;
import com.lordara.lordara.ui.outdoors.OutdoorsBottomEquipmentFragement;
import com.lordara.lordara.ui.outdoors.OutdoorsBottomQAFragement;
import com.lordara.lordara.ui.outdoors.OutdoorsBottomTrafficFragement;
import com.lordara.lordara.ui.outdoors.OutdoorsInfoActivity;
import com.lordara.lordara.ui.outdoors.OutdoorsInfoBottomFragement;
import com.lordara.lordara.ui.outdoors.OutdoorsInfoTitleFragement;
import com.lordara.lordara.ui.outdoors.OutdoorsListActivity;
import com.lordara.lordara.view.list.PullMoreListFrame;
import com.lordara.lordara.view.list.PullMoreRecyclerViewFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Store;
import stubserver.StubServer;

/** Outdoor lines and outings, and the plain line list. */
@RunWith(AppTestRunner.class)
public class OutdoorsJobsTest {

	// ---- helpers

	static boolean waitFor(Callable<Boolean> done) throws Exception {
		// Polls at most 300 times with a 50 ms sleep each, so it gives up after about 15 seconds.
		// Idling the main looper on each pass runs the callbacks that background answers posted to
		// it. Without that, the views would never change while the test thread waits.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns one final evaluation, so callers can wrap the call in assertTrue and fail when
		// the condition never became true.
		return done.call();
	}

	/**
	 * The stub server's Store, shared by every test; queries filter it by the signed-in user's ui.
	 */
	static Store store() {
		return StubServer.store();
	}

	/** The shown TextView whose text contains s, or null. */
	static TextView text(View v, String s) {
		return StartJobsTest.text(v, s);
	}

	static String text(View root, int id) {
		return Screens.text(root, id); // "" while a loading view stands in for the content
	}

	/** Clicks the row view (id) that holds the text s. */
	static void clickRow(View root, String s, int id) {
		// The text must be shown and must have an ancestor with the given id. Otherwise the upward
		// walk ends in a null or a non-View parent and throws.
		View v = text(root, s);
		while (v.getId() != id) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** The last screen a started since the previous call. */
	static Intent started(Activity a) {
		// Drains every intent queued since the last call and keeps only the newest, so the next
		// call sees only later starts. Returns null when nothing was started.
		Intent last = null;
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
			last = i;
		}
		return last;
	}

	/**
	 * Returns the first attached fragment that is an instance of c, or null when none is.
	 */
	static <T extends Fragment> T frag(FragmentManager fm, Class<T> c) {
		for (Fragment f : fm.getFragments()) {
			if (c.isInstance(f)) {
				return c.cast(f);
			}
		}
		return null;
	}

	/** Line 1 opened the way a list row does before its details arrive: with its id alone. */
	static OutdoorsInfoActivity line() {
		// Only the id is set, so the screen must fetch the title, time and notice itself.
		OutdoorsInfo o = new OutdoorsInfo();
		o.setId("1");
		return open(OutdoorsInfoActivity.class, new Intent().putExtra("outdoorsInfo", o));
	}

	/** A page of the line screen's bottom part (equipment, traffic, GPS, questionnaire). */
	static <T extends Fragment> T page(OutdoorsInfoActivity a, Class<T> c) {
		// The pages are children of the bottom fragment, so they are looked up in its child
		// fragment manager rather than the activity's.
		return frag(frag(a.getSupportFragmentManager(), OutdoorsInfoBottomFragement.class).getChildFragmentManager(), c);
	}

	/**
	 * Like line(), passes a bean holding only the id, under the key that the outing screen reads.
	 */
	static OutdoorsActiveInfoActivity outing(String id) {
		OutdoorsActiveInfo o = new OutdoorsActiveInfo();
		o.setId(id);
		return open(OutdoorsActiveInfoActivity.class, new Intent().putExtra("outdoorsActiveInfo", o));
	}

	// ---- browse lines and outings from the Discovery tab

	@Test
	public void browseLinesAndOutingsFromDiscovery() throws Exception {
		// Each test signs in a distinct account, so Store rows written under one ui don't leak
		// into another test's checks.
		TestAccounts.signIn("13800000040");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.discovery_radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Drains whatever the tab switch started, so the next started() returns only the list that
		// the outing entry opens.
		started(main);
		// Index 1 of the main screen's fragment list is the one that holds the outing entry.
		main.fragments.get(1).getView().findViewById(R.id.discovery_outing_layout).performClick();
		final OutdoorsListActivity list = open(OutdoorsListActivity.class, started(main));
		// the home list holds ids and types only (three outings, then the line); the rows fill in
		// from the detail batches (the list is out of the window while the loading view shows)
		assertTrue(waitFor(() -> list.findViewById(R.id.pull_frame) != null
				&& text(list.findViewById(R.id.pull_frame), "周末香山徒步") != null
				&& text(list.findViewById(R.id.pull_frame), "领队带队") != null));
		final ListView root = ((PullMoreListFrame) list.findViewById(R.id.pull_frame)).getListView();
		// Row 0 is the first outing; its click must pass that outing's id on to the detail screen.
		clickRow(root, "周末香山徒步", R.id.item_outdoors_item_layout);
		Intent outing = started(list);
		assertEquals(OutdoorsActiveInfoActivity.class.getName(), outing.getComponent().getClassName());
		assertEquals("1", ((OutdoorsActiveInfo) outing.getSerializableExtra("outdoorsActiveInfo")).getId());

		// Scrolls so the fourth row, the line, gets laid out and bound; ListView creates no views
		// for rows out of sight.
		root.setSelection(3);
		assertTrue(waitFor(() -> text(root, "香山环线") != null && text(root, "半日轻徒步") != null));
		clickRow(root, "香山环线", R.id.item_outdoors_item_layout);
		Intent line = started(list);
		assertEquals(OutdoorsInfoActivity.class.getName(), line.getComponent().getClassName());
		// The travel time comes from the detail batch, so the line intent carries the filled-in
		// bean and not just the id.
		assertEquals("4小时", ((OutdoorsInfo) line.getSerializableExtra("outdoorsInfo")).getTravel_time());
	}

	// ---- view a line: details, notice, collect, its outings

	@Test
	public void viewLineCollectNoticeAndOutings() throws Exception {
		// The content text arrives last, so once it shows the title and time are already bound.
		final User me = TestAccounts.signIn("13800000041");
		final OutdoorsInfoActivity a = line();
		final View title = frag(a.getSupportFragmentManager(), OutdoorsInfoTitleFragement.class).getView();
		assertTrue(waitFor(() -> "适合新手的环线。".equals(text(title, R.id.outdoors_info_content_tv))));
		assertEquals("香山环线", text(title, R.id.outdoors_info_title_tv));
		assertEquals("4小时", text(title, R.id.outdoors_info_time_tv));
		TestAccounts.settle();

		final CheckedTextView collect = (CheckedTextView) title.findViewById(R.id.outdoors_info_collect_iv);
		collect.performClick();
		// Collecting a line writes one favourites row of type 2 whose target_id is the line id.
		assertTrue(waitFor(() -> collect.isChecked() && store().where("favorites", "ui", me.ui, "type", 2, "target_id", "1").size() == 1));
		collect.performClick();
		// Un-collecting is checked by type alone, so no type-2 favourite of this user may remain.
		assertTrue(waitFor(() -> !collect.isChecked() && store().where("favorites", "ui", me.ui, "type", 2).isEmpty()));

		// Tapping the title shows the line's details in tab_content, and back closes them before
		// the notice is opened the same way.
		title.findViewById(R.id.outdoors_info_title_tv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(text(a.findViewById(R.id.tab_content), "● 红叶"));
		a.onBackPressed();
		title.findViewById(R.id.outdoors_info_notice_tv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(text(a.findViewById(R.id.tab_content), "带足饮水。"));
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// The outing list for a line is the same list screen, filtered by the line_id extra.
		title.findViewById(R.id.outdoors_info_active_list_tv).performClick();
		Intent in = started(a);
		assertEquals("1", in.getStringExtra("line_id"));
		final OutdoorsListActivity lines = open(OutdoorsListActivity.class, in);
		assertTrue(waitFor(() -> lines.findViewById(R.id.pull_frame) != null
				&& text(lines.findViewById(R.id.pull_frame), "周末香山徒步") != null
				&& text(lines.findViewById(R.id.pull_frame), "满员的香山徒步") != null));
	}

	// ---- the line's equipment checklist, marked as owned and back

	@Test
	public void markEquipmentOwnedAndNot() throws Exception {
		final User me = TestAccounts.signIn("13800000042");
		OutdoorsInfoActivity a = line();
		final ListView lv = (ListView) page(a, OutdoorsBottomEquipmentFragement.class).getView()
				.findViewById(R.id.outdoors_info_bottom_equipment_listview);
		// Five rows must be bound before the text lookups; all five labels in rows are expected
		// among them.
		assertTrue(waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 5));
		TestAccounts.settle();
		String[] rows = {"穿戴", "登山鞋", "冲锋衣", "背负", "背包"};
		for (int i = 0; i < rows.length; i++) {
			assertNotNull(rows[i], text(lv, rows[i]));
		}
		final View boots = text(lv, "登山鞋");
		final ImageView owned = (ImageView) ((View) boots.getParent()).findViewById(R.id.item_equipment_subtype_status_iv);
		// Unowned equipment shows the "no" icon; Robolectric records which resource id created the
		// drawable.
		assertEquals(R.drawable.outdoors_info_equipment_no_ico, shadowOf(owned.getDrawable()).getCreatedFromResId());
		owned.performClick();
		// The row is looked up again inside the lambda because the adapter may rebind rows after
		// the change, and the earlier ImageView could then be stale.
		assertTrue(waitFor(() -> "[\"1\"]".equals(mine(me)) && R.drawable.outdoors_info_equipment_has_ico
				== shadowOf(((ImageView) ((View) text(lv, "登山鞋").getParent()).findViewById(R.id.item_equipment_subtype_status_iv)).getDrawable()).getCreatedFromResId()));
		((View) text(lv, "登山鞋").getParent()).findViewById(R.id.item_equipment_subtype_status_iv).performClick();
		// Clicking the refetched icon again removes the id, leaving an empty array rather than
		// deleting the row.
		assertTrue(waitFor(() -> "[]".equals(mine(me))));
	}

	/**
	 * Returns the JSON text of the ids in the user's first my_equips row, or null when there is
	 * none. For example, one owned item with id 1 gives the text ["1"].
	 */
	static String mine(User me) {
		List<JsonObject> l = store().where("my_equips", "ui", me.ui);
		return l.isEmpty() ? null : l.get(0).get("ids").toString();
	}

	// ---- the meeting point, navigation from the own position, the GPS sign-in points

	@Test
	public void navigateToMeetingPointFromOwnPosition() throws Exception {
		TestAccounts.signIn("13800000043");
		// Without these grants the traffic page could not start its location client.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
				"android.permission.ACCESS_COARSE_LOCATION");
		OutdoorsInfoActivity a = line();
		final OutdoorsBottomTrafficFragement page = page(a, OutdoorsBottomTrafficFragement.class);
		final View traffic = page.getView();
		assertTrue(waitFor(() -> "乘公交到香山站".equals(text(traffic, R.id.outdoors_info_traffic_transit_tv))));
		assertEquals("导航至香山公园停车场", text(traffic, R.id.outdoors_info_traffic_drive_tv));
		traffic.findViewById(R.id.outdoors_info_traffic_navi_view).performClick();
		// Before any fix, navigation only shows a toast and starts nothing.
		assertEquals("暂无当前位置", toast());
		assertNull(started(a));

		// a GPS fix as the device reports it (the location client drops fixes without satellites)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Fix latitude 39.99 later appears as the fromcoord of the route URL.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.99);
		fix.setLongitude(116.19);
		fix.setAltitude(80);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putInt("satellites", 8);
		fix.setExtras(extras);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The fix counts only once the page's own client has stored it, not merely once it has
		// been handed to the LocationManager.
		assertTrue(waitFor(() -> page.mLocationClient.getLastKnownLocation() != null));
		shadowOf(Looper.getMainLooper()).idle();

		traffic.findViewById(R.id.outdoors_info_traffic_navi_view).performClick();
		Intent navi = started(a);
		assertEquals(Intent.ACTION_VIEW, navi.getAction());
		String url = navi.getDataString();
		assertTrue(url, url.startsWith("http://apis.map.qq.com/uri/v1/routeplan?"));
		// Both coordinates begin with 39.99: the own fix as the start and the meeting point as the
		// target.
		assertTrue(url, url.contains("fromcoord=39.99") && url.contains("tocoord=39.99"));
		assertEquals("香山公园东门", navi.getData().getQueryParameter("to"));

	}

	/**
	 * Checks that an answer arriving after the line screen is destroyed doesn't fill its traffic
	 * page.
	 */
	@Test
	public void leavingTheLineBeforeItsStartPointArrives() throws Exception {
		TestAccounts.signIn("13800000332");
		OutdoorsInfo o = new OutdoorsInfo();
		o.setId("1");
		View traffic;
		// Holding the Store's monitor while the screen is set up and torn down keeps the answer
		// from arriving before the destroy.
		synchronized (StubServer.store()) { // the server answers once the screen is gone
			ActivityController<OutdoorsInfoActivity> line = Robolectric.buildActivity(OutdoorsInfoActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), OutdoorsInfoActivity.class).putExtra("outdoorsInfo", o)).setup();
			traffic = page(line.get(), OutdoorsBottomTrafficFragement.class).getView();
			line.pause().stop().destroy();
		}
		// Lets the delayed answer arrive; the page view kept from before the destroy must still
		// show no transit text.
		TestAccounts.settle();

		assertEquals("", text(traffic, R.id.outdoors_info_traffic_transit_tv));
	}

	// ---- the pre-trip questionnaire

	@Test
	public void answerQuestionnaireWithOtherNote() throws Exception {
		final User me = TestAccounts.signIn("13800000044");
		OutdoorsInfoActivity a = line();
		final View qa = page(a, OutdoorsBottomQAFragement.class).getView();
		assertTrue(waitFor(() -> text(qa, "是否有膝关节不适？") != null));
		View commit = qa.findViewById(R.id.outdoors_info_qa_commit_tv);
		// Committing with no answers must neither post nor store anything.
		commit.performClick();
		assertEquals("问卷未完成", toast());
		assertTrue(store().where("answers", "ui", me.ui).isEmpty());

		((View) text(qa, "是否有徒步经验？").getParent()).findViewById(R.id.outdoors_info_qa_yes_tv).performClick();
		((View) text(qa, "是否有膝关节不适？").getParent()).findViewById(R.id.outdoors_info_qa_no_tv).performClick();
		qa.findViewById(R.id.outdoors_info_qa_other_tv).performClick();
		// The "other" note is edited on a separate screen started for a result.
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		final UserEditActivity e = open(UserEditActivity.class, edit);
		((EditText) e.findViewById(R.id.edit_text)).setText("去年扭伤过脚踝");
		e.findViewById(R.id.right_button).performClick();
		assertTrue(waitFor(e::isFinishing));
		// Robolectric doesn't link the two activities, so the editor's result is fed back to the
		// line screen by hand.
		shadowOf(a).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals("去年扭伤过脚踝", text(qa, R.id.outdoors_info_qa_other_tv));

		commit.performClick();
		// Two answered questions give two answer rows; yes is stored as 1 and no as 0, as the next
		// two checks show.
		assertTrue(waitFor(() -> store().where("answers", "ui", me.ui).size() == 2 && "提交完成".equals(toast())));
		assertEquals(1, store().where("answers", "ui", me.ui, "qid", 1).get(0).get("value").getAsInt());
		assertEquals(0, store().where("answers", "ui", me.ui, "qid", 2).get(0).get("value").getAsInt());
		JsonObject sheet = store().where("answer_sheets", "ui", me.ui).get(0).getAsJsonObject("answer");
		assertEquals("去年扭伤过脚踝", sheet.get("other").getAsString());
	}

	// ---- view an outing and sign up; the pay stand-in answers unpaid

	@Test
	public void viewOutingSignUpAndPaymentNotPaid() throws Exception {
		final User me = TestAccounts.signIn("13800000045");
		final OutdoorsActiveInfoActivity a = outing("1");
		// The price shows last, and the title, count and address are checked after it.
		assertTrue(waitFor(() -> "99.0元/人".equals(text(a.getWindow().getDecorView(), R.id.outdoors_active_info_price_text))));
		assertEquals("周末香山徒步", text(a.getWindow().getDecorView(), R.id.outdoors_info_title_tv));
		assertEquals("0/20", text(a.getWindow().getDecorView(), R.id.outdoors_active_info_num_text));
		assertEquals("香山公园东门", text(a.getWindow().getDecorView(), R.id.outdoors_active_info_rendezvous_address_text));

		a.findViewById(R.id.outdoors_active_info_live_apply_view).performClick();
		Intent form = started(a);
		assertEquals(BearX5WebViewActivity.class.getName(), form.getComponent().getClassName());
		// Applying opens the enrol form in the web view screen, with the outing id as a query
		// parameter.
		assertTrue(form.getStringExtra("url").contains("/lordara-h5/web-huo-dong-xin-xi-tian-xie/index.html?activity_id=1"));
		BearX5WebViewActivity page = open(BearX5WebViewActivity.class, form);
		android.webkit.WebView web = (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.web_view)).getView();
		// The form's script calls into the app through this interface object, so the test calls it
		// directly.
		WebViewInterface js = (WebViewInterface) shadowOf(web).getJavascriptInterface("lordaRaJs");

		// the enrol form pays: WeChat is not installed, Alipay answers "not paid"
		assertEquals("2", js.pay("{\"pay_way\":\"3\",\"prepayid\":\"wx1\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您没有安装微信客户端", toast());
		// Pay way 2 returns "1" when started; its outcome comes later as a toast.
		assertEquals("1", js.pay("{\"pay_way\":\"2\",\"out_trade_no\":\"T26\",\"order_price\":\"99\",\"subject\":\"周末香山徒步\"}"));
		assertTrue(waitFor(() -> "支付失败".equals(toast())));
		// The failed outcome is reported back to the page's script as result '2'.
		assertEquals("javascript:lordaRaOnPayResult('2')", shadowOf(web).getLastLoadedUrl());
		assertFalse(page.isFinishing());
		assertNull(started(page));
		// A failed payment leaves no order for the buyer.
		assertTrue(store().where("orders", "buyer_id", me.ui).isEmpty());
	}

	/**
	 * Checks that apply and call react to a full outing, an ended one and a screen opened with no
	 * id at all.
	 */
	@Test
	public void applyAndCallFollowTheOutingState() throws Exception {
		TestAccounts.signIn("13800000047");
		final OutdoorsActiveInfoActivity full = outing("2");
		// A full outing shows 20/20; applying is refused while calling still dials.
		assertTrue(waitFor(() -> "20/20".equals(text(full.getWindow().getDecorView(), R.id.outdoors_active_info_num_text))));
		full.findViewById(R.id.outdoors_active_info_live_apply_view).performClick();
		assertEquals("活动人数已达到上限", toast());
		full.findViewById(R.id.outdoors_active_info_live_call_view).performClick();
		Intent dial = started(full);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());

		// opened by id alone (a push or a favourite): the screen loads the outing itself
		final OutdoorsActiveInfoActivity ended = open(OutdoorsActiveInfoActivity.class, new Intent().putExtra("activity_id", "3"));
		assertTrue(waitFor(() -> "已结束的香山徒步".equals(text(ended.getWindow().getDecorView(), R.id.outdoors_info_title_tv))));
		ended.findViewById(R.id.outdoors_active_info_live_apply_view).performClick();
		assertEquals("活动已结束", toast());
		ended.findViewById(R.id.outdoors_active_info_live_call_view).performClick();
		assertEquals("获取联系方式失败", toast());
		assertNull(started(ended));

		// With neither the bean nor activity_id, the screen shows an error toast and finishes.
		OutdoorsActiveInfoActivity none = open(OutdoorsActiveInfoActivity.class, new Intent());
		assertEquals("参数异常", toast());
		assertTrue(none.isFinishing());
	}

	// ---- the outing's live photo wall: post a photo, delete it

	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/**
	 * Two accounts share one live wall: only the poster of a photo may delete it.
	 */
	@Test
	public void postPhotoToLiveWallAndDeleteIt() throws Exception {
		User other = TestAccounts.signIn("13800000048");
		// Another account posts first, so the wall already holds a photo that the signed-in user
		// doesn't own.
		TestAccounts.post("/outing/live/record_update", "token", other.tk, "type", "3", "title", "xing_activity_1",
				"content", "{\"images\":[{\"url\":\"\",\"width\":4,\"height\":3}]}");
		final User me = TestAccounts.signIn("13800000046");
		OutdoorsActiveInfoActivity info = outing("1");
		info.findViewById(R.id.outdoors_active_info_live_tv).performClick();
		OutdoorsActiveLiveActivity live = open(OutdoorsActiveLiveActivity.class, started(info));
		final RecyclerView rv = ((PullMoreRecyclerViewFrame) live.findViewById(R.id.pull_frame)).getLoadMoreRecyclerView();
		// Position 0 is the upload tile; position 1 must be bound before it can be long-pressed.
		assertTrue(waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null));
		// someone else's photo can't be deleted
		rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Writes the PNG bytes to a cache file that stands as the picked photo.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "live46.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(PNG);
		}
		rv.findViewHolderForAdapterPosition(0).itemView.performClick();
		ShadowActivity.IntentForResult picker = shadowOf(live).getNextStartedActivityForResult();
		ArrayList<String> paths = new ArrayList<>();
		paths.add(photo.getPath());
		// The picker's reply lists the chosen paths under SELECTED_PHOTOS.
		shadowOf(live).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
		ShadowActivity.IntentForResult crop = shadowOf(live).getNextStartedActivityForResult();
		// The crop screen is opened by the class named in its intent.
		Activity cropper = open(Class.forName(crop.intent.getComponent().getClassName()).asSubclass(Activity.class), crop.intent);
		cropper.findViewById(R.id.libs_crop_done).performClick();
		Intent cropped = shadowOf(cropper).getResultIntent();
		// The cropped file, not the picked one, is what gets uploaded, so the bytes are compared
		// against it.
		File upload = new File(UCrop.getOutput(cropped).getPath());
		shadowOf(live).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);

		assertTrue(waitFor(() -> store().where("records", "title", "xing_activity_1", "creator_id", me.ui).size() == 1
				&& rv.getAdapter().getItemCount() > 0 && "照片上传成功".equals(toast())));
		JsonObject rec = store().where("records", "title", "xing_activity_1", "creator_id", me.ui).get(0);
		// The record's content is a JSON string and has to be parsed again to reach the image URL.
		JsonObject content = new JsonParser().parse(rec.get("content").getAsString()).getAsJsonObject();
		assertArrayEquals(java.nio.file.Files.readAllBytes(upload.toPath()),
				TestAccounts.uploaded(content.getAsJsonArray("images").get(0).getAsJsonObject().get("url").getAsString()));

		// the new photo is first after the upload tile; its poster may delete it
		shadowOf(Looper.getMainLooper()).idle();
		rv.findViewHolderForAdapterPosition(1).itemView.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> store().where("records", "title", "xing_activity_1", "creator_id", me.ui).isEmpty()
				&& "照片删除成功".equals(toast())));
		// Only the other user's photo remains under that title.
		assertEquals(1, store().where("records", "title", "xing_activity_1").size());
	}


	// ---- the plain line list

	@Test
	public void plainLineListOpensLine() throws Exception {
		TestAccounts.signIn("13800000049");
		// The plain list needs no extras and loads its lines itself.
		OutdoorsActivity a = open(OutdoorsActivity.class, new Intent());
		final View root = a.findViewById(R.id.pull_frame);
		assertTrue(waitFor(() -> text(root, "香山环线") != null));
		assertNotNull(text(root, "半日轻徒步"));
		clickRow(root, "香山环线", R.id.item_outdoors_item_layout);
		Intent in = started(a);
		assertEquals(OutdoorsInfoActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("1", ((OutdoorsInfo) in.getSerializableExtra("outdoorsInfo")).getId());
	}
}
