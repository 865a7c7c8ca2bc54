/*
 * Drives the leader's screens under Robolectric and then checks what the StubServer store holds or
 * what the screens show. Each test signs in, opens a screen with Screens.open, and walks into
 * child screens. Screens.child returns an array whose index 1 is the opened Activity, which
 * screen() extracts, and Screens.back unwinds each child, innermost first. The store is shared
 * state across tests and threads, so reads and writes go through where, set and get, which hold
 * the store's monitor. Two other pieces of state outlive a single test: the ACacheUtil draft list
 * and the static Videos.paths, which the tests reset themselves.
 */
package com.lordara.lordara.jobs;

import static com.lordara.lordara.jobs.Screens.back;
import static com.lordara.lordara.jobs.Screens.child;
import static com.lordara.lordara.jobs.Screens.click;
import static com.lordara.lordara.jobs.Screens.items;
import static com.lordara.lordara.jobs.Screens.text;
import static com.lordara.lordara.jobs.Screens.type;
import static com.lordara.lordara.jobs.Screens.yes;
import static com.lordara.lordara.jobs.Screens.next;
import static com.lordara.lordara.jobs.Screens.count;
import static com.lordara.lordara.jobs.Screens.host;
import static com.lordara.lordara.jobs.Screens.list;
import static com.lordara.lordara.jobs.Screens.open;
import static com.lordara.lordara.jobs.Screens.pickCity;
import static com.lordara.lordara.jobs.Screens.toast;
import static com.lordara.lordara.jobs.Screens.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lordara.libs.view.wheel.WheelView;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.model.Album;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.ActiveDraftActivity;
import com.lordara.lordara.ui.active.ActiveListManageFragment;
import com.lordara.lordara.ui.active.AddActiveActivity;
import com.lordara.lordara.ui.active.AddArrangeActivity;
import com.lordara.lordara.ui.active.LineActiveListActivity;
import com.lordara.lordara.ui.active.OrderListManageActivity;
import com.lordara.lordara.ui.feed.VideoChooseActivity;
import com.lordara.lordara.ui.my.MyAlbumPicsActivity;
import com.lordara.lordara.view.ActiveSetView;
import com.lordara.lordara.view.list.PullMoreGridFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The leader's tools beyond ActiveJobsTest: meeting places, arrangements, drafts, my activities, order search, album pictures; the video chooser. */
@RunWith(AppTestRunner.class)
public class LeaderJobsTest {

	/**
	 * Pulls the Activity out of a Screens.child result, which keeps it at index 1; the whole array
	 * is still what Screens.back takes.
	 */
	private static Activity screen(Object[] child) {
		return (Activity) child[1];
	}

	/**
	 * Builds row i from the list's adapter with no view to recycle, so each call gets a freshly
	 * bound view; clicks on it act on item i even if the list has not laid it out.
	 */
	private static View row(Activity a, int i) {
		return items(list(a)).getView(i, null, list(a));
	}

	/**
	 * Copies the matching rows into a new list while holding the store's lock, so the caller can
	 * loop over them later; the JsonObjects themselves stay shared, which is why set and get also
	 * lock.
	 */
	private static List<JsonObject> where(String col, Object... kv) {
		synchronized (StubServer.store()) {
			return new ArrayList<>(StubServer.store().where(col, kv));
		}
	}

	/**
	 * Writes a field into a store row under the same lock, for example forcing an activity's
	 * status to 3 or 7 so it lists under that tab.
	 */
	private static void set(JsonObject o, String k, int v) {
		synchronized (StubServer.store()) {
			o.addProperty(k, v);
		}
	}

	/**
	 * Reads a field as a string under the store's lock; a missing key makes Gson's get return
	 * null, so this throws rather than returning null.
	 */
	private static String get(JsonObject o, String k) {
		synchronized (StubServer.store()) {
			return o.get(k).getAsString();
		}
	}

	/** A line and a free activity on it, as the leader's own screens (covered in ActiveJobsTest) publish them; {line id, aci}. */
	private static String[] publish(User leader, String title) throws Exception {
		// Creates a one-day line in city 1 straight through the API, bypassing the screens, and
		// keeps its line_id.
		String line = TestAccounts.post("/activity/create_line", "tk", leader.tk, "title", title, "city", "1", "schedule", "1", "description", title).get("line_id").getAsString();
		// dayMs is 24 × 3600 × 1000 = 86,400,000 ms; t is the current clock.
		long t = System.currentTimeMillis(), dayMs = 24 * 3600 * 1000L;
		// acst and acet are both set seven days ahead and acert five days ahead, so the activity
		// is still open when the test runs; acel is 10 and need_approve is 1.
		String aci = TestAccounts.post("/activity/add", "tk", leader.tk, "line_id", line, "acn", title, "accs", "0", "acel", "10", "need_approve", "1",
				"acst", "" + (t + 7 * dayMs), "acet", "" + (t + 7 * dayMs), "acert", "" + (t + 5 * dayMs)).get("aci").getAsString();
		return new String[]{line, aci};
	}

