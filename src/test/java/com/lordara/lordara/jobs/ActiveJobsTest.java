/*
 * Drives the app's activity screens end to end under Robolectric against an in-process stub
 * server, and checks both what the screens show and what the server's store records. Each test
 * signs in a test account, which decides whose screens and requests follow. It then walks the
 * screens through the Screens helpers: next yields the screen a given screen started, and child
 * hands back a screen started for a result as a pair whose second element is the Activity. back
 * returns such a pair's result to the parent; one test builds that pair by hand from a recorded
 * request and the started screen. Store reads go through the small helpers here, which hold the
 * store's monitor, the same lock the tests take when they set an order's status by hand. Rows a
 * test only needs to exist, such as lines, activities, enrolments and another account's refund,
 * are created by direct posts through TestAccounts.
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
import static com.lordara.lordara.jobs.Screens.open;
import static com.lordara.lordara.jobs.Screens.pickCity;
import static com.lordara.lordara.jobs.Screens.start;
import static com.lordara.lordara.jobs.Screens.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveArrange;
import com.lordara.lordara.model.ActiveCost;
import com.lordara.lordara.model.ActiveDraft;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.model.ActiveEquip;
import com.lordara.lordara.model.ActiveLine;
import com.lordara.lordara.model.ActiveScenic;
import com.lordara.lordara.model.ActiveScheduleDay;
import com.lordara.lordara.model.ActiveScheduleTime;
import com.lordara.lordara.model.ActiveSet;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.active.ActiveCommentAddActivity;
import com.lordara.lordara.ui.active.ActiveConsultListActivity;
import com.lordara.lordara.ui.active.ActiveCustomerAddActivity;
import com.lordara.lordara.ui.active.ActiveFragment;
import com.lordara.lordara.ui.active.ActiveInfoActivity;
import com.lordara.lordara.ui.active.ActiveManageActivity;
import com.lordara.lordara.ui.active.ActiveOrderAddActivity;
import com.lordara.lordara.ui.active.ActiveOrderAddLoveActivity;
import com.lordara.lordara.ui.active.ActiveOrderPayActivity;
import com.lordara.lordara.ui.active.ActiveScheduleFragment;
import com.lordara.lordara.ui.active.AddActiveActivity;
import com.lordara.lordara.ui.active.AddLineActivity;
import com.lordara.lordara.ui.active.MyOrderListActivity;
import com.lordara.lordara.ui.active.OrderApproveActivity;
import com.lordara.lordara.ui.active.OrderInfoActivity;
import com.lordara.lordara.ui.my.MyAlbumCreateActivity;
import com.lordara.lordara.view.list.PullMoreListFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Old-style activities, enrolment and orders, and the leader's tools. */
@RunWith(AppTestRunner.class)
public class ActiveJobsTest {

	/** Activity 1's enrol form, opened from its page as a user does. */
	private static Activity orderForm() throws Exception {
		// Waiting for the strength label to show its loaded value makes sure the page has its data
		// from the server before enrol is pressed.
		Activity info = open(ActiveInfoActivity.class, new Intent().putExtra("aci", 1));
		until(() -> text(info, R.id.active_strength_text).equals("轻度"));
		click(info, R.id.enroll_button);
		return next(info);
	}

	/** Types the emergency contact, confirms the form and then the confirm screen; returns the confirm screen once it closes. */
	private static Activity placeOrder(Activity add, String phone) throws Exception {
		// These three fields are the emergency contact. A traveller must already be on the form,
		// since confirming without one only raises a toast, as the bad-field test checks.
		type(add, R.id.name_edit, "李四");
		type(add, R.id.phone_edit, phone);
		type(add, R.id.email_edit, "li@example.com");
		click(add, R.id.confirm_button);
		// The confirm screen is started for a result, so it is taken from child's pair rather than
		// from next; element 1 is the started Activity.
		Activity confirm = (Activity) child(add)[1];
		click(confirm, R.id.confirm_button);
		// Callers query the store right after this returns, so they rely on the order being
		// written by the time the confirm screen finishes.
		until(confirm::isFinishing);
		return confirm;
	}

	/**
	 * The row is built through the list's adapter with no convertView, so each call binds a fresh
	 * view for position i rather than returning the one on screen. i must lie within the adapter's
	 * items.
	 */
	private static View row(Activity a, int i) {
		// Every list screen read this way, and the schedule fragment's host, keeps its ListView
		// inside a PullMoreListFrame with the pull_frame id.
		ListView lv = ((PullMoreListFrame) a.findViewById(R.id.pull_frame)).getListView();
		return items(lv).getView(i, null, lv);
	}


