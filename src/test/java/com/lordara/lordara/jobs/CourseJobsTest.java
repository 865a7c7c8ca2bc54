/*
 * Robolectric tests for camp courses, their orders and vouchers. Most tests start with enroll,
 * which drives BearEnrollActivity and returns the newest order StubServer holds for the buyer.
 * markPaid writes status 3 into that same stored JsonObject, so later screens load it as paid.
 * Screens are then opened and their PullMoreListFrame lists, dialogs, toasts, started intents and
 * the store are checked. Besides 3, the statuses seen are 1 after enrolling, 10 after a cancel and
 * 6 after a refund request. Reads and writes of stored objects hold the store's monitor.
 */
package com.lordara.lordara.jobs;

import static com.lordara.lordara.jobs.Screens.next;
import static com.lordara.lordara.jobs.Screens.open;
import static com.lordara.lordara.jobs.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.model.BearEnrollInfo;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.bear.BearCourseListActivity;
import com.lordara.lordara.ui.bear.BearCourseStudentActivity;
import com.lordara.lordara.ui.bear.BearCourseMediaActivity;
import com.lordara.lordara.ui.bear.BearEnrollActivity;
import com.lordara.lordara.ui.bear.BearOrderInfoActivity;
import com.lordara.lordara.ui.bear.BearOrderListActivity;
import com.lordara.lordara.ui.bear.BearOrderRefundActivity;
import com.lordara.lordara.ui.bear.BearPayActivity;
import com.lordara.lordara.ui.bear.BearPayResultActivity;
import com.lordara.lordara.ui.bear.VoucherTabActivity;
import com.lordara.lordara.ui.course.CourseInfoActivity;
import com.lordara.lordara.ui.course.CourseProgressActivity;
import com.lordara.lordara.ui.teacher.BearTeacherCourseCardActivity;
import com.lordara.lordara.ui.order.OrderAllListActivity;
import com.lordara.lordara.ui.teacher.BearTeacherRecordActivity;
import com.lordara.lordara.ui.user.UserInfoActivity;
import com.lordara.lordara.view.list.PullMoreListFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Camp courses, orders and vouchers. */
@RunWith(AppTestRunner.class)
public class CourseJobsTest {

	private static String nextName(Activity a) {
		// getNextStartedActivity removes the intent from the queue, so each call sees the next
		// one, and a drained queue gives null.
		Intent i = shadowOf(a).getNextStartedActivity();
		// An explicit intent yields its short class name, which starts with a dot for a class
		// inside the app package; an implicit one yields action and data, such as
		// "android.intent.action.DIAL tel:4000000000".
		return i == null ? null : i.getComponent() == null ? i.getAction() + " " + i.getData() : i.getComponent().getShortClassName();
	}

	/** True when a visible TextView under root holds text. */
	private static boolean shows(View root, String text) {
		// Unlike isShown, this checks visibility at each level it descends, so any invisible or
		// gone view hides its whole subtree.
		if (root.getVisibility() != View.VISIBLE) {
			return false;
		}
		// A match needs only to contain the text, not equal it.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			if (shows(((ViewGroup) root).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	private static String text(View root, int id) {
		return Screens.text(root, id); // "" while a loading view stands in for the content
	}

	/** The list of a screen or page once it holds more than n items (rows and the footer). */
	private static ListView list(View root, int n) throws InterruptedException {
		// n counts the footer too: n = 1 waits for at least one row plus the footer.
		until(() -> root.findViewById(R.id.pull_frame) != null && list(root).getAdapter().getCount() > n);
		return list(root);
	}

	private static ListView list(View root) {
		return ((PullMoreListFrame) root.findViewById(R.id.pull_frame)).getListView();
	}

	/** Row pos of a list as its adapter draws it. */
	private static View row(ListView l, int pos) {
		// The view is built fresh from the adapter rather than taken from the screen, and clicks
		// on it reach the listeners the adapter binds.
		return l.getAdapter().getView(pos, null, l);
	}