	/** Picks in the open date dialog: this year plus years, this month, the given day, hour and minute. */
	private static void date(int years, int day, int hour, int minute) {
		// The dialog found here is the date dialog the caller's last click opened. The year
		// wheel's items start at 1950, so its index is this year plus years minus 1950. The day
		// wheel counts from 0, so day 10 is index 9. The hour and minute wheels use the value
		// itself as the index.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.id_year)).setCurrentItem(Calendar.getInstance().get(Calendar.YEAR) + years - 1950);
		((WheelView) d.findViewById(R.id.id_day)).setCurrentItem(day - 1);
		((WheelView) d.findViewById(R.id.id_hour)).setCurrentItem(hour);
		((WheelView) d.findViewById(R.id.id_minite)).setCurrentItem(minute);
		// Confirming with the positive button writes the picked time back to the screen.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's queued work lets the screen update its time text before the
		// caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the meeting place of the arrangement's first set: city list, then the address; returns the city's name. */
	private static String place(Activity arrange, String address) throws Exception {
		// Only the first set view in set_layout is used; an arrangement opens with one set.
		ActiveSetView set = (ActiveSetView) ((ViewGroup) arrange.findViewById(R.id.set_layout)).getChildAt(0);
		set.getPlaceView().performClick();
		// The place click opens a history screen, from which add_set_button opens the
		// city-and-address search.
		Object[] history = child(arrange);
		click(screen(history), R.id.add_set_button);
		Object[] search = child(screen(history));
		Activity where = screen(search);
		// pickCity chooses a city on the search screen and returns its name, which the caller
		// compares with the set's place text.
		String name = pickCity(where);
		type(where, R.id.scenic_edit, address);
		click(where, R.id.right_button);
		// The child screens are unwound innermost first, search then history, so the arrangement
		// screen is the last to get control back.
		back(screen(history), search);
		back(arrange, history);
		return name;
	}

	/** Two arrangements (dates, meeting time and place) are added to the leader's activity on its line and list under the line. */
	@Test
	public void arrangementsWithMeetingPlaceListUnderLine() throws Exception {
		// Signs in as the leader; later posts use leader.tk.
		User leader = TestAccounts.signIn("13800000090");
		// The activity published here is the one that is picked below, and it counts as one of the
		// three rows expected on the line at the end.
		String[] ids = publish(leader, "香山环线");
		// The line handed to AddArrangeActivity carries only its id, taken from the published
		// pair.
		ActiveLine line = new ActiveLine();
		line.id = Integer.parseInt(ids[0]);
		AddArrangeActivity add = open(AddArrangeActivity.class, new Intent().putExtra("line", line));
		click(add, R.id.active_view);
		Object[] pick = child(add);
		Activity actives = screen(pick);
		until(() -> count(actives) == 1);
		ListView lv = list(actives);
		// Clicks the first data row, past any header views, which with count 1 is the published
		// activity.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		back(add, pick);
		assertEquals("香山环线", text(add, R.id.active_title_text));

		String[] places = {"北宫门", "植物园南门"};
		String city = null;
		// Round n sets start day 10+n, end day 11+n, enrolment deadline 9+n and meeting 12:00 on
		// day 9+n, all next year. For example, n=1 gives days 11, 12 and 10, with the meeting on
		// day 10. Each pass adds one arrangement.
		for (int n = 0; n < 2; n++) {
			click(add, R.id.add_arrange_button);
			Object[] edit = child(add);
			Activity arrange = screen(edit);
			click(arrange, R.id.active_start_time_view);
			date(1, 10 + n, 0, 0);
			click(arrange, R.id.active_end_time_view);
			date(1, 11 + n, 0, 0);
			click(arrange, R.id.active_enroll_time_view);
			date(1, 9 + n, 0, 0);
			ActiveSetView set = (ActiveSetView) ((ViewGroup) arrange.findViewById(R.id.set_layout)).getChildAt(0);
			set.findViewById(R.id.active_set_time_view).performClick();
			date(1, 9 + n, 12, 0);
			city = place(arrange, places[n]);
			// The set's place text is the city name, a space, then the address typed in place().
			assertEquals(city + " " + places[n], text(set, R.id.active_set_place_text));
			click(arrange, R.id.right_button);
			// Confirming a complete arrangement closes its screen straight away.
			assertTrue(arrange.isFinishing());
			back(add, edit);
		}
		// The cancel-deadline dialog is answered with its first item.
		click(add, R.id.active_cancel_deadline_layout);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(add, R.id.next_button);
		until(add::isFinishing);
		assertEquals("活动发布成功", toast());

		// The line holds three activities: the one publish made and the two arrangements.
		List<JsonObject> onLine = where("actives", "line_id", line.id);
		assertEquals(3, onLine.size());
		List<String> met = new ArrayList<>();
		// Rows 1 and 2 are checked as the two arrangements; each must carry a meeting with a
		// positive city id and an address.
		for (JsonObject a : onLine.subList(1, 3)) {
			JsonObject meet = a.getAsJsonArray("set_info").get(0).getAsJsonObject();
			assertTrue(meet.get("city").getAsInt() > 0);
			met.add(meet.get("address").getAsString());
		}
		// The two arrangements may come back in either order, so the addresses are sorted in
		// natural order before comparing.
		met.sort(null);
		assertEquals("[北宫门, 植物园南门]", met.toString());
		LineActiveListActivity listed = open(LineActiveListActivity.class, new Intent().putExtra("line", line));
		// The line's activity list screen must load all three.
		until(() -> count(listed) == 3);
	}

	/** The enrolment deadline's wheels end at 23 h and 59 min: flung to their ends they give 23:59 of the day picked, not a time on the next day. */
	@Test
	public void deadlineLastHourStaysOnItsDay() throws Exception {
		// A bare ActiveLine is enough because nothing is published here; only the date dialog's
		// wheels are exercised.
		AddArrangeActivity add = open(AddArrangeActivity.class, new Intent().putExtra("line", new ActiveLine()));
		click(add, R.id.add_arrange_button);
		Activity arrange = screen(child(add));
		click(arrange, R.id.active_enroll_time_view);
		date(1, 9, 99, 99); // flung past their ends, the hour and minute wheels stop at their last items
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, hence the +1; for example, month index 2 prints as -03-.
		// The day is fixed at 09 and the year is next year.
		assertEquals(String.format("%d-%02d-09 23:59", c.get(Calendar.YEAR) + 1, c.get(Calendar.MONTH) + 1), text(arrange, R.id.active_enroll_time_text));
	}

	/** The wizard's scenic editor adds two scenic spots, which come back into the draft it saves. */
	@Test
	public void wizardScenicSpotsComeBackIntoDraft() throws Exception {
		TestAccounts.signIn("13800000089");
		AddActiveActivity wizard = open(AddActiveActivity.class, null);
		// Index 1 of the wizard's fragments is step 2, reached here without paging through step 1.
		View step2 = wizard.fragments.get(1).getView();
		step2.findViewById(R.id.scenic_layout).performClick();
		Object[] edit = child(wizard);
		Activity scenics = screen(edit);
		// Each spot is added through its own info screen, typed, confirmed and unwound before the
		// next spot.
		for (String name : new String[]{"鹫峰", "阳台山"}) {
			click(scenics, R.id.add_scenic_button);
			Object[] info = child(scenics);
			type(screen(info), R.id.title_edit, name);
			click(screen(info), R.id.right_button);
			back(scenics, info);
		}
		click(scenics, R.id.right_button);
		back(wizard, edit);
		// Saving from step 2 ends the wizard with the draft in its result Intent under
		// activeDraft.
		step2.findViewById(R.id.save_button).performClick();
		ActiveDraft saved = shadowOf(wizard).getResultIntent().getParcelableExtra("activeDraft");
		assertEquals(2, saved.draft_info.scenic_info.size());
		// The spots keep the order they were added in, so the second is at index 1.
		assertEquals("阳台山", saved.draft_info.scenic_info.get(1).title);
	}

	/** Answers the picker or cropper a started for a result, unopened, as the phone's would; returns what was asked. */
	private static Intent answer(Activity a, Intent data) {
		// Consumes the next activity the screen started for a result, so a following call sees the
		// one after it.
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		// When data is null, the request Intent itself is returned as the result; the cropper's
		// output address travels in it as EXTRA_OUTPUT.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data == null ? asked : data);
		return asked;
	}

	/** A picked photo: a small file on the phone. */
	private static ArrayList<String> photo(int b) throws Exception {
		// The file holds two bytes, 7 then b, so an uploaded copy shows which photo it came from;
		// photo(40) uploads as {7, 40}.
		File f = File.createTempFile("pic", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[]{7, (byte) b});
		}
		ArrayList<String> l = new ArrayList<>();
		l.add(f.getPath());
		// Returns a one-element list, the form the SELECTED_PHOTOS extra takes.
		return l;
	}