	/**
	 * col names the table and kv holds alternating column and value pairs, e.g. where("orders",
	 * "buyer_id", 42, "type", 1). The copy lets callers keep and iterate the result after the lock
	 * is released; tests keep the rows and read or set their status later.
	 */
	private static List<JsonObject> where(String col, Object... kv) {
		synchronized (StubServer.store()) {
			return new ArrayList<>(StubServer.store().where(col, kv));
		}
	}

	/**
	 * Returns the numeric ui of the account the stub server holds for a phone. Store rows use this
	 * value as buyer_id, user_id or ui.
	 */
	private static long ui(String phone) {
		synchronized (StubServer.store()) {
			return StubServer.store().userByPhone(phone).get("ui").getAsLong();
		}
	}

	/**
	 * Rows returned by where are re-read here after screens have acted, so this read takes the
	 * store's lock like every other store access in this class.
	 */
	private static String status(JsonObject o) {
		synchronized (StubServer.store()) {
			return o.get("status").getAsString();
		}
	}

	/** The catalogue lists the published activity; its page loads and a question reaches the leader's list. */
	@Test
	public void browseCatalogueOpenActivityAndAskLeader() throws Exception {
		TestAccounts.signIn("13800000080");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The catalogue fragment is hosted in a bare FragmentActivity; commitNow attaches it
		// synchronously, so its list exists before the wait below.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ActiveFragment.getInstance(null)).commitNow();
		until(() -> count(host) > 0);
		View row = null;
		// Scans rows from the top until the title matches. The loop has no bound of its own, so
		// the published activity must be among the loaded rows.
		for (int i = 0; row == null; i++) {
			row = text(row(host, i), R.id.active_title_text).equals("周末香山徒步") ? row(host, i) : null;
		}
		// The click goes to item_layout on a freshly built row view, because row() does not return
		// the view shown on screen.
		row.findViewById(R.id.item_layout).performClick();

		Activity info = next(host);
		until(() -> text(info, R.id.active_strength_text).equals("轻度"));
		// The expected tag text has a space after each tag, so it ends in a blank.
		assertEquals("徒步 亲子 ", text(info, R.id.active_tag_text));
		click(info, R.id.consult_button);
		Activity consult = next(info);
		type(consult, R.id.consult_edit, "需要带头灯吗？");
		click(consult, R.id.send_button);
		// One row means the sent question came back from the server into the list.
		until(() -> count(consult) == 1);
		assertEquals("需要带头灯吗？", text(row(consult, 0), R.id.consult_content_text));
		// The store must hold exactly one consult for activity 1 from this account, so the
		// question was sent once.
		assertEquals(1, where("consults", "activity_id", 1, "user_id", ui("13800000080")).size());
	}

	/** A new traveller is saved and chosen, the order is created, and the pay service's refusal leaves it unpaid until cancelled. */
	@Test
	public void enrolTravellerPayUnpaidThenCancel() throws Exception {
		TestAccounts.signIn("13800000081");
		Activity add = orderForm();
		// The traveller list is started for a result. list keeps that request and screen so back
		// can return the chosen travellers to the form.
		click(add, R.id.add_user_button);
		Object[] list = child(add);
		Activity customers = (Activity) list[1];
		// The list's right button opens the new-traveller form, which is itself a child of the
		// list.
		click(customers, R.id.right_button);
		Object[] form = child(customers);
		Activity traveller = (Activity) form[1];
		type(traveller, R.id.realname_edit, "张三");
		type(traveller, R.id.phone_edit, "13800000181");
		type(traveller, R.id.idcard_edit, "110101199003070011");
		click(traveller, R.id.right_button);
		// The form must finish before its result is handed back and the list shows the new
		// traveller.
		until(traveller::isFinishing);
		back(customers, form);
		// This account is new, so its refreshed list holds exactly the one traveller just saved.
		until(() -> count(customers) == 1);
		((CheckBox) row(customers, 0).findViewById(R.id.check_box)).setChecked(true);
		// Confirm returns the ticked travellers to the order form through back.
		click(customers, R.id.confirm_button);
		back(add, list);

		Activity confirm = placeOrder(add, "13800000182");
		// The order is found by buyer and type. Its acea array holds the travellers, and the first
		// entry's acern must be the name saved above.
		List<JsonObject> orders = where("orders", "buyer_id", ui("13800000081"), "type", 1);
		assertEquals(1, orders.size());
		assertEquals("张三", orders.get(0).getAsJsonArray("acea").get(0).getAsJsonObject().get("acern").getAsString());

		// Confirming leads from the confirm screen to the pay screen.
		Activity pay = next(confirm);
		click(pay, R.id.confirm_button);
		until(pay::isFinishing);
		// The pay service refuses the payment, so the pay screen toasts the failure, finishes and
		// opens the result screen.
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		Activity result = next(pay);
		assertEquals("待支付", text(result, R.id.order_status_text));
		// The store row keeps status "1", which the result screen shows with its unpaid label.
		assertEquals("1", status(orders.get(0)));

		click(result, R.id.order_button);
		Activity detail = next(result);
		// Waiting for the contact's name shows the detail screen has loaded the order before its
		// cancel button is used.
		until(() -> text(detail, R.id.love_realname_text).equals("姓名：李四"));
		click(detail, R.id.brown_button);
		// yes() accepts the dialog that the cancel button raises.
		yes();
		until(detail::isFinishing);
		// Cancelling moves the same store row from "1" to "10".
		assertEquals("10", status(orders.get(0)));
	}

