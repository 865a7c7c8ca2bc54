/*
 * Robolectric tests that drive the activity-browsing screens and the my-centre pages against
 * StubServer. Each test signs accounts in through TestAccounts and seeds lines, activities,
 * enrolments, friendships or subscriptions with direct posts. It then opens screens through the
 * Screens helpers and polls with until while the loads land. Checks read rows, toasts, result
 * intents or the store itself. Every read or write of StubServer.store() holds that object's
 * monitor. Because publish, enrol and the friend setup sign in other accounts, tests sign the
 * viewing account in again before opening its screens.
 */
package com.lordara.lordara.jobs;

import static com.lordara.lordara.jobs.Screens.next;
import static com.lordara.lordara.jobs.Screens.count;
import static com.lordara.lordara.jobs.Screens.host;
import static com.lordara.lordara.jobs.Screens.items;
import static com.lordara.lordara.jobs.Screens.text;
import static com.lordara.lordara.jobs.Screens.open;
import static com.lordara.lordara.jobs.Screens.toast;
import static com.lordara.lordara.jobs.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveEquip;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.ActiveCityListActivity;
import com.lordara.lordara.ui.active.ActiveCommentAddActivity;
import com.lordara.lordara.ui.active.ActiveCommentFragment;
import com.lordara.lordara.ui.active.ActiveEnrollListActivity;
import com.lordara.lordara.ui.active.ActiveEquipFragment;
import com.lordara.lordara.ui.active.ActiveFilterListActivity;
import com.lordara.lordara.ui.active.ActiveInfoActivity;
import com.lordara.lordara.ui.active.ActiveInfoPagerActivity;
import com.lordara.lordara.ui.active.ActiveListActivity;
import com.lordara.lordara.ui.active.ActiveListCollectActivity;
import com.lordara.lordara.ui.active.ActiveSearchActivity;
import com.lordara.lordara.ui.active.ActiveUserListActivity;
import com.lordara.lordara.ui.active.UserActiveCommentActivity;
import com.lordara.lordara.ui.my.MyCenterFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

/** Searching old-style activities, their cities, enrolments and reviews; the old my centre pages. */
@RunWith(AppTestRunner.class)
public class BrowseJobsTest {