	/** Fills step 2's picture (photo b), its scenic spots and its first days through their own editors. */
	private static void placesAndDays(AddActiveActivity wizard, View step2, int b, int days, String... spots) throws Exception {
		// Opens the picture editor; clicking the image of grid cell 0 starts the photo picker,
		// answered by answer().
		step2.findViewById(R.id.pics_layout).performClick();
		Object[] edit = child(wizard);
		GridView grid = (GridView) screen(edit).findViewById(R.id.grid_view);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image).performClick();
		answer(screen(edit), new Intent().putStringArrayListExtra("SELECTED_PHOTOS", photo(b)));
		click(screen(edit), R.id.right_button);
		back(wizard, edit);
		// Opens the scenic editor and adds each spot through its info screen in order.
		step2.findViewById(R.id.scenic_layout).performClick();
		edit = child(wizard);
		for (String name : spots) {
			click(screen(edit), R.id.add_scenic_button);
			Object[] info = child(screen(edit));
			type(screen(info), R.id.title_edit, name);
			click(screen(info), R.id.right_button);
			back(screen(edit), info);
		}
		click(screen(edit), R.id.right_button);
		back(wizard, edit);
		// Opens the schedule editor and fills days 0 to days−1; the editor refuses to close while
		// any day of the line is still empty.
		step2.findViewById(R.id.schedule_layout).performClick();
		edit = child(wizard);
		for (int n = 0; n < days; n++) {
			day(screen(edit), n);
		}
		click(screen(edit), R.id.right_button);
		back(wizard, edit);
	}

	/** Fills day n (from 0) of the open schedule editor: one timed stop, meals, no lodging. */
	private static void day(Activity schedules, int n) throws Exception {
		((ViewGroup) schedules.findViewById(R.id.schedule_layout)).getChildAt(n).findViewById(R.id.edit_button).performClick();
		// The day editor opens as a child of the schedule editor, from the edit button of row n in
		// schedule_layout.
		Object[] edit = child(schedules);
		Activity d = screen(edit);
		click(d, R.id.start_text);
		// Stop times use this year, day 1, and only the hour differs: 08:00 to 16:00.
		date(0, 1, 8, 0);
		click(d, R.id.end_text);
		date(0, 1, 16, 0);
		// The description ends in the day's index, so a stored schedule shows which day it came
		// from; day 1 stores 登顶1.
		type(d, R.id.description_edit, "登顶" + n);
		// The three meals and both hotel fields all get the same text.
		for (int id : new int[]{R.id.breakfast_edit, R.id.lunch_edit, R.id.dinner_edit, R.id.hotel_name_edit, R.id.hotel_address_edit}) {
			type(d, id, "自理");
		}
		click(d, R.id.hotel_type_text);
		// The hotel type takes the first item of its dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(d, R.id.right_button);
		back(schedules, edit);
	}

	/** From an empty wizard on a two-day line, each step's editors fill the activity, which is published with them. */
	@Test
	public void wizardPublishesWhatItsEditorsFill() throws Exception {
		User leader = TestAccounts.signIn("13800000151");
		ActiveLine line = new ActiveLine();
		// The line is created with schedule 2, so the wizard expects two days.
		line.id = TestAccounts.post("/activity/create_line", "tk", leader.tk, "title", "海坨山", "city", "1", "schedule", "2", "description", "上山,下山").get("line_id").getAsInt();
		// The local copy also carries schedule 2, because the wizard reads the line from the
		// Intent extra.
		line.schedule = 2;
		AddActiveActivity wizard = open(AddActiveActivity.class, new Intent().putExtra("line", line));
		View step1 = wizard.fragments.get(0).getView();
		// The cover goes through two started activities: the picker, answered with photo 1, then
		// the cropper, answered with its own request.
		step1.findViewById(R.id.active_image).performClick();
		answer(wizard, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", photo(1)));
		// The cropper's output address comes from EXTRA_OUTPUT in its request. Writing {7, 7}
		// there makes the uploaded cover differ from photo 1's {7, 1}.
		Uri cover = answer(wizard, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(cover.getPath())) {
			out.write(new byte[]{7, 7});
		}
		int[] ids = {R.id.active_title_edit, R.id.active_subtitle_edit, R.id.active_contact_edit, R.id.active_num_edit, R.id.active_cost_edit};
		String[] values = {"海坨山两日", "露营看星", "13800000151", "20", "300"};
		// Fills title, subtitle, contact, head count and cost in this order.
		for (int i = 0; i < ids.length; i++) {
			((EditText) step1.findViewById(ids[i])).setText(values[i]);
		}
		// For traffic, tag and strength, the child at index 1 of each group is chosen.
		for (int id : new int[]{R.id.traffic_layout, R.id.tag_layout, R.id.strength_layout}) {
			((ViewGroup) step1.findViewById(id)).getChildAt(1).performClick();
		}
		step1.findViewById(R.id.next_button).performClick();

		View step2 = wizard.fragments.get(1).getView();
		// Step 2 gets photo 2, two spots and both days; the pictures upload as {7, 2}.
		placesAndDays(wizard, step2, 2, 2, "大海坨", "小海坨");
		step2.findViewById(R.id.equip_layout).performClick();
		Object[] edit = child(wizard);
		click(screen(edit), R.id.add_must_button);
		Object[] pick = child(screen(edit));
		ListView equips = (ListView) screen(pick).findViewById(R.id.equip_list);
		// The first two equipment rows are picked; the store later shows equip_must as 1,2.
		equips.performItemClick(null, 0, 0);
		equips.performItemClick(null, 1, 1);
		click(screen(pick), R.id.right_button);
		back(screen(edit), pick);
		click(screen(edit), R.id.right_button);
		back(wizard, edit);
		step2.findViewById(R.id.cost_layout).performClick();
		edit = child(wizard);
		click(screen(edit), R.id.add_include_button);
		type(screen(edit), R.id.name_edit, "营地费");
		click(screen(edit), R.id.right_button);
		back(wizard, edit);
		// Refund and other notes share one editor layout; the text typed depends on which layout
		// opened it.
		for (int id : new int[]{R.id.refund_layout, R.id.other_layout}) {
			step2.findViewById(id).performClick();
			edit = child(wizard);
			type(screen(edit), R.id.edit_text, id == R.id.refund_layout ? "出发前两天可退" : "自带头灯");
			click(screen(edit), R.id.right_button);
			back(wizard, edit);
		}
		// The agreement box is ticked before step 2 will move on.
		step2.findViewById(R.id.agree_box).performClick();
		step2.findViewById(R.id.next_button).performClick();

		View step3 = wizard.fragments.get(2).getView();
		// The arrangement runs days 10 to 12 next year, with the enrolment deadline on day 8 and
		// the meeting on day 9 at 07:00.
		step3.findViewById(R.id.add_arrange_button).performClick();
		edit = child(wizard);
		Activity arrange = screen(edit);
		click(arrange, R.id.active_start_time_view);
		date(1, 10, 0, 0);
		click(arrange, R.id.active_end_time_view);
		date(1, 12, 0, 0);
		click(arrange, R.id.active_enroll_time_view);
		date(1, 8, 0, 0);
		((ViewGroup) arrange.findViewById(R.id.set_layout)).getChildAt(0).findViewById(R.id.active_set_time_view).performClick();
		date(1, 9, 7, 0);
		place(arrange, "西大庄科");
		click(arrange, R.id.right_button);
		back(wizard, edit);
		step3.findViewById(R.id.active_cancel_deadline_layout).performClick();
		// The cancel deadline takes item 1 here, not item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		step3.findViewById(R.id.next_button).performClick();
		until(wizard::isFinishing);
		assertEquals("活动发布成功", toast());

		// Only this leader's activities are selected by acli, and exactly one must exist.
		List<JsonObject> mine = where("actives", "acli", leader.ui);
		assertEquals(1, mine.size());
		JsonObject a = mine.get(0);
		assertEquals("海坨山两日", get(a, "acn"));
		// The cover is the cropper's output, not the picked photo.
		assertArrayEquals(new byte[]{7, 7}, TestAccounts.uploaded(get(a, "acpu")));
		assertArrayEquals(new byte[]{7, 2}, TestAccounts.uploaded(get(a, "pic_urls")));
		// The lock is held for the whole block because these assertions walk nested objects inside
		// a shared store row.
		synchronized (StubServer.store()) {
			assertEquals("小海坨", a.getAsJsonArray("scenic_info").get(1).getAsJsonObject().get("title").getAsString());
			assertEquals("登顶1", a.getAsJsonArray("schedule_info").get(1).getAsJsonObject().getAsJsonArray("duration_info").get(0).getAsJsonObject().get("description").getAsString());
			assertEquals("1,2", a.getAsJsonObject("equip_info").get("equip_must").getAsString());
			assertEquals("营地费", a.getAsJsonArray("cost_info").get(0).getAsJsonObject().get("name").getAsString());
			// Both fields are compared in one assertion, joined by a space.
			assertEquals("出发前两天可退 自带头灯", get(a, "cancel_info") + " " + get(a, "other_info"));
		}
	}

	/** The schedule editor stays open while the second day of a two-day line is still empty. */
	@Test
	public void scheduleEditorWaitsForEveryDay() throws Exception {
		TestAccounts.signIn("13800000152");
		ActiveLine line = new ActiveLine();
		line.schedule = 2;
		AddActiveActivity wizard = open(AddActiveActivity.class, new Intent().putExtra("line", line));
		// Opens the schedule editor straight from step 2 on a two-day line with no id; only day 0
		// gets filled.
		wizard.fragments.get(1).getView().findViewById(R.id.schedule_layout).performClick();
		Activity schedules = screen(child(wizard));
		day(schedules, 0);
		click(schedules, R.id.right_button);
		assertEquals("行程安排第二天不能为空", toast());
		// The refusal keeps the editor open.
		assertTrue(!schedules.isFinishing());
	}

	/** Step 2 with pictures, a scenic spot and the day's schedule but no equipment advice stays on step 2 and asks for it. */
	@Test
	public void wizardStep2WantsEquipment() throws Exception {
		TestAccounts.signIn("13800000261");
		ActiveLine line = new ActiveLine();
		line.schedule = 1;
		AddActiveActivity wizard = open(AddActiveActivity.class, new Intent().putExtra("line", line));
		ViewPager steps = (ViewPager) wizard.findViewById(R.id.pager);
		steps.setCurrentItem(1); // swiped to step 2
		View step2 = wizard.fragments.get(1).getView();
		// Photo 3, one day and one spot fill step 2; equipment stays empty.
		placesAndDays(wizard, step2, 3, 1, "黄草梁");
		step2.findViewById(R.id.next_button).performClick();
		assertEquals("装备建议不能为空", toast());
		// The pager remains on step 2, index 1.
		assertEquals(1, steps.getCurrentItem());
	}

	/** The wizard's top bar: the right button asks before leaving, the left one leaves at once. */
	@Test
	public void wizardTopButtonsLeave() throws Exception {
		TestAccounts.signIn("13800000091");
		AddActiveActivity wizard = open(AddActiveActivity.class, null);
		// The right button asks for confirmation with a dialog, and yes() accepts it.
		click(wizard, R.id.right_button);
		assertEquals("确定退出发布", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		until(wizard::isFinishing);
		assertTrue(wizard.isFinishing());
		// A second wizard's left button finishes at once, with no dialog.
		AddActiveActivity again = open(AddActiveActivity.class, null);
		click(again, R.id.left_button);
		assertTrue(again.isFinishing());
	}

	/** Drafts saved in the wizard are synced to the server, listed from it and deleted there. */
	@Test
	public void draftsSavedSyncedListedDeleted() throws Exception {
		User me = TestAccounts.signIn("13800000092");
		// Each draft is saved from step 1 with only a title; the wizard closes at once.
		for (String title : new String[]{"雁栖湖骑行", "箭扣长城"}) {
			AddActiveActivity wizard = open(AddActiveActivity.class, null);
			View step1 = wizard.fragments.get(0).getView();
			((EditText) step1.findViewById(R.id.active_title_edit)).setText(title);
			step1.findViewById(R.id.save_button).performClick();
			assertTrue(wizard.isFinishing());
		}
		ActiveDraftActivity drafts = open(ActiveDraftActivity.class, null);
		until(() -> count(drafts) == 2);
		// Syncing row i must bring the store's drafts for this user up to i+1. n is copied into a
		// final variable so the lambda can use it.
		for (int i = 0; i < 2; i++) {
			final int n = i + 1;
			row(drafts, i).findViewById(R.id.green_button).performClick();
			until(() -> where("drafts", "ui", me.ui).size() == n);
		}
		// TestAccounts.settle runs before the list is reopened.
		TestAccounts.settle();

		// A fresh draft list shows both drafts again, and the first row's sync button reads as
		// synced.
		ActiveDraftActivity again = open(ActiveDraftActivity.class, null);
		until(() -> count(again) == 2);
		assertEquals("已同步", text(row(again, 0), R.id.green_button));
		String first = text(row(again, 0), R.id.active_title_text);
		View held = row(again, 0);
		// A row built by row() has no parent, so it is placed in a FrameLayout before the long
		// click.
		new FrameLayout(again).addView(held);
		held.performLongClick();
		// The first item of the long-click menu deletes the draft, on screen and on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> count(again) == 1);
		List<JsonObject> left = where("drafts", "ui", me.ui);
		assertEquals(1, left.size());
		// The draft left on the server is not the one whose title was deleted.
		assertTrue(!first.equals(left.get(0).getAsJsonObject("draft_info").get("acn").getAsString()));
	}

	/** A draft whose pictures were picked on the phone is synced with the uploaded pictures' addresses. */
	@Test
	public void draftSyncSendsUploadedPictures() throws Exception {
		User me = TestAccounts.signIn("13800000240");
		AddActiveActivity wizard = open(AddActiveActivity.class, null);
		View step2 = wizard.fragments.get(1).getView();
		step2.findViewById(R.id.pics_layout).performClick();
		Object[] edit = child(wizard);
		GridView grid = (GridView) screen(edit).findViewById(R.id.grid_view);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image).performClick();
		// Photo 40 is picked in step 2 and the draft is saved from there.
		answer(screen(edit), new Intent().putStringArrayListExtra("SELECTED_PHOTOS", photo(40)));
		click(screen(edit), R.id.right_button);
		back(wizard, edit);
		step2.findViewById(R.id.save_button).performClick();
		ActiveDraftActivity drafts = open(ActiveDraftActivity.class, null);
		until(() -> count(drafts) == 1);
		row(drafts, 0).findViewById(R.id.green_button).performClick();
		until(() -> where("drafts", "ui", me.ui).size() == 1);
		JsonObject info = where("drafts", "ui", me.ui).get(0).getAsJsonObject("draft_info");
		// The draft's pic_urls must point to the uploaded copy of photo 40.
		assertArrayEquals(new byte[]{7, 40}, TestAccounts.uploaded(get(info, "pic_urls")));
	}

	/** A saved draft edited from the draft list comes back in its place, once on the screen and once in the cache. */
	@Test
	public void editedDraftReplacesItself() throws Exception {
		TestAccounts.signIn("13800000241");
		// The phone's saved drafts outlive a test in this JVM: start and leave them empty.
		ACacheUtil.getInstance().saveActiveDraftList(new ArrayList<>());
		// The finally block empties the cached list again, even when an assertion fails.
		try {
			AddActiveActivity wizard = open(AddActiveActivity.class, null);
			((EditText) wizard.fragments.get(0).getView().findViewById(R.id.active_title_edit)).setText("松山");
			wizard.fragments.get(0).getView().findViewById(R.id.save_button).performClick();
			ActiveDraftActivity drafts = open(ActiveDraftActivity.class, null);
			until(() -> count(drafts) == 1);
			// Clicking a draft row opens the wizard on that draft as a child of the list.
			row(drafts, 0).performClick();
			Object[] edit = child(drafts);
			View step1 = ((AddActiveActivity) screen(edit)).fragments.get(0).getView();
			((EditText) step1.findViewById(R.id.active_title_edit)).setText("松山穿越");
			step1.findViewById(R.id.save_button).performClick();
			// Unwinding hands the edited draft back to the list.
			back(drafts, edit);
			assertEquals(1, count(drafts));
			assertEquals("松山穿越", text(row(drafts, 0), R.id.active_title_text));
			// The cache still holds one draft, so the edit replaced the old one rather than adding
			// a second.
			assertEquals(1, ACacheUtil.getInstance().getActiveDraftList().size());
		} finally {
			ACacheUtil.getInstance().saveActiveDraftList(new ArrayList<>());
		}
	}

	/** My enrolling activity is cancelled with a reason; one waiting for publication is deleted, but not one a buyer holds a seat in; a frozen one is unfrozen. */
	@Test
	public void cancelDeleteAndUnfreezeMyActivities() throws Exception {
		User leader = TestAccounts.signIn("13800000093");
		String cancelled = publish(leader, "百望山")[1];
		// ActiveListManageFragment.getInstance(1) is the tab that lists the freshly published,
		// still-enrolling activity.
		FragmentActivity enrolling = host(ActiveListManageFragment.getInstance(1));
		until(() -> count(enrolling) == 1);
		// The brown button on an enrolling row opens the cancel screen; a reason, a phone number
		// and a confirmation follow.
		row(enrolling, 0).findViewById(R.id.brown_button).performClick();
		Activity cancel = next(enrolling);
		click(cancel, R.id.reason_text);
		Object[] why = child(cancel);
		type(screen(why), R.id.edit_text, "暴雨预警");
		click(screen(why), R.id.right_button);
		back(cancel, why);
		type(cancel, R.id.phone_edit, "13800000093");
		click(cancel, R.id.right_button);
		yes();
		until(cancel::isFinishing);
		JsonObject a = where("actives", "aci", cancelled).get(0);
		// The cancelled activity now has status 6 and keeps the typed reason.
		assertEquals("6", get(a, "status"));
		assertEquals("暴雨预警", get(a, "cancel_reason"));

		String gone = publish(leader, "凤凰岭")[1], kept = publish(leader, "阳台山")[1];
		User buyer = TestAccounts.signIn("13800000094");
		// The buyer enrols in kept only. Signing the leader in again afterwards makes the leader's
		// token current for the screens.
		TestAccounts.post("/activity/enroll", "tk", buyer.tk, "aci", kept, "acea", "[{\"acern\":\"周九\"}]");
		TestAccounts.signIn("13800000093");
		set(where("actives", "aci", gone).get(0), "status", 3);
		set(where("actives", "aci", kept).get(0), "status", 3);
		// Both new activities were just forced to status 3 in the store, so this tab lists both.
		FragmentActivity waiting = host(ActiveListManageFragment.getInstance(3));
		until(() -> count(waiting) == 2);
		// Row 0 is expected to be kept, which has an enrolment, so its delete is refused with a
		// toast.
		row(waiting, 0).findViewById(R.id.green_button2).performClick();
		yes();
		// toast() may still be null before the refusal arrives, so null is checked first.
		until(() -> toast() != null && toast().equals("活动已有人报名，不能删除"));
		row(waiting, 1).findViewById(R.id.green_button2).performClick();
		yes();
		// Row 1, gone, has no enrolment and is removed from the store, while kept stays.
		until(() -> where("actives", "aci", gone).isEmpty());
		assertEquals(1, where("actives", "aci", kept).size());

		set(where("actives", "aci", cancelled).get(0), "status", 7);
		// The first activity was just forced to status 7, so it lists under tab 7. Its brown
		// button unfreezes it, and the store shows status 1 again.
		FragmentActivity frozen = host(ActiveListManageFragment.getInstance(7));
		until(() -> count(frozen) == 1);
		row(frozen, 0).findViewById(R.id.brown_button).performClick();
		until(() -> "1".equals(get(where("actives", "aci", cancelled).get(0), "status")));
	}

	/** From the order list's search field the leader finds orders by a traveller's name, the activity's name and an order's number; an unknown word finds none. */
	@Test
	public void orderSearchFindsOrders() throws Exception {
		User leader = TestAccounts.signIn("13800000095");
		String aci = publish(leader, "妙峰山夜爬")[1];
		String[] people = {"吴十", "郑十一"};
		String ori = null;
		for (int i = 0; i < 2; i++) {
			// Two buyer accounts, whose numbers end in 6 and 7, each enrol one traveller.
			User buyer = TestAccounts.signIn("1380000009" + (6 + i));
			// ori keeps the out_trade_no of the last enrolment, used below as the order number to
			// search for.
			ori = TestAccounts.post("/activity/enroll", "tk", buyer.tk, "aci", aci, "acea", "[{\"acern\":\"" + people[i] + "\"}]").get("out_trade_no").getAsString();
		}
		// Signing the leader in again lets the order list load the leader's orders.
		TestAccounts.signIn("13800000095");
		Activity orders = open(OrderListManageActivity.class, null);
		until(() -> count(orders) == 2);
		click(orders, R.id.search_text);
		Activity search = next(orders);
		// The second traveller's name finds one order, a piece of the activity name finds both,
		// the order number finds one, and an unknown word finds none.
		find(search, "郑十一", 1);
		find(search, "妙峰山", 2);
		find(search, ori, 1);
		find(search, "无此订单", 0);
	}

	/** Searches the leader's orders for word and checks how many are found. */
	private static void find(Activity search, String word, int found) throws Exception {
		// Each search replaces the previous word; the click on search_layout starts it, and the
		// count is asserted again after waiting.
		type(search, R.id.search_edit, word);
		click(search, R.id.search_layout);
		until(() -> count(search) == found);
		assertEquals(found, count(search));
	}

	/**
	 * Runs the main looper while its clock moves on in 16 ms steps, so the pull frame's scroll
	 * (autoRefresh, which re-posts itself until its time is up) ends; until done holds and the
	 * looper has been quiet for 20 steps, 8 s at most.
	 */
	private static void animate(BooleanSupplier done) throws Exception {
		// Runs at most 500 rounds of 16 ms of looper time, 8 s in all.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0, calm = 0; i < 500 && calm < 20; i++) {
			// Each round also sleeps 10 ms of real time, so work on other threads can advance.
			Thread.sleep(10);
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			boolean ran = false;
			// Runs up to 100 queued tasks per round.
			for (int n = 0; n < 100 && !main.isIdle(); n++) {
				main.runOneTask();
				ran = true;
			}
			// calm counts rounds in a row where done holds and no task ran; any task resets it to
			// 0. The loop ends once calm reaches 20, or after round 500.
			calm = done.getAsBoolean() && !ran ? calm + 1 : 0;
		}
		assertTrue(done.getAsBoolean());
	}

	/** Two pictures picked on the phone are uploaded into my album and listed; one selected is deleted. */
	@Test
	public void albumPicturesUploadListDelete() throws Exception {
		User leader = TestAccounts.signIn("13800000098");
		Album album = new Album();
		// The album is created directly through the API, with a cover address on the stub server.
		album.id = TestAccounts.post("/album/add", "tk", leader.tk, "name", "秋色", "cover_url", StubServer.base() + "/files/c.png").get("album_id").getAsInt();
		album.name = "秋色";
		MyAlbumPicsActivity pics = open(MyAlbumPicsActivity.class, new Intent().putExtra("album", album));
		TestAccounts.settle();
		ArrayList<String> picked = new ArrayList<>();
		// Two files hold {9, 8, 0} and {9, 8, 1}, so each upload can be told apart.
		for (int i = 0; i < 2; i++) {
			File f = File.createTempFile("pic", ".jpg");
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(new byte[]{9, 8, (byte) i});
			}
			picked.add(f.getPath());
		}
		// Calls the result handler directly with request code 2 and the picked paths, as the
		// picker's answer.
		pics.onActivityResult(2, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
		// Waits until both pictures are in the store and the pull frame is present.
		animate(() -> where("album_pics", "album_id", album.id).size() == 2 && pics.findViewById(R.id.pull_frame) != null);
		ListAdapter grid = ((PullMoreGridFrame) pics.findViewById(R.id.pull_frame)).getGridView().getGridView().getAdapter();
		assertEquals(2, grid.getCount());
		// The second stored picture must be the upload of the second file.
		assertArrayEquals(new byte[]{9, 8, 1}, TestAccounts.uploaded(get(where("album_pics", "album_id", album.id).get(1), "pic_url")));

		// The right button shows a popup whose delete item puts the grid into selection mode.
		click(pics, R.id.right_button);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_delete).performClick();
		((CheckBox) grid.getView(0, null, null).findViewById(R.id.v_selected)).setChecked(true);
		// Cell 0 has just been checked; the menu's delete removes it, leaving one picture in the
		// store.
		click(pics, R.id.tv_menu_delete);
		animate(() -> where("album_pics", "album_id", album.id).size() == 1);
		assertEquals("照片删除成功", toast());
	}

	/** The phone's videos, as the media provider answers a query. */
	public static class Videos extends android.content.ContentProvider {
		/**
		 * Static, so the test can fill it before Robolectric builds the provider that reads it;
		 * each test clears it first.
		 */
		static final List<String> paths = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection as its columns. Each row fills the first
			// two of them with the path and 15000, so a projection of any other width makes addRow
			// throw.
			MatrixCursor c = new MatrixCursor(projection);
			for (String p : paths) {
				c.addRow(new Object[]{p, 15000});
			}
			return c;
		}
	}

	/** The local video chooser opens and lists the phone's videos. */
	@Test
	public void videoChooserListsPhoneVideos() throws Exception {
		TestAccounts.signIn("13800000099");
		// The list is static and outlives earlier tests, so it is cleared first; two empty temp
		// .mp4 files are added.
		Videos.paths.clear();
		for (int i = 0; i < 2; i++) {
			Videos.paths.add(File.createTempFile("clip", ".mp4").getPath());
		}
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// Registering Videos under MediaStore's authority makes the chooser's media queries reach
		// it.
		Robolectric.buildContentProvider(Videos.class).create(info);
		VideoChooseActivity choose = open(VideoChooseActivity.class, null);
		// Advances the main looper 600 ms before waiting for the grid and its adapter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		until(() -> choose.findViewById(R.id.gridview) != null && ((AdapterView<?>) choose.findViewById(R.id.gridview)).getAdapter() != null);
		// Both files must be listed.
		assertEquals(2, ((AdapterView<?>) choose.findViewById(R.id.gridview)).getAdapter().getCount());
	}
}