	/** A traveller picked into the order and then edited there reaches the order as edited. */
	@Test
	public void editedTravellerReachesTheOrder() throws Exception {
		User me = TestAccounts.signIn("13800000221");
		// The traveller is saved through the server first, so the list screen already has one row
		// to tick.
		TestAccounts.post("/activity/add_customer", "tk", me.tk, "real_name", "周九", "phone_num", "13800000231", "id_number", "110101199003070011");
		Activity add = orderForm();
		click(add, R.id.add_user_button);
		Object[] list = child(add);
		Activity customers = (Activity) list[1];
		until(() -> count(customers) == 1);
		((CheckBox) row(customers, 0).findViewById(R.id.check_box)).setChecked(true);
		click(customers, R.id.confirm_button);
		back(add, list);

		((ViewGroup) add.findViewById(R.id.enroll_layout)).getChildAt(0).findViewById(R.id.anim_layout).performClick();
		// the edit screen gets its own copy of the traveller, as the system hands intents over
		ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		// The intent is written into a Parcel and rewound to position 0 before createFromParcel
		// reads it. Without the rewind, the read would start at the end of the written data.
		Parcel p = Parcel.obtain();
		asked.intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		// start launches the edit screen with the unparcelled intent, not the object the form
		// built.
		Activity traveller = start(Intent.CREATOR.createFromParcel(p));
		type(traveller, R.id.realname_edit, "吴十");
		click(traveller, R.id.right_button);
		until(traveller::isFinishing);
		// The pair is built in the same shape child returns: the recorded request first, the
		// started screen second.
		back(add, new Object[]{asked, traveller});

		placeOrder(add, "13800000232");
		List<JsonObject> orders = where("orders", "buyer_id", me.ui, "type", 1);
		// The store must hold the edited name, so the form replaced its traveller with the copy
		// returned from the editor.
		assertEquals("吴十", orders.get(0).getAsJsonArray("acea").get(0).getAsJsonObject().get("acern").getAsString());
	}