	/** A leader's line in city cid and a free activity on it per name, open for enrolment; their ids. */
	private static String[] publish(String phone, int cid, String... names) throws Exception {
		// Signing in yields the leader's tk, which authorises both posts below.
		User leader = TestAccounts.signIn(phone);
		// One line is created for all the names; its title and description are the first name, its
		// city is cid, and its line_id ties the activities to it.
		String line = TestAccounts.post("/activity/create_line", "tk", leader.tk, "title", names[0], "city", "" + cid, "schedule", "1",
				"description", names[0]).get("line_id").getAsString();
		// The L keeps day, and every offset built from it, in long arithmetic on millisecond
		// timestamps.
		long t = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		String[] acis = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each activity starts and ends seven days from now, and its acert lies five days out.
			// The returned acis follow the order of names.
			acis[i] = TestAccounts.post("/activity/add", "tk", leader.tk, "line_id", line, "acn", names[i], "accs", "0", "acel", "10",
					"acst", "" + (t + 7 * day), "acet", "" + (t + 7 * day), "acert", "" + (t + 5 * day)).get("aci").getAsString();
		}
		return acis;
	}

	private static String enrol(User u, String aci, String name) throws Exception {
		// The attendee list is JSON text with name spliced in as is, so name must hold no quote or
		// backslash. The order number comes back as out_trade_no.
		return TestAccounts.post("/activity/enroll", "tk", u.tk, "aci", aci, "acea", "[{\"acern\":\"" + name + "\"}]").get("out_trade_no").getAsString();
	}

	private static ListAdapter rows(View root, int listId) {
		View v = root.findViewById(listId);
		// The id may name a bare ListView or a PullMoreListFrame around one; any other view type
		// makes the cast throw.
		ListView lv = v instanceof ListView ? (ListView) v : ((com.lordara.lordara.view.list.PullMoreListFrame) v).getListView();
		return items(lv);
	}

	/** The list's rows (none while a loading, empty or error view stands in for it). */
	private static int size(View root, int listId) {
		// A missing list counts as zero, so an until that polls this helper never hits a null view
		// while the content is still loading.
		return root.findViewById(listId) == null ? 0 : rows(root, listId).getCount();
	}

	/** Whether a shown text view in the tree says s. */
	private static boolean shows(View v, String s) {
		// The text must match exactly, and isShown also requires every ancestor to be visible and
		// attached.
		if (v instanceof TextView && v.isShown() && s.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// For a view that is not a ViewGroup the loop never runs; otherwise children are searched
		// depth-first until one matches.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), s)) {
				return true;
			}
		}
		return false;
	}

	/** The background the backend stand-in holds for the user (null while none is set). */
	private static String ub(User u) {
		synchronized (StubServer.store()) {
			JsonObject o = StubServer.store().user(u.ui);
			// No ub key yields null, which lets an until wait on ub(me) != null until the save
			// reaches the store.
			return o.has("ub") ? o.get("ub").getAsString() : null;
		}
	}

	private static void click(View v, int id) {
		// The view with that id must exist under v, or this throws a NullPointerException.
		v.findViewById(id).performClick();
	}

	/** Keyword search, the activities' cities and a filtered list each show the two new activities; a keyword nobody used shows the empty view. */
	@Test
	public void searchCitiesAndFilter() throws Exception {
		// Both names hold the keyword searched below, and both are published in city 9, the id the
		// city list must return.
		publish("13800000090", 9, "青城后山徒步", "青城前山穿越");
		// A second account does the searching.
		TestAccounts.signIn("13800000091");
		ActiveSearchActivity search = open(ActiveSearchActivity.class);
		((EditText) search.findViewById(R.id.search_edit)).setText("青城");
		// Tapping the search layout runs the search for the text just typed.
		click(search.getWindow().getDecorView(), R.id.search_layout);
		until(() -> size(search.getWindow().getDecorView(), R.id.list_view) == 2);
		// The activity published second is listed first.
		assertEquals("青城前山穿越", ((Active) rows(search.getWindow().getDecorView(), R.id.list_view).getItem(0)).acn);
		((EditText) search.findViewById(R.id.search_edit)).setText("冰川穿越");
		click(search.getWindow().getDecorView(), R.id.search_layout);
		// A keyword used by neither activity leaves only the empty view.
		until(() -> shows(search.getWindow().getDecorView(), "空空如也"));
		assertTrue(shows(search.getWindow().getDecorView(), "空空如也"));

		ActiveCityListActivity cities = open(ActiveCityListActivity.class, new Intent().putExtra("city", "北京"));
		until(() -> size(cities.getWindow().getDecorView(), R.id.listview) > 1);
		ListAdapter list = rows(cities.getWindow().getDecorView(), R.id.listview);
		View chengdu = null;
		// The loop has no bound: it ends only when a row of view type 0 shows that city, and other
		// view types are skipped without building a view.
		for (int i = 0; chengdu == null; i++) {
			View row = list.getItemViewType(i) == 0 ? list.getView(i, null, null) : null;
			chengdu = row != null && text(row, R.id.city_text).equals("成都") ? row : null;
		}
		click(chengdu, R.id.city_text);
		// Tapping the city returns its id as the cid result extra; 9 is the city publish used.
		assertEquals(9, shadowOf(cities).getResultIntent().getIntExtra("cid", 0));

		// The filter is the city name rather than its id; count comes from Screens.
		Activity filtered = open(ActiveFilterListActivity.class, new Intent().putExtra("actad", "成都"));
		until(() -> count(filtered) == 2);
		assertEquals(2, count(filtered));
	}

	/** Two buyers' enrolments list under 已报名; each reviews the line, and the line's review tab lists both; a review with no stars, or a second one for the same order, is refused. */
	@Test
	public void enrolmentsAndReviews() throws Exception {
		// One activity is enough: each review below is written for an order on it.
		String aci = publish("13800000092", 20, "漓江竹筏")[0];
		// The third pass reuses the second buyer so that it reviews that buyer's order again.
		String[] buyers = {"13800000093", "13800000094", "13800000094"}, words = {"竹筏很稳", "风景很好", "再评一次"};
		Order o = new Order();
		for (int i = 0; i < 3; i++) {
			User u = TestAccounts.signIn(buyers[i]);
			// Passes 0 and 1 enrol and take a fresh order id, while pass 2 keeps the id from pass
			// 1 and so targets the same order.
			o.id = i < 2 ? enrol(u, aci, "游客" + i) : o.id;
			o.activity_id = Integer.parseInt(aci);
			o.activity_name = "漓江竹筏";
			ActiveCommentAddActivity add = open(ActiveCommentAddActivity.class, new Intent().putExtra("order", o));
			// On the first pass only, confirming before any star is set must be refused with a
			// toast.
			if (i == 0) {
				click(add.getWindow().getDecorView(), R.id.confirm_button);
				assertEquals("请先点评景点", toast());
			}
			// Each of the three rating views has its own star4 check, found inside that view, so
			// each is clicked separately.
			for (int id : new int[]{R.id.scenic_star_view, R.id.experience_star_view, R.id.service_star_view}) {
				click(add.findViewById(id), R.id.star4_check);
			}
			((EditText) add.findViewById(R.id.active_comment_edit)).setText(words[i]);
			click(add.getWindow().getDecorView(), R.id.confirm_button);
			// The wait ends on either outcome: finishing means the review was accepted, and the
			// toast means it was refused.
			until(() -> add.isFinishing() || "该订单不能评价".equals(toast()));
			// Passes 0 and 1 must finish; pass 2, the repeat for the same order, must stay open.
			assertTrue(i < 2 ? add.isFinishing() : !add.isFinishing());
		}
		Active a = new Active();
		a.aci = Integer.parseInt(aci);
		a.acn = "漓江竹筏";
		ActiveEnrollListActivity enrolled = open(ActiveEnrollListActivity.class, new Intent().putExtra("active", a));
		// the list is out of the window while the loading view stands in its place
		until(() -> {
			ExpandableListView shown = (ExpandableListView) enrolled.findViewById(R.id.list_view);
			// The enrolments arrive as one group whose children are checked next.
			return shown != null && shown.getExpandableListAdapter() != null && shown.getExpandableListAdapter().getGroupCount() == 1;
		});
		ExpandableListView groups = (ExpandableListView) enrolled.findViewById(R.id.list_view);
		// Both buyers' enrolments sit under that single group.
		assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));

		a.line_info = new ActiveLine();
		synchronized (StubServer.store()) {
			// The pager reads the line's reviews by line id, which only the store knows here.
			a.line_info.id = StubServer.store().find("actives", "aci", aci).get("line_id").getAsInt();
		}
		FragmentActivity pager = open(ActiveInfoPagerActivity.class, new Intent().putExtra("active", a).putExtra("position", 7));
		View reviews = null;
		// The last ActiveCommentFragment in the list wins; if none is present, reviews stays null
		// and the wait below throws.
		for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
			reviews = f instanceof ActiveCommentFragment ? f.getView() : reviews;
		}
		// The lambda needs an effectively final copy.
		View tab = reviews;
		until(() -> size(tab, R.id.pull_frame) == 2);
		ListView lv = ((com.lordara.lordara.view.list.PullMoreListFrame) tab.findViewById(R.id.pull_frame)).getListView();
		// The second review written is listed first.
		assertEquals("风景很好", text(rows(tab, R.id.pull_frame).getView(0, null, lv), R.id.comment_content_text));
	}

	/** From the old my centre, both follow lists show each friend once, my journeys list both enrolments and a finished one moves to the history, two subscriptions list and one is removed, and the background is saved. */
	@Test
	public void myCentrePages() throws Exception {
		// Both activities are enrolled in below, and the second is later moved into the past.
		String[] acis = publish("13800000095", 18, "崂山徒步", "石老人观海");
		User me = TestAccounts.signIn("13800000096");
		for (String phone : new String[]{"13800000097", "13800000098"}) {
			User f = TestAccounts.signIn(phone);
			// The friend endpoints take the token under "token", not "tk".
			TestAccounts.post("/friend/apply", "token", f.tk, "ui", "" + me.ui, "ctx", "hi");
			TestAccounts.post("/friend/accept", "token", me.tk, "ui", "" + f.ui);
		}
		for (String aci : acis) {
			enrol(me, aci, "我");
		}
		TestAccounts.signIn("13800000096");
		// The fragment is hosted in a FragmentActivity so its views can be reached through the
		// window.
		FragmentActivity host = host(MyCenterFragment.getInstance(null));
		View centre = host.getWindow().getDecorView();
		// Counts are shown as number, line break, label.
		until(() -> text(centre, R.id.follow_text).equals("2\n粉丝"));
		assertEquals("2\n关注", text(centre, R.id.att_text));
		for (int id : new int[]{R.id.att_text, R.id.follow_text}) {
			click(centre, id);
			// next takes the screen the tap started.
			Activity follows = next(host);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the first load waits 500 ms
			until(() -> count(follows) > 0);
			TestAccounts.settle(); // the next page, asked for once the end is in view
			// After the extra page request, the count must still be two, so no friend appears
			// twice.
			assertEquals(2, count(follows));
		}

		click(centre, R.id.active_button);
		Activity journeys = next(host);
		until(() -> count(journeys) == 2);
		assertEquals(2, count(journeys));
		synchronized (StubServer.store()) {
			// Setting acert, acst and acet to 1 ms after the epoch puts only the second activity
			// in the past, so only it counts as finished.
			JsonObject done = StubServer.store().find("actives", "aci", acis[1]);
			for (String k : new String[]{"acert", "acst", "acet"}) {
				done.addProperty(k, 1);
			}
		}
		// The right button opens the history of finished journeys.
		click(journeys.getWindow().getDecorView(), R.id.right_button);
		Activity history = next(journeys);
		until(() -> count(history) == 1);
		assertEquals("石老人观海", ((Active) rows(history.getWindow().getDecorView(), R.id.pull_frame).getItem(0)).acn);

		// The first two taps add subscriptions, giving counts 1 and 2; the third tap, again on the
		// first activity, removes it.
		for (String aci : new String[]{acis[0], acis[1], acis[0]}) {
			Activity info = open(ActiveInfoActivity.class, new Intent().putExtra("aci", Integer.parseInt(aci)));
			// The info screen must finish loading before its collect button is tapped.
			TestAccounts.settle();
			// Clearing old toasts makes the wait below end only on this tap's answer.
			ShadowToast.reset();
			click(info.getWindow().getDecorView(), R.id.active_collect_btn);
			until(() -> toast() != null);
			if (toast().equals("已添加至我的收藏")) {
				Activity collected = open(ActiveListCollectActivity.class);
				// Only an add opens the collected list: after the first add it holds 1, after the
				// second 2.
				until(() -> count(collected) == (aci.equals(acis[0]) ? 1 : 2));
				assertEquals(aci.equals(acis[0]) ? 1 : 2, count(collected));
			}
		}
		// The last tap's toast is the removal.
		assertEquals("已从我的收藏移除", toast());
		synchronized (StubServer.store()) {
			// Only the second activity's subscription remains.
			assertEquals(1, StubServer.store().where("subscriptions", "ui", me.ui).size());
		}

		click(centre, R.id.header_image);
		Activity backgrounds = next(host);
		GridView grid = (GridView) backgrounds.findViewById(R.id.gridview);
		// Tapping the first background saves its index, "0", as ub.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		until(() -> ub(me) != null);
		assertEquals("0", ub(me));
	}

	/** A leader's two activities list on their review page and as published; a buyer's enrolments and subscriptions list both; a user with none gets the empty view. */
	@Test
	public void listsOfAUsersActivities() throws Exception {
		// Both activities belong to the leader; the buyer enrols in and subscribes to each.
		String[] acis = publish("13800000099", 19, "鼓浪屿环岛", "曾厝垵夜跑");
		User leader = TestAccounts.signIn("13800000099");
		User buyer = TestAccounts.signIn("13800000100");
		for (String aci : acis) {
			enrol(buyer, aci, "丙");
			TestAccounts.post("/activity/subscribe", "tk", buyer.tk, "aci", aci);
		}
		Active a = new Active();
		a.aci = Integer.parseInt(acis[0]);
		// acli is the leader's id, which the review page lists activities for.
		a.acli = leader.ui;
		Activity reviews = open(UserActiveCommentActivity.class, new Intent().putExtra("active", a));
		Activity enrolled = open(ActiveUserListActivity.class, new Intent().putExtra("ui", buyer.ui));
		Activity enrolments = open(ActiveListActivity.class, new Intent().putExtra("task", "/activity/listUserEnroll").putExtra("ui", buyer.ui));
		Activity subscribed = open(ActiveListActivity.class, new Intent().putExtra("task", "/activity/listUserSubscribe").putExtra("ui", buyer.ui));
		for (Activity list : new Activity[]{reviews, enrolled, enrolments, subscribed}) {
			until(() -> count(list) == 2);
			// The class name labels whichever list fails.
			assertEquals(list.getClass().getSimpleName(), 2, count(list));
		}
		// With no ui extra the list is the signed-in user's own, and the buyer, signed in last,
		// has published none.
		Activity none = open(ActiveListActivity.class, new Intent().putExtra("task", "/activity/listByUser"));
		until(() -> shows(none.getWindow().getDecorView(), "空空如也"));
		assertTrue(shows(none.getWindow().getDecorView(), "空空如也"));
		// Signing in as the leader makes the same list show both published activities.
		TestAccounts.signIn("13800000099");
		Activity published = open(ActiveListActivity.class, new Intent().putExtra("task", "/activity/listByUser"));
		until(() -> count(published) == 2);
		// The second activity published comes first.
		assertEquals("曾厝垵夜跑", ((Active) rows(published.getWindow().getDecorView(), R.id.pull_frame).getItem(0)).acn);
	}

	/** The activity's tabs come back when the screen is re-created, as on rotation, with the equipment tab among those the system restores. */
	@Test
	public void activityTabsSurviveRecreation() throws Exception {
		TestAccounts.signIn("13800000326");
		Active a = new Active();
		a.acn = "雁栖湖环湖";
		a.line_info = new ActiveLine();
		a.line_info.description = "环湖";
		// Every part the tabs read is set, even if empty, so no tab meets a null field.
		a.schedule_info = new ArrayList<>();
		a.equip_info = new ActiveEquip();
		a.cost_info = new ArrayList<>();
		// setup runs the activity through create, start, resume and visible with an explicit
		// component intent.
		ActivityController<ActiveInfoPagerActivity> pager = Robolectric.buildActivity(ActiveInfoPagerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ActiveInfoPagerActivity.class).putExtra("active", a).putExtra("position", 2)).setup();
		shadowOf(Looper.getMainLooper()).idle(); // the pager builds its tabs on the first layout
		// recreate destroys the activity and builds a new one from its saved state, as a rotation
		// does.
		pager.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		boolean equip = false;
		for (Fragment f : pager.get().getSupportFragmentManager().getFragments()) {
			// The flag stays true once any restored ActiveEquipFragment is added.
			equip |= f instanceof ActiveEquipFragment && f.isAdded();
		}
		assertTrue(equip && !pager.get().isFinishing());
		assertEquals("雁栖湖环湖", text(pager.get(), R.id.title_text));
	}
}