	/**
	 * The latest dialog must be an AlertDialog, or the cast throws.
	 */
	private static void confirmDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static Fragment page(FragmentActivity a, String key, int value) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// A fragment without the key reads as -1; null is returned when no fragment matches.
			if (f.getArguments() != null && f.getArguments().getInt(key, -1) == value) {
				return f;
			}
		}
		return null;
	}

	private static JsonObject order(User u) {
		synchronized (StubServer.store()) {
			List<JsonObject> l = StubServer.store().where("orders", "buyer_id", u.ui);
			// The order added last is the one just created.
			return l.isEmpty() ? null : l.get(l.size() - 1);
		}
	}

	private static long status(JsonObject o) {
		synchronized (StubServer.store()) {
			// o is the live stored object, so this sees every later change to its status.
			return o.get("status").getAsLong();
		}
	}

	/** Payment can't be made here: the test alone marks the stored order paid. */
	private static void markPaid(JsonObject o) {
		synchronized (StubServer.store()) {
			// 3 is the paid status that the paid-order screens below expect.
			o.addProperty("status", 3);
		}
	}

	/**
	 * Enrols members in issue of camp 1 as the camp page does (BearEnrollActivity, Alipay): the
	 * pay stand-in answers unpaid, so the result screen says payment failed. Returns the order.
	 */
	private static JsonObject enroll(User u, String issue, String... names) throws Exception {
		ArrayList<BearEnrollInfo> members = new ArrayList<>();
		for (String n : names) {
			BearEnrollInfo m = new BearEnrollInfo();
			m.name = n;
			m.phone = "13900000000";
			// The suffix is the member's position, so two members get different id numbers ending
			// 0 and 1.
			m.idcn = "11010120100101001" + members.size();
			members.add(m);
		}
		BearEnrollActivity a = open(BearEnrollActivity.class, new Intent().putExtra("issue", issue).putExtra("activity_id", "1")
				.putExtra("price", 1999f).putParcelableArrayListExtra("members", members));
		// Confirming creates the order and starts payment.
		a.findViewById(R.id.confirm_button).performClick();
		until(a::isFinishing);
		// Result 2 goes with the payment-failed screen checked next.
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("result", 0));
		Activity result = next(a);
		assertTrue(result instanceof BearPayResultActivity && shows(result, "支付失败!"));
		JsonObject o = order(u);
		// A new order is unpaid, with status 1.
		assertEquals(1, status(o));
		return o;
	}

	private static CourseInfoActivity course(JsonObject o) throws InterruptedException {
		CourseInfoActivity a = open(CourseInfoActivity.class, new Intent().putExtra("id", o.get("order_id").getAsString()));
		// The course screen is ready once its tab strip holds all five tabs.
		until(() -> a.findViewById(R.id.tabs) != null && ((TabLayout) a.findViewById(R.id.tabs)).getTabCount() == 5);
		return a;
	}

	@Test
	public void myCoursesListOnlyPaidCoursesAndOpenOne() throws Exception {
		User u = TestAccounts.signIn("13800000050");
		JsonObject o = enroll(u, "1", "小明");
		// An unpaid order's course is not listed, so only the empty view shows.
		BearCourseListActivity unpaid = open(BearCourseListActivity.class, null);
		until(() -> shows(unpaid, "空空如也"));
		assertTrue(shows(unpaid, "空空如也"));

		markPaid(o);
		BearCourseListActivity a = open(BearCourseListActivity.class, null);
		// One row plus the footer is enough.
		ListView l = list(a.getWindow().getDecorView(), 1);
		View row = row(l, 0);
		assertEquals("贝尔生存训练营 第1期", text(row, R.id.course_title_text));
		assertEquals("北京•怀柔", text(row, R.id.course_place_text));
		l.performItemClick(row, 0, 0);
		Activity info = next(a);
		until(() -> ((TabLayout) info.findViewById(R.id.tabs)).getTabCount() == 5);
		assertEquals("贝尔生存训练营 第1期", text(info.getWindow().getDecorView(), R.id.course_info_name_text));
		info.findViewById(R.id.contact_button).performClick();
		// The contact button dials the number through an implicit intent.
		assertEquals(Intent.ACTION_DIAL + " tel:4000000000", nextName(info));
		// an unfinished course has no certificate or media yet (first drop the screens started
		// earlier: the enrol screen's finish opens the main tabs)
		while (nextName(info) != null) {
		}
		TabLayout tabs = info.findViewById(R.id.tabs);
		// Tab 3 of an unfinished course gives only a toast.
		tabs.getTabAt(3).select();
		assertEquals("课程未完结", ShadowToast.getTextOfLatestToast());
		tabs.getTabAt(4).select();
		// Tab 4 starts nothing and leaves the first tab selected.
		assertEquals(0, tabs.getSelectedTabPosition());
		assertEquals(null, nextName(info));
	}

	@Test
	public void fillStudentProfileAndReadNotice() throws Exception {
		User u = TestAccounts.signIn("13800000051");
		JsonObject o = enroll(u, "1", "小明");
		markPaid(o);
		CourseInfoActivity a = course(o);
		// For a paid course the profile dialog opens by itself.
		until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		View next = d.findViewById(R.id.course_infomation_next_text);
		// The parent name is filled in from the enrolled member.
		assertEquals("小明", text(d.getWindow().getDecorView(), R.id.course_infomation_parent_name_edit));
		next.performClick();
		d.findViewById(R.id.course_infomation_parent_clothes_text).performClick();
		// The size choices open in a popup window, and the first option is taken.
		View size = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.course_clothes_text0);
		size.performClick();
		next.performClick();
		next.performClick();
		// The third tap on next, with the emergency contact still empty, is refused.
		assertEquals("输入紧急联系人姓名", ShadowToast.getTextOfLatestToast());
		((TextView) d.findViewById(R.id.course_infomation_urgent_contact_name_edit)).setText("大明");
		((TextView) d.findViewById(R.id.course_infomation_urgent_contact_relation_edit)).setText("父亲");
		((TextView) d.findViewById(R.id.course_infomation_urgent_contact_phone_edit)).setText("13900000001");
		next.performClick();
		next.performClick();
		// The last two taps on next submit the survey, and the dialog closes.
		until(() -> !d.isShowing());
		synchronized (StubServer.store()) {
			JsonObject survey = StubServer.store().where("surveys", "ui", u.ui).get(0).getAsJsonObject("survey");
			assertEquals("小明", survey.getAsJsonObject("buy_insurance").getAsJsonObject("adult_info").get("name").getAsString());
			// The saved size is the text of the option tapped.
			assertEquals(((TextView) size).getText().toString(), survey.getAsJsonObject("clothing").get("adult_size").getAsString());
			assertEquals("13900000001", survey.getAsJsonObject("urgency_linkman").get("phone").getAsString());
		}
		assertTrue(shows(a, "13900000001"));
		// the notice tab: meeting point, shuttle and teachers
		until(() -> shows(a, "王教练") && shows(a, "京A00000"));
		assertTrue(shows(a, "东直门东直门地铁站B口"));
	}

	@Test
	public void followCourseProgress() throws Exception {
		User u = TestAccounts.signIn("13800000052");
		JsonObject o = enroll(u, "1", "小明");
		markPaid(o);
		CourseInfoActivity a = course(o);
		a.findViewById(R.id.progress_button).performClick();
		Activity p = next(a);
		assertTrue(p instanceof CourseProgressActivity);
		// The wait covers the day's text and both photo captions, as they load separately.
		until(() -> shows(p, "第一天：营地集合，搭建帐篷。") && shows(p, "集合合影") && shows(p, "搭建帐篷"));
		assertTrue(shows(p, "第一天：营地集合，搭建帐篷。") && shows(p, "集合合影"));
		// the group of photos shows its photos; a tap opens them all
		p.findViewById(R.id.item_course_progress_image_iv1).performClick();
		Intent photos = shadowOf(p).getNextStartedActivity();
		// The viewer receives both photos of the group and opens at index 1, the one tapped.
		assertEquals(2, photos.getStringArrayListExtra("imageList").size());
		assertEquals(1, photos.getIntExtra("position", -1));
	}

	@Test
	public void certificateFeedbackAndMediaOfAFinishedCourse() throws Exception {
		User u = TestAccounts.signIn("13800000053");
		// Issue 2 is a finished course, here with two members.
		JsonObject o = enroll(u, "2", "小明", "小红");
		markPaid(o);
		CourseInfoActivity a = course(o);
		View root = a.getWindow().getDecorView();
		until(() -> text(root, R.id.card_no_text).length() > 0);
		assertEquals("贝尔生存训练营 第2期 • 第二期", text(root, R.id.card_title_text));
		// Member names are joined by a comma with no space.
		assertEquals("小明,小红", text(root, R.id.name_text));
		// The card number is "BC2-" followed by the order id.
		assertEquals("编号:BC2-" + o.get("order_id").getAsString(), text(root, R.id.card_no_text));
		root.findViewById(R.id.course_info_bottom_feedback_tv).performClick();
		assertEquals(".ui.webview.FeedBackWebViewActivity", nextName(a));
		TabLayout tabs = a.findViewById(R.id.tabs);
		tabs.getTabAt(2).select();
		// Tab 2 only reports that no live stream exists.
		assertEquals("暂无课程直播", ShadowToast.getTextOfLatestToast());
		tabs.getTabAt(4).select();
		// Tab 4 of a finished course opens the media screen.
		Activity media = next(a);
		assertTrue(media instanceof BearCourseMediaActivity);
		// The grid is out of the window while the loading view shows.
		until(() -> media.findViewById(R.id.asset_grid) != null
				&& ((android.widget.GridView) media.findViewById(R.id.asset_grid)).getAdapter().getCount() == 2);
		assertEquals(2, ((android.widget.GridView) media.findViewById(R.id.asset_grid)).getAdapter().getCount());
	}

	@Test
	public void instructorRecordFromTheTeachersProfile() throws Exception {
		User u = TestAccounts.signIn("13800000054");
		// The course's teacher is the profile opened next.
		markPaid(enroll(u, "2", "小明")); // a finished course: the card is the student's
		// the course teacher (id 1) is a certified leader
		UserInfoActivity a = open(UserInfoActivity.class, new Intent().putExtra("ui", 1));
		android.support.v7.widget.RecyclerView rv = a.findViewById(R.id.user_info_recyclerView);
		until(() -> rv.getAdapter().getItemCount() == 5); // header, tags, leader, notes, posts
		until(() -> { // scrolled again while later answers rebind the list
			rv.scrollToPosition(2);
			return a.findViewById(R.id.userinfo_teacher_record_iv) != null;
		});
		// the row's views, held: the list may rebind (and detach them) as later answers arrive
		View card = a.findViewById(R.id.userinfo_teacher_crad_iv);
		View lessons = a.findViewById(R.id.userinfo_teacher_bear_iv);
		a.findViewById(R.id.userinfo_teacher_record_iv).performClick();
		Activity r = next(a);
		assertTrue(r instanceof BearTeacherRecordActivity);
		assertTrue(shows(r, "王教练") && shows(r, "十年野外教学经验"));
		// Index 2 is the right-hand drawable.
		assertNotNull(((TextView) r.findViewById(R.id.bear_teacher_name_tv)).getCompoundDrawables()[2]); // 男
		lessons.performClick();
		// The lessons view opens a web page whose url starts with StubServer's base.
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("url").startsWith(StubServer.base() + "/lordara-h5/web-leader-course-list/"));
		card.performClick();
		Activity c = next(a);
		assertTrue(c instanceof BearTeacherCourseCardActivity);
		View root = c.getWindow().getDecorView();
		until(() -> text(root, R.id.card_no_text).length() > 0);
		// The card shows the student enrolled above.
		assertEquals("小明", text(root, R.id.name_text));
		assertEquals("贝尔生存训练营 第2期 • 第二期", text(root, R.id.card_title_text));
	}

	@Test
	public void viewOrdersAndTryToPayAnUnpaidOne() throws Exception {
		User u = TestAccounts.signIn("13800000055");
		JsonObject o = enroll(u, "1", "小明");
		String no = o.get("order_id").getAsString();
		OrderAllListActivity a = open(OrderAllListActivity.class, null);
		// The unpaid tab is the page whose type argument is 1.
		a.findViewById(R.id.wait_pay_button).performClick();
		ListView l = list(page(a, "type", 1).getView(), 1);
		until(() -> shows(row(l, 0), "贝尔生存训练营"));
		View row = row(l, 0);
		assertEquals("待支付", text(row, R.id.order_status_text));
		assertTrue(shows(row, "贝尔生存训练营"));
		row.findViewById(R.id.pay_button).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		// Paying opens a web page carrying the order id and type; the order itself stays unpaid.
		assertTrue(pay.getStringExtra("url").contains("/shop-mobile/web-pay/index.html?order-id=" + no + "&order-type=course"));
		assertEquals(1, status(o));
		row.findViewById(R.id.item_layout).performClick();
		BearOrderInfoActivity info = (BearOrderInfoActivity) next(a);
		until(() -> shows(info, "订单号：" + no));
		assertTrue(shows(info, "待支付"));
		info.findViewById(R.id.pay_button).performClick();
		assertTrue(shadowOf(info).getNextStartedActivity().getStringExtra("url").contains("order-id=" + no));
		assertEquals(1, status(o));
		// paid orders are not listed as waiting for payment
		markPaid(o);
		OrderAllListActivity b = open(OrderAllListActivity.class, null);
		// Once paid, the order appears under type 2 as paid.
		assertEquals("已支付", text(row(list(page(b, "type", 2).getView(), 1), 0), R.id.order_status_text));
	}

	@Test
	public void cancelAnUnpaidOrderAndAskForARefundOfAPaidOne() throws Exception {
		User u = TestAccounts.signIn("13800000056");
		JsonObject unpaid = enroll(u, "1", "小明");
		OrderAllListActivity a = open(OrderAllListActivity.class, null);
		// The type 0 page lists the unpaid order.
		ListView l = list(page(a, "type", 0).getView(), 1);
		row(l, 0).findViewById(R.id.cancel_button).performClick();
		confirmDialog();
		// A cancelled order's status becomes 10.
		until(() -> status(unpaid) == 10);
		assertEquals(10, status(unpaid));

		JsonObject paid = enroll(u, "1", "小明");
		markPaid(paid);
		BearOrderInfoActivity info = open(BearOrderInfoActivity.class, new Intent().putExtra("ori", paid.get("order_id").getAsString()));
		until(() -> shows(info, "支付完成"));
		info.findViewById(R.id.refund_button).performClick();
		BearOrderRefundActivity refund = (BearOrderRefundActivity) next(info);
		refund.findViewById(R.id.confirm_button).performClick();
		// An empty reason is refused before anything is sent.
		assertEquals("请先填写退款原因", ShadowToast.getTextOfLatestToast());
		((TextView) refund.findViewById(R.id.edit_text)).setText("孩子生病");
		refund.findViewById(R.id.confirm_button).performClick();
		until(refund::isFinishing);
		assertEquals(1, shadowOf(refund).getResultIntent().getIntExtra("result", 0));
		synchronized (StubServer.store()) {
			// A refund request sets status 6 and stores the reason given.
			assertEquals(6, paid.get("status").getAsInt());
			assertEquals("孩子生病", paid.get("refund_description").getAsString());
		}
	}

	@Test
	public void claimAVoucher() throws Exception {
		User u = TestAccounts.signIn("13800000057");
		VoucherTabActivity a = open(VoucherTabActivity.class, null);
		// Two offers are waiting to be claimed before the first claim.
		until(() -> text(a.getWindow().getDecorView(), R.id.get_button).equals("领取优惠券(2)"));
		assertEquals("未使用(0)", text(a.getWindow().getDecorView(), R.id.unused_button));
		a.findViewById(R.id.get_button).performClick();
		// The offer page has position 3; n = 2 waits for both offers plus the footer.
		ListView offers = list(page(a, "position", 3).getView(), 2);
		row(offers, 0).findViewById(R.id.get_button).performClick();
		until(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (StubServer.store()) {
			assertEquals(1, StubServer.store().where("my_vouchers", "ui", u.ui).size());
		}
		assertEquals("未使用(1)", text(a.getWindow().getDecorView(), R.id.unused_button));
		// Claiming moves one offer into the unused count.
		assertEquals("领取优惠券(1)", text(a.getWindow().getDecorView(), R.id.get_button));
		a.findViewById(R.id.unused_button).performClick();
		// Two items here means one voucher plus the footer.
		assertEquals(2, list(page(a, "position", 0).getView(), 1).getAdapter().getCount());
	}

	@Test
	public void oldOrderListPayScreenLeavesTheOrderUnpaid() throws Exception {
		User u = TestAccounts.signIn("13800000058");
		JsonObject o = enroll(u, "1", "小明");
		BearOrderListActivity a = open(BearOrderListActivity.class, null);
		View row = row(list(a.getWindow().getDecorView(), 1), 0);
		assertEquals("待支付", text(row, R.id.order_status_text));
		row.findViewById(R.id.pay_button).performClick();
		BearPayActivity pay = (BearPayActivity) next(a);
		pay.findViewById(R.id.wallet_radio).performClick();
		pay.findViewById(R.id.confirm_button).performClick();
		// The wallet refuses payment for lack of balance.
		until(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		pay.findViewById(R.id.weixin_radio).performClick();
		pay.findViewById(R.id.confirm_button).performClick();
		// The WeChat option fails at once, as no client is installed.
		assertEquals("您没有安装微信客户端", ShadowToast.getTextOfLatestToast());
		pay.findViewById(R.id.alipay_radio).performClick();
		pay.findViewById(R.id.confirm_button).performClick();
		until(pay::isFinishing);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// The Alipay path ends in failure with result 2, and the order stays at status 1.
		assertEquals(2, shadowOf(pay).getResultIntent().getIntExtra("result", 0));
		assertEquals(1, status(o));
	}

	/** Each classmate's row shows the age from their saved birthday and how many camp courses they have paid for. */
	@Test
	public void classmatesShowAgeAndCourseCount() throws Exception {
		String[] names = {"同学甲", "同学乙"};
		for (int i = 0; i < 2; i++) {
			User u = TestAccounts.signIn("1380000010" + (3 + i));
			// Birthdays fall 30 and 25 years plus 10 days ago, so this year's birthday has already
			// passed and the ages shown are exactly 30 and 25. The value is in epoch seconds.
			long born = LocalDate.now().minusYears(30 - 5 * i).minusDays(10).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
			TestAccounts.post("/users/mine/edit/", "tk", u.tk, "un", names[i], "birthday", "" + born);
			// The first classmate pays for issues 1 and 2, the second only for issue 1.
			for (int issue = 1; issue <= 2 - i; issue++) {
				markPaid(enroll(u, "" + issue, names[i]));
			}
		}
		// A third account views the classmates of course 1.
		TestAccounts.signIn("13800000105");
		Activity a = open(BearCourseStudentActivity.class, new Intent().putExtra("courseId", "1"));
		ListView l = list(a.getWindow().getDecorView(), 2);
		List<String> rows = new ArrayList<>();
		// The last item is the footer, so it is skipped.
		for (int i = 0; i < l.getAdapter().getCount() - 1; i++) {
			View row = row(l, i);
			rows.add(text(row, R.id.username_text) + " " + text(row, R.id.age_text) + " " + text(row, R.id.content_text));
		}
		// The collected rows are printed if the check fails.
		assertTrue(rows.toString(), rows.contains("同学甲 年龄：30 露营次数：2") && rows.contains("同学乙 年龄：25 露营次数：1"));
	}

	/** A friend request sent from a classmate's row leaves that row's add button checked and disabled. */
	@Test
	public void addClassmateAsFriend() throws Exception {
		User mate = TestAccounts.signIn("13800000202");
		TestAccounts.post("/users/mine/edit/", "tk", mate.tk, "un", "学友小林");
		markPaid(enroll(mate, "1", "小林"));
		User me = TestAccounts.signIn("13800000203");
		Activity a = open(BearCourseStudentActivity.class, new Intent().putExtra("courseId", "1"));
		ListView l = list(a.getWindow().getDecorView(), 1);
		int at = 0;
		// The loop has no bound: the row must be present, or a bad position throws.
		while (!text(row(l, at), R.id.username_text).equals("学友小林")) {
			at++;
		}
		row(l, at).findViewById(R.id.add_friend).performClick();
		Activity apply = next(a);
		// The right button sends the friend request.
		apply.findViewById(R.id.right_button).performClick();
		until(apply::isFinishing);
		synchronized (StubServer.store()) {
			// The request is stored from me to the classmate with state 0.
			assertEquals(1, StubServer.store().where("friends", "ui", me.ui, "to", mate.ui, "state", 0).size());
		}
		// A freshly built row shows the request already sent.
		CheckedTextView add = (CheckedTextView) row(l, at).findViewById(R.id.add_friend);
		assertTrue(add.isChecked() && !add.isEnabled());
	}
}