	/** The leader creates a line through its editors, then publishes an activity on it from a draft. */
	@Test
	public void createLineAndPublishActivity() throws Exception {
		User me = TestAccounts.signIn("13800000082");
		AddLineActivity add = open(AddLineActivity.class, null);
		type(add, R.id.title_edit, "西山穿越");
		// The destination editor is a child screen. pickCity chooses a city there and returns its
		// name for the later check.
		click(add, R.id.destination_layout);
		Object[] dest = child(add);
		Activity where = (Activity) dest[1];
		String cityName = pickCity(where);
		type(where, R.id.scenic_edit, "鹫峰");
		click(where, R.id.right_button);
		back(add, dest);
		((android.view.ViewGroup) add.findViewById(R.id.description_layout)).getChildAt(0).performClick();
		// Tapping the first entry of the description layout opens the day editor as another child.
		Object[] des = child(add);
		Activity day = (Activity) des[1];
		type(day, R.id.description_edit, "北安河上山");
		click(day, R.id.add_view);
		click(day, R.id.right_button);
		back(add, des);
		click(add, R.id.save_button);
		// Once the editor has finished, the store holds one line for this user carrying the day's
		// description.
		until(add::isFinishing);
		List<JsonObject> lines = where("active_lines", "ui", me.ui);
		assertEquals(1, lines.size());
		assertEquals("北安河上山", lines.get(0).get("description").getAsString());
		// The destination text joins the city and the scenic name with a single space.
		assertEquals(cityName + " 鹫峰", text(add, R.id.destination_text));

		// Only id, schedule and description are set on the line given to the draft; the id ties
		// the new activity to the stored line.
		ActiveLine line = new ActiveLine();
		line.id = lines.get(0).get("id").getAsInt();
		line.schedule = 1;
		line.description = "北安河上山";
		// The wizard opens on a complete draft, so each step can move on without typing.
		AddActiveActivity wizard = open(AddActiveActivity.class, new Intent().putExtra("activeDraft", draft(line)));
		// Each pass presses one step's next button and then idles the main looper. This runs the
		// posted work, so the next fragment's view exists before it is fetched.
		for (int step = 0; step < 3; step++) {
			wizard.fragments.get(step).getView().findViewById(R.id.next_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		until(wizard::isFinishing);
		assertEquals("活动发布成功", ShadowToast.getTextOfLatestToast());
		// The published activity is stored with acli equal to the leader's ui, and it keeps the
		// draft's acn.
		List<JsonObject> published = where("actives", "acli", me.ui);
		assertEquals(1, published.size());
		assertEquals("西山一日穿越", published.get(0).get("acn").getAsString());
	}

	/** A draft as the wizard saves it: every step filled in, one date arrangement. */
	private static ActiveDraft draft(ActiveLine line) {
		// Fills each wizard step's fields with fixed values. The cover and picture urls point at a
		// file under the stub server's base url.
		Active a = new Active();
		a.line_info = line;
		a.acn = "西山一日穿越";
		a.sub_title = "鹫峰上山";
		a.contact = "13800000082";
		a.acel = 12;
		a.accs = 80;
		a.att = "1";
		a.acts = "1";
		a.acit = 2;
		a.acpu = StubServer.base() + "/files/cover.png";
		a.pic_urls = a.acpu;
		ActiveScenic scenic = new ActiveScenic();
		scenic.title = "鹫峰";
		a.scenic_info = new ArrayList<>();
		a.scenic_info.add(scenic);
		ActiveScheduleDay d = new ActiveScheduleDay();
		d.day_th = 1;
		d.hotel_type = 1;
		d.duration_info = new ArrayList<>();
		d.duration_info.add(new ActiveScheduleTime());
		a.schedule_info = new ArrayList<>();
		a.schedule_info.add(d);
		a.cost_info = new ArrayList<>();
		a.cost_info.add(new ActiveCost());
		a.equip_info = new ActiveEquip();
		a.cancel_info = "出发前两天可退";
		a.other_info = "无";
		ActiveArrange arrange = new ActiveArrange();
		// dayMs is 24 × 3600 × 1000 = 86,400,000 ms. With t as now, the activity starts and ends
		// 10 days ahead (acet equals acst) and acert falls 8 days ahead, two days before the
		// start.
		long dayMs = 24 * 3600 * 1000L, t = System.currentTimeMillis();
		arrange.acst = t + 10 * dayMs;
		arrange.acet = arrange.acst;
		arrange.acert = t + 8 * dayMs;
		arrange.set_info = new ArrayList<>();
		ActiveSet set = new ActiveSet();
		// The single gathering point is set at the start time.
		set.time = arrange.acst;
		set.address = "北安河";
		arrange.set_info.add(set);
		ActiveDraft draft = new ActiveDraft();
		draft.draft_info = a;
		draft.arrange_info = new ArrayList<>();
		draft.arrange_info.add(arrange);
		// beforeCancelDay of 2 equals the gap in days between acert and acst.
		draft.beforeCancelDay = 2;
		return draft;
	}

	/** The leader sees an order waiting for approval, passes it, and creates a photo album. */
	@Test
	public void leaderApprovesOrderAndCreatesAlbum() throws Exception {
		User leader = TestAccounts.signIn("13800000083");
		// A line is created over the API, and its line_id is used for a free activity (accs 0)
		// that needs approval. It starts 7 days ahead, with acert 5 days and cancel_deadline 6
		// days ahead.
		String line = TestAccounts.post("/activity/create_line", "tk", leader.tk, "title", "夜爬", "city", "1", "schedule", "1", "description", "夜爬香山").get("line_id").getAsString();
		long t = System.currentTimeMillis(), dayMs = 24 * 3600 * 1000L;
		String aci = TestAccounts.post("/activity/add", "tk", leader.tk, "line_id", line, "acn", "免费夜爬", "accs", "0", "acel", "10", "need_approve", "1",
				"acst", "" + (t + 7 * dayMs), "acet", "" + (t + 7 * dayMs), "acert", "" + (t + 5 * dayMs), "cancel_deadline", "" + (t + 6 * dayMs)).get("aci").getAsString();
		User buyer = TestAccounts.signIn("13800000084");
		// The buyer enrols one traveller directly, which creates the order the leader must
		// approve.
		TestAccounts.post("/activity/enroll", "tk", buyer.tk, "aci", aci, "acea", "[{\"acern\":\"赵六\",\"is_child\":2}]");
		// Signing the leader back in makes the screens that follow act for the leader.
		TestAccounts.signIn("13800000083");

		Activity manage = open(ActiveManageActivity.class, null);
		// The badge counts orders waiting for approval; "1" means the buyer's order has reached
		// the manage screen.
		until(() -> text(manage, R.id.order_wait_approve_red_text).equals("1"));
		click(manage, R.id.order_wait_approve_button);
		Activity orders = next(manage);
		until(() -> count(orders) == 1);
		row(orders, 0).findViewById(R.id.green_button).performClick();
		// The row's green button starts the approval screen for a result; the test starts that
		// screen itself from the recorded intent.
		Activity approve = start(shadowOf(orders).getNextStartedActivityForResult().intent);
		until(() -> text(approve, R.id.order_status_text).equals("待审核"));
		click(approve, R.id.green_button);
		yes();
		until(approve::isFinishing);
		JsonObject order = where("orders", "buyer_id", buyer.ui).get(0);
		// After approval the order's store status is "3".
		assertEquals("3", status(order));

		MyAlbumCreateActivity album = open(MyAlbumCreateActivity.class, null);
		type(album, R.id.ct_album_create_name, "夜爬合影");
		type(album, R.id.ct_album_create_desc, "香山夜景");
		// The cover file holds four known bytes so the upload can be compared byte for byte.
		File cover = File.createTempFile("cover", ".jpg");
		try (FileOutputStream out = new FileOutputStream(cover)) {
			out.write(new byte[]{1, 2, 3, 4});
		}
		// The file's uri is handed in under MediaStore.EXTRA_OUTPUT as a successful result for
		// request code 6709.
		album.onActivityResult(6709, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cover)));
		click(album, R.id.right_button);
		until(album::isFinishing);
		List<JsonObject> albums = where("albums", "ui", leader.ui);
		assertEquals(1, albums.size());
		// TestAccounts.uploaded resolves the album's cover_url to the bytes the server received.
		assertArrayEquals(new byte[]{1, 2, 3, 4}, TestAccounts.uploaded(albums.get(0).get("cover_url").getAsString()));
	}

	/** The order form needs a traveller; the traveller form refuses a bad phone and a bad id number before anything is sent. */
	@Test
	public void enrolFormsStopAtTheFirstBadField() throws Exception {
		User me = TestAccounts.signIn("13800000085");
		Active a = new Active();
		a.aci = 1;
		// The form gets an Active with only aci set, so confirm runs on an empty traveller list.
		ActiveOrderAddActivity add = open(ActiveOrderAddActivity.class, new Intent().putExtra("active", a));
		click(add, R.id.confirm_button);
		assertEquals("请至少填写一个报名人信息", ShadowToast.getTextOfLatestToast());
		// No screen was started, so the form stopped at the toast.
		assertTrue(shadowOf(add).getNextStartedActivity() == null);
		Activity traveller = open(ActiveCustomerAddActivity.class, null);
		type(traveller, R.id.realname_edit, "王五");
		// A seven-digit phone is refused while the id number is still valid, so the toast can only
		// be the phone's.
		type(traveller, R.id.phone_edit, "1380000");
		type(traveller, R.id.idcard_edit, "110101199003070011");
		click(traveller, R.id.right_button);
		assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
		type(traveller, R.id.phone_edit, "13800000185");
		// With the phone corrected, an id number that differs from the accepted one only in its
		// last digit is refused.
		type(traveller, R.id.idcard_edit, "110101199003070012");
		click(traveller, R.id.right_button);
		assertEquals("请填写正确的身份证", ShadowToast.getTextOfLatestToast());
		// Idling the main looper runs anything the clicks posted. Only then is it checked that the
		// form stayed open and no customer row was stored for this account.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!traveller.isFinishing() && where("customers", "ui", me.ui).isEmpty());
	}

	/** A leader's refusal (reason picked from the app's list) reaches the buyer as a refunded order with the leader's note. */
	@Test
	public void leaderRefusalShowsAsRefundedWithReason() throws Exception {
		User leader = TestAccounts.signIn("13800000086");
		String line = TestAccounts.post("/activity/create_line", "tk", leader.tk, "title", "溯溪", "city", "1", "schedule", "1", "description", "溯溪").get("line_id").getAsString();
		long t = System.currentTimeMillis(), dayMs = 24 * 3600 * 1000L;
		String aci = TestAccounts.post("/activity/add", "tk", leader.tk, "line_id", line, "acn", "免费溯溪", "accs", "0", "acel", "10", "need_approve", "1",
				"acst", "" + (t + 7 * dayMs), "acet", "" + (t + 7 * dayMs), "acert", "" + (t + 5 * dayMs)).get("aci").getAsString();
		User buyer = TestAccounts.signIn("13800000087");
		// Enrolling returns out_trade_no, which the store keeps as the order's order_id and the
		// screens take as ori.
		String ori = TestAccounts.post("/activity/enroll", "tk", buyer.tk, "aci", aci, "acea", "[{\"acern\":\"钱七\"}]").get("out_trade_no").getAsString();
		TestAccounts.signIn("13800000086");

		Activity approve = open(OrderApproveActivity.class, new Intent().putExtra("ori", ori));
		// The button label shows that the approval screen has loaded the order.
		until(() -> text(approve, R.id.brown_button).equals("审核不通过"));
		click(approve, R.id.brown_button);
		Object[] refuse = child(approve);
		Activity form = (Activity) refuse[1];
		click(form, R.id.reason_text);
		// Picks list item index 2 in the reason dialog. The form shows that reason, and the store
		// later keeps order_approve_reson 3, one more than the index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("不符合报名条件", text(form, R.id.reason_text));
		type(form, R.id.des_edit, "需要户外经验");
		click(form, R.id.right_button);
		yes();
		until(form::isFinishing);
		JsonObject order = where("orders", "order_id", ori).get(0);
		// Refusing the order sets its store status to "8".
		assertEquals("8", status(order));
		assertEquals(3, order.get("order_approve_reson").getAsInt());

		TestAccounts.signIn("13800000087");
		Activity detail = open(OrderInfoActivity.class, new Intent().putExtra("ori", ori));
		// Signed in again as the buyer, the order page must reach the refunded label before its
		// note is read.
		until(() -> text(detail, R.id.order_status_text).equals("已退款"));
		assertEquals("需要户外经验", text(detail, R.id.approve_fail_description));
	}

	/** The buyer's refund note and the leader's refusal explanation are typed in the editor and reach the server. */
	@Test
	public void refundNoteAndRefusalExplanationAreTyped() throws Exception {
		User leader = TestAccounts.signIn("13800000101");
		String line = TestAccounts.post("/activity/create_line", "tk", leader.tk, "title", "攀岩", "city", "1", "schedule", "1", "description", "攀岩").get("line_id").getAsString();
		long t = System.currentTimeMillis(), dayMs = 24 * 3600 * 1000L;
		// This activity has a price of 50, so its orders can be refunded.
		String aci = TestAccounts.post("/activity/add", "tk", leader.tk, "line_id", line, "acn", "攀岩入门", "accs", "50", "acel", "10",
				"acst", "" + (t + 7 * dayMs), "acet", "" + (t + 7 * dayMs), "acert", "" + (t + 5 * dayMs)).get("aci").getAsString();
		// buyer is signed in last, so the screens that follow act for buyer; other acts only
		// through direct posts.
		User other = TestAccounts.signIn("13800000106"), buyer = TestAccounts.signIn("13800000102");
		User[] buyers = {buyer, other};
		JsonObject[] orders = new JsonObject[2];
		for (int i = 0; i < 2; i++) {
			String ori = TestAccounts.post("/activity/enroll", "tk", buyers[i].tk, "aci", aci, "acea", "[{\"acern\":\"孙八\"}]").get("out_trade_no").getAsString();
			orders[i] = where("orders", "order_id", ori).get(0);
			synchronized (StubServer.store()) {
				// Refund is possible here only after the status is set by hand, under the store
				// lock.
				orders[i].addProperty("status", 3); // paid here: the pay stand-in never pays
			}
		}
		// orders[0] belongs to buyer. Its page's brown button opens the refund form, where the
		// note is typed.
		Activity info = open(OrderInfoActivity.class, new Intent().putExtra("ori", orders[0].get("order_id").getAsString()));
		until(() -> text(info, R.id.love_realname_text).startsWith("姓名："));
		click(info, R.id.brown_button);
		Activity refund = (Activity) child(info)[1];
		note(refund, "行程有变");
		click(refund, R.id.green_button);
		yes();
		until(refund::isFinishing);
		// The buyer's refund request sets status "6" on orders[0].
		assertEquals("6", status(orders[0]));

		// other requests a refund over the API, with a price of 50 equal to the activity's cost
		// and reason 1.
		TestAccounts.post("/order/order_refund", "tk", buyers[1].tk, "order_id", orders[1].get("order_id").getAsString(), "price", "50", "reason", "1", "description", "临时有事");
		TestAccounts.signIn("13800000101");
		Activity approve = open(OrderApproveActivity.class, new Intent().putExtra("ori", orders[1].get("order_id").getAsString()));
		// For an order with a refund request, the brown button carries the refuse-refund label,
		// which shows the screen loaded this order's state.
		until(() -> text(approve, R.id.brown_button).equals("拒绝退款"));
		click(approve, R.id.brown_button);
		Activity refuse = (Activity) child(approve)[1];
		note(refuse, "活动照常进行");
		click(refuse, R.id.right_button);
		yes();
		until(refuse::isFinishing);
		// Refusing the refund sets orders[1] to status "9".
		assertEquals("9", status(orders[1]));
		synchronized (StubServer.store()) {
			// The buyer's note is stored as refund_description; the leader's explanation below is
			// stored as money_approve_description.
			assertEquals("行程有变", orders[0].get("refund_description").getAsString());
			assertEquals("活动照常进行", orders[1].get("money_approve_description").getAsString());
		}
	}

	/** Taps the note row, types s in the editor and hands it back to the form. */
	private static void note(Activity form, String s) throws Exception {
		// The note row opens the editor as a child. After the editor finishes, back hands its text
		// to the form, and the row must then show exactly s.
		click(form, R.id.des_text);
		Object[] edit = child(form);
		Activity editor = (Activity) edit[1];
		type(editor, R.id.edit_text, s);
		click(editor, R.id.right_button);
		until(editor::isFinishing);
		back(form, edit);
		assertEquals(s, text(form, R.id.des_text));
	}

	/** A schedule day names its lodging, room and bed from their own option lists. */
	@Test
	public void scheduleDayNamesLodgingRoomAndBed() throws Exception {
		TestAccounts.signIn("13800000088");
		ActiveScheduleDay d = new ActiveScheduleDay();
		// hotel_type 2, room_type 1 and bed_type 2 are option indices; the assertion checks that
		// each is named from its own list.
		d.hotel_type = 2;
		d.room_type = 1;
		d.bed_type = 2;
		Active a = new Active();
		a.line_info = new ActiveLine();
		a.line_info.description = "上山";
		a.schedule_info = new ArrayList<>();
		a.schedule_info.add(d);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The fragment gets the Active directly, and commitNow attaches it synchronously, so its
		// first row can be built at once.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ActiveScheduleFragment.getInstance(a)).commitNow();
		View day = row(host, 0);
		// The three labels are joined with spaces so one comparison checks all of them.
		assertEquals("酒店 标准间 双人床", text(day, R.id.hotel_type_text) + " " + text(day, R.id.room_type_text) + " " + text(day, R.id.bed_type_text));
	}

	/** The emergency contact form hands the typed name and phone back when saved. */
	@Test
	public void emergencyContactIsHandedBackOnSave() throws Exception {
		TestAccounts.signIn("13800000321");
		Activity contact = open(ActiveOrderAddLoveActivity.class, null);
		type(contact, R.id.realname_edit, "冯二");
		type(contact, R.id.phone_edit, "13800000322");
		click(contact, R.id.right_button);
		// The form has finished by the time the click returns, so its result can be read without
		// waiting.
		assertTrue(contact.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
		// The result holds an ActiveEnrollInfo under "enrollInfo", whose acern and acec carry the
		// typed name and phone.
		ActiveEnrollInfo info = shadowOf(contact).getResultIntent().getParcelableExtra("enrollInfo");
		assertEquals("冯二 13800000322", info.acern + " " + info.acec);
	}

	/** The green button of an unpaid order opens the pay screen and that of an order awaiting review the review form, in the order list and on the order's page. */
	@Test
	public void greenOrderButtonsOpenPayAndReview() throws Exception {
		User leader = TestAccounts.signIn("13800000323");
		String line = TestAccounts.post("/activity/create_line", "tk", leader.tk, "title", "骑行", "city", "1", "schedule", "1", "description", "环湖骑行").get("line_id").getAsString();
		long t = System.currentTimeMillis(), dayMs = 24 * 3600 * 1000L;
		User buyer = TestAccounts.signIn("13800000324");
		String[] ori = new String[2];
		// Two priced activities are created on one line and the buyer enrols once in each. ori[0]
		// stays unpaid, and ori[1] is moved by hand below.
		for (int i = 0; i < 2; i++) {
			String aci = TestAccounts.post("/activity/add", "tk", leader.tk, "line_id", line, "acn", "环湖骑行" + i, "accs", "60", "acel", "10",
					"acst", "" + (t + 7 * dayMs), "acet", "" + (t + 7 * dayMs), "acert", "" + (t + 5 * dayMs)).get("aci").getAsString();
			ori[i] = TestAccounts.post("/activity/enroll", "tk", buyer.tk, "aci", aci, "acea", "[{\"acern\":\"郑一\"}]").get("out_trade_no").getAsString();
		}
		JsonObject reviewable = where("orders", "order_id", ori[1]).get(0);
		synchronized (StubServer.store()) {
			reviewable.addProperty("status", 4); // awaiting review: the pay stand-in never pays
		}
		// screens[i] is the screen expected for ori[i]: the pay screen for the unpaid order and
		// the comment screen for the one awaiting review.
		String[] screens = {ActiveOrderPayActivity.class.getName(), ActiveCommentAddActivity.class.getName()};
		Activity list = open(MyOrderListActivity.class);
		until(() -> count(list) == 2);
		// For i = 0 the pass uses list row 1 and the page of ori[0]; for i = 1 it uses row 0 and
		// the page of ori[1].
		for (int i = 0; i < 2; i++) {
			row(list, 1 - i).findViewById(R.id.green_button).performClick(); // newest first: the unpaid order is the lower row
			Activity info = open(OrderInfoActivity.class, new Intent().putExtra("ori", ori[i]));
			String label = i == 0 ? "去支付" : "去评价";
			// The label check makes sure the order page has loaded before its button is clicked.
			until(() -> text(info, R.id.green_button).equals(label));
			click(info, R.id.green_button);
			// The list and the order page must each have started the expected screen for a result
			// with CODE_ORDER_REFRESH.
			for (Activity from : new Activity[]{list, info}) {
				ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
				assertNotNull(label + " started nothing from " + from.getClass().getSimpleName(), asked);
				assertEquals(screens[i], asked.intent.getComponent().getClassName());
				assertEquals(Constants.CODE_ORDER_REFRESH, asked.requestCode);
				// The pay screen gets the order id as the "ori" string, while the comment screen
				// gets an Order parcelable under "order" whose id must match.
				assertEquals(ori[i], i == 0 ? asked.intent.getStringExtra("ori") : ((Order) asked.intent.getParcelableExtra("order")).id);
			}
		}
	}

	/** A question in the consultation list shows its poster's own picture as the avatar. */
	@Test
	public void consultationShowsThePostersAvatar() throws Exception {
		User me = TestAccounts.signIn("13800000325");
		ByteArrayOutputStream face = new ByteArrayOutputStream();
		// A 4 × 4 RGB image is encoded as PNG so the avatar has real image data to decode.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", face);
		synchronized (StubServer.store()) {
			// The PNG is placed in the stub server's file map, and the account's iu is then set to
			// its url under StubServer.base().
			StubServer.store().files.put("face325.png", face.toByteArray());
		}
		TestAccounts.post("/users/mine/edit/", "tk", me.tk, "iu", StubServer.base() + "/files/face325.png");
		// The question is posted directly for activity 1, so it is the first row of that
		// activity's consultation list.
		TestAccounts.post("/activity/consult_add", "tk", me.tk, "activity_id", "1", "content", "几点集合？");
		Activity consults = open(ActiveConsultListActivity.class, new Intent().putExtra("aci", 1));
		until(() -> count(consults) > 0);
		assertEquals("几点集合？", text(row(consults, 0), R.id.consult_content_text));
		ImageView avatar = (ImageView) row(consults, 0).findViewById(R.id.consult_user_image);
		// The avatar is loaded after the row is bound, so the test waits for a drawable to appear.
		until(() -> avatar.getDrawable() != null);
		assertNotNull("the avatar shows no picture", avatar.getDrawable());
	}
}
