/*
 * Drives the app's start and home flows end to end under Robolectric against the stub server: each
 * test signs in a test account or launches the app, taps views, pumps the main looper until an
 * asynchronous answer shows, then follows the started intent into the next screen. The helpers
 * share the application's queue of started activities. started() empties it, so tests call it once
 * before a tap to drop earlier starts and once after to read what the tap started. Tests that add
 * versions, records or sales to StubServer.store() hold its lock while doing so and remove them in
 * finally blocks.
 */
package com.lordara.lordara.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordara.lordara.AppStart;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.bean.SeckillContentBean;
import com.lordara.lordara.bean.SeckillContentSaleInfoBean;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.helper.SeckillGoodsDataHelper;
import com.lordara.lordara.model.User;
import com.lordara.lordara.service.UpdateService;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.base.ReUpdateActivity;
import com.lordara.lordara.ui.bear.BearEnrollActivity;
import com.lordara.lordara.ui.bear.BearPayResultActivity;
import com.lordara.lordara.ui.discovery.IqiyiWebViewActivity;
import com.lordara.lordara.ui.discovery.MediaActivity;
import com.lordara.lordara.ui.discovery.MediaGridActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.home.WebViewInterface;
import com.lordara.lordara.ui.msg.MsgActivity;
import com.lordara.lordara.ui.order.OrderAllListActivity;
import com.lordara.lordara.ui.photo.ImagePagerActivity;
import com.lordara.lordara.ui.youji.YoujiListActivity;
import com.lordara.lordara.view.list.PullMoreListFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Jobs of the start path and home: launch and tabs, update, home board, seckill, shop, camps, media. */
@RunWith(AppTestRunner.class)
public class StartJobsTest {

	/**
	 * Unlike Screens.until, this sleeps and idles before the first check and reports whether done
	 * held, so assertTrue(waitFor(...)) fails after 100 rounds of 50 ms, about 5 s, and
	 * assertFalse(waitFor(...)) passes only after polling the full 5 s without done ever holding.
	 */
	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** The shown TextView whose text contains s, or null. */
	static TextView text(View v, String s) {
		// Depth-first search. A match must contain s and be shown, so a hidden label with that
		// text is passed over and the search goes on. The first match in child order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s) && v.isShown()) {
			return (TextView) v;
		}
		// The instanceof test is rechecked each round, so a leaf that is not a TextView ends the
		// loop at once and yields null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = text(((ViewGroup) v).getChildAt(i), s);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static boolean toast(String s) {
		// Exact match, not contains. With no toast yet the latest text is null and the result is
		// false; s is the receiver, so that null raises nothing.
		return s.equals(ShadowToast.getTextOfLatestToast());
	}

	/** The last activity started since the previous call. */
	private static Intent started() {
		// Each getNextStartedActivity call removes one intent, so looping to null drains the
		// queue. Earlier starts are discarded, and null comes back when nothing started since the
		// previous drain.
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			last = i;
		}
		return last;
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		// buildActivity would build c whatever the intent names, so this check makes a tap that
		// started a different screen fail here, with both class names shown. A null intent fails
		// too.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static MainActivity main(String phone) throws Exception {
		// Sign-in comes before setup so the screen's create and resume see the account.
		TestAccounts.signIn(phone);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Taps a Discovery header tile and returns what it starts. */
	private static Intent tile(MainActivity main, int id) {
		// Shows the Discovery tab and idles so fragment 1, the one this tab shows, has its view.
		main.findViewById(R.id.discovery_radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Drops starts caused by the tab switch, so the return holds only the tile's start, or
		// null if the tile started nothing.
		started();
		main.fragments.get(1).getView().findViewById(id).performClick();
		return started();
	}

	/** The object a web page reaches as lordaRaJs. */
	private static WebViewInterface js(BearX5WebViewActivity page) {
		// The page's web_view is the SDK's own WebView. Its getView() gives the platform view,
		// whose shadow returns the object the page registered under that name.
		View web = ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.web_view)).getView();
		return (WebViewInterface) shadowOf((android.webkit.WebView) web).getJavascriptInterface("lordaRaJs");
	}

	@Test
	public void launchLandsOnTabsThatSwitch() throws Exception {
		// AppStart.launch returns the main screen; the wait holds until the home fragment's board
		// text has loaded.
		final MainActivity main = (MainActivity) AppStart.launch();
		final View home = main.fragments.get(0).getView();
		assertTrue(waitFor(() -> text(home, "户外装备商城") != null));
		int[] radios = {R.id.discovery_radio, R.id.mycenter_radio, R.id.home_radio};
		// shown[i] is the only fragment expected visible after tapping radios[i]. Discovery shows
		// 1, my-center shows 2, and home shows 0, which ends the loop back on home.
		int[] shown = {1, 2, 0};
		for (int i = 0; i < 3; i++) {
			main.findViewById(radios[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int f = 0; f < 3; f++) {
				assertEquals("tab " + f, f == shown[i], main.fragments.get(f).isVisible());
			}
		}
		// a tap before the note categories arrive opens nothing (and asks for them again)
		final Intent[] tapped = new Intent[1];
		// The holder array lets the lambda keep the intent. waitFor re-taps the tile each round
		// until a tap starts something.
		assertTrue(waitFor(() -> (tapped[0] = tile(main, R.id.discovery_strategy_layout)) != null));
		Intent notes = tapped[0];
		assertEquals(YoujiListActivity.class.getName(), notes.getComponent().getClassName());
		// The default of 0 makes a missing category extra fail rather than pass.
		assertEquals(3, notes.getIntExtra("category_id", 0));
	}

	@Test
	public void messageBadgeShowsUnreadAndStaysClearedOnceOpened() throws Exception {
		User me = TestAccounts.signIn("13800000017");
		MsgNumCacheUtil.detoryInstance(); // its static cache may still point at an earlier test's files
		// Posts an enrolment for this account straight to the stub server before the main screen
		// is built.
		TestAccounts.post("/bearcamp/enroll", "token", me.tk, "activity_id", "1", "issue", "1", "members", "[{\"name\":\"a\"}]");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.mycenter_radio).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View my = c.get().fragments.get(2).getView();
		final View badge = my.findViewById(R.id.msg_red_text);
		// The unread badge on the my-center tab must turn visible.
		assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE));
		// Clears earlier starts so the next check sees only the message screen's start.
		started();
		my.findViewById(R.id.msg_layout).performClick();
		assertEquals(MsgActivity.class.getName(), started().getComponent().getClassName());
		// Pausing and resuming runs the resume path again. The badge must then stay hidden for the
		// whole wait.
		c.pause().resume();
		assertFalse(waitFor(() -> badge.getVisibility() == View.VISIBLE));
	}

	/** Publishes version 2 on the server (with a download that is not a signed package). */
	private static JsonObject publish(int force) throws Exception {
		// The version record says version 2, and force comes from the caller: the tests use 0 for
		// an optional update and 1 for a forced one.
		JsonObject v = new JsonObject();
		v.addProperty("ost", "android");
		v.addProperty("version", 2);
		v.addProperty("name", "2.0.0");
		v.addProperty("description", "新版本");
		v.addProperty("force", force);
		v.addProperty("url", StubServer.base() + "/files/lordara-2.apk");
		// The download bytes and the version record go in under one lock, so the stub never holds
		// the version without its file. The stored object is returned so unpublish can remove that
		// same entry.
		synchronized (StubServer.store()) {
			StubServer.store().files.put("lordara-2.apk", "not a package".getBytes("UTF-8"));
			return StubServer.store().add("versions", "id", v);
		}
	}

	private static void unpublish(JsonObject v) {
		synchronized (StubServer.store()) {
			StubServer.store().remove("versions", Collections.singletonList(v));
		}
		// Also clears the cached app version, so a later test does not find version 2 in the
		// cache.
		ACacheUtil.getInstance().saveAppVersion(null);
	}

	/** Starts the main screen and waits for the update dialog it shows. */
	private static AlertDialog updateDialog(MainActivity main) throws InterruptedException {
		// Advances the main looper's clock by 600 ms so delayed posts run, then polls until some
		// alert dialog exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void updateIsOfferedDownloadedAndRefusedUnsigned() throws Exception {
		JsonObject v = publish(0);
		try {
			updateDialog(Robolectric.buildActivity(MainActivity.class).setup().get()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Accepting the offer starts a service. Robolectric only records that start, so the
			// test reads the intent here and runs UpdateService by hand.
			Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(StubServer.base() + "/files/lordara-2.apk", download.getStringExtra("url"));
			Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
			final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Done once notification 0 exists and its content intent targets ReUpdateActivity.
			// Because the package is not valid, the install path must end in that notification.
			assertTrue(waitFor(() -> {
				Notification n = shadowOf(nm).getNotification(0);
				return n != null && shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()
						.equals(ReUpdateActivity.class.getName());
			}));
			// No activity may have started, so the unsigned file never reaches an install screen.
			assertNull(started());
		} finally {
			unpublish(v);
		}
	}

	@Test
	public void aForcedUpdateCannotBeDismissedAndRefusingItClosesTheApp() throws Exception {
		JsonObject v = publish(1);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			AlertDialog dialog = updateDialog(main);
			// With force 1 the dialog cannot be cancelled. The negative button is the only way
			// out, and it must finish the main screen.
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(main.isFinishing());
		} finally {
			unpublish(v);
		}
	}

	@Test
	public void homeBoardShowsNotesAndOpensWebCards() throws Exception {
		MainActivity main = main("13800000011");
		final View home = main.fragments.get(0).getView();
		assertTrue(waitFor(() -> text(home, "户外攻略") != null));
		// scrolled to the end, the list keeps each board once
		android.widget.ListView list = ((PullMoreListFrame) home.findViewById(R.id.pull_frame)).getListView();
		TestAccounts.settle();
		int boards = list.getAdapter().getCount();
		// One list height per board is enough to reach the end, so any load-more runs. After
		// settling, the count must not have grown from duplicate boards.
		for (int i = 0; i < boards; i++) {
			list.scrollListBy(list.getHeight());
		}
		TestAccounts.settle();
		assertEquals(boards, list.getAdapter().getCount());
		// Back at the top so the shop card's views are laid out again. The click goes to the
		// label's grandparent, the card itself.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		started();
		((View) text(home, "户外装备商城").getParent().getParent()).performClick();
		BearX5WebViewActivity page = open(BearX5WebViewActivity.class, started());
		assertEquals("/shop-mobile/web-new-main/index.html", page.getIntent().getStringExtra("url"));
	}

	@Test
	public void seckillGoodsOpenTheirPageWhosePaymentStaysUnpaid() throws Exception {
		MainActivity main = main("13800000012");
		final View home = main.fragments.get(0).getView();
		// The frame is null until the home view inflates. Each round selects row 2, which brings
		// the seckill row into view so its price text gets created.
		assertTrue(waitFor(() -> {
			PullMoreListFrame frame = (PullMoreListFrame) home.findViewById(R.id.pull_frame);
			if (frame != null) {
				frame.getListView().setSelection(2);
			}
			return text(home, "¥59") != null;
		}));
		started();
		((RecyclerView) home.findViewById(R.id.item_seckill_goods_rv)).getChildAt(0).performClick();
		BearX5WebViewActivity page = open(BearX5WebViewActivity.class, started());
		assertEquals(StubServer.base() + "/shop-mobile/web-product-info/index.html?id=1", page.getIntent().getStringExtra("url"));
		// The bridge answers "1" for pay_way 2. The payment then fails with a toast, the page
		// stays open, and nothing starts.
		assertEquals("1", js(page).pay("{\"pay_way\":\"2\",\"out_trade_no\":\"S1\",\"order_price\":\"59\"}"));
		assertTrue(waitFor(() -> toast("支付失败")));
		assertFalse(page.isFinishing());
		assertNull(started());
	}

	/** Two sale items of the same goods each keep the price of their own sale rule. */
	@Test
	public void saleItemsSharingGoodsKeepTheirOwnPrices() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// Times are in seconds: the sale runs from 10 days ago to a day ahead. Both entries name
		// goods 1, one under sale 1 and one under sale 9.
		String content = "{\"is_on\":1,\"start_time\":" + (now - 10 * 86400) + ",\"end_time\":" + (now + 86400)
				+ ",\"sale_array\":[{\"sale_id\":\"1\",\"goods_id\":\"1\"},{\"sale_id\":\"9\",\"goods_id\":\"1\"}]}";
		JsonObject record = new JsonObject(), sale = new JsonObject();
		// The title carries the current year and month so it names this month's seckill record.
		record.addProperty("title", "shop_activity_sec_kill_" + new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date()));
		record.addProperty("content", content);
		sale.addProperty("id", "9");
		sale.addProperty("type", 3);
		// Sale 9 is added with its own parameters, so its item must get a price that differs from
		// sale 1's.
		sale.addProperty("parameters", "{\"x\":0.5}");
		synchronized (StubServer.store()) {
			StubServer.store().add("records", "id", record);
			StubServer.store().all("sales").add(sale);
		}
		try {
			List<List<SeckillContentBean>> got = seckill(Robolectric.buildActivity(Activity.class).setup().get());
			assertTrue(waitFor(() -> !got.isEmpty()));
			List<SeckillContentSaleInfoBean> items = got.get(0).get(0).getSale_array();
			// Same goods, different prices: item 0 keeps 59 under sale 1, and item 1 gets 49.5
			// under sale 9.
			assertEquals(59f, items.get(0).getGoodsInfo().getGoodsSalePrice(), 0.001f);
			assertEquals(49.5f, items.get(1).getGoodsInfo().getGoodsSalePrice(), 0.001f);
		} finally {
			synchronized (StubServer.store()) {
				StubServer.store().remove("records", Collections.singletonList(record));
				StubServer.store().remove("sales", Collections.singletonList(sale));
			}
		}
	}

	/** When the network drops after the sale records load, the goods requests fail and the caller hears of it. */
	@Test
	public void aFailedGoodsRequestEndsTheSeckillLoad() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		List<List<SeckillContentBean>> got = seckill(host);
		// Spins while the main looper has nothing queued, at most 200 × 25 ms = 5 s. It stops once
		// the records' answer is posted, before the goods requests go out.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(25); // until the sale records' answer waits on the main thread
		}
		// With no active network the goods requests fail, and the first thing the listener gets
		// must be null.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(waitFor(() -> !got.isEmpty()));
		assertNull(got.get(0));
	}

	/** Starts the seckill load as the home screen does; the list fills with what its listener gets. */
	private static List<List<SeckillContentBean>> seckill(Activity host) {
		List<List<SeckillContentBean>> got = new ArrayList<>();
		SeckillGoodsDataHelper helper = new SeckillGoodsDataHelper(host);
		// Each delivery is appended, so got stays empty until the helper answers. Entry 0 holds
		// the first answer, which is null on failure.
		helper.setListener(got::add);
		helper.getSeckillGoodsInfoList();
		return got;
	}

	@Test
	public void shopPageOpensImagesAndOrdersThroughTheBridge() throws Exception {
		BearX5WebViewActivity page = open(BearX5WebViewActivity.class, tile(main("13800000013"), R.id.discovery_shop_layout));
		assertEquals(StubServer.base() + "/shop-mobile/web-new-main/index.html", page.getIntent().getStringExtra("url"));
		WebViewInterface js = js(page);
		// Index 1 of a two-image list must open the pager at position 1.
		js.openImage("{\"index\":1,\"images\":[\"a.jpg\",\"b.jpg\"]}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent images = started();
		assertEquals(ImagePagerActivity.class.getName(), images.getComponent().getClassName());
		assertEquals(1, images.getIntExtra("position", 0));
		// pay_way 3 answers "2" and toasts that the needed client is not installed.
		assertEquals("2", js.pay("{\"pay_way\":\"3\"}"));
		assertTrue(waitFor(() -> toast("您没有安装微信客户端")));
		// A result of "0" answers "2"; a result of "1" answers "1", opens the order list and
		// finishes the page.
		assertEquals("2", js.notifyPayReult("0"));
		assertEquals("1", js.notifyPayReult("1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OrderAllListActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void campEnrolmentPaidByAlipayStaysUnpaid() throws Exception {
		User me = TestAccounts.signIn("13800000014");
		BearX5WebViewActivity page = open(BearX5WebViewActivity.class, tile(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.lesson_layout));
		// The page's enrol call starts the enrolment form, carrying the price, camp, issue and
		// members.
		js(page).bearEnroll("{\"price\":1999,\"activity_id\":\"1\",\"issue\":\"1\",\"members\":[{\"name\":\"小明\",\"phone\":\"13800000014\"}]}");
		Intent form = started();
		BearEnrollActivity enroll = open(BearEnrollActivity.class, form);
		enroll.findViewById(R.id.alipay_radio).performClick();
		enroll.findViewById(R.id.confirm_button).performClick();
		// Confirming creates the order, and the form finishes with nothing paid.
		assertTrue(waitFor(enroll::isFinishing));
		List<JsonObject> orders;
		synchronized (StubServer.store()) {
			orders = StubServer.store().where("orders", "buyer_id", me.ui);
		}
		assertEquals(1, orders.size());
		// Exactly one order exists for this buyer, and its status is 1.
		assertEquals(1, orders.get(0).get("status").getAsInt());
		Intent result = shadowOf(enroll).getResultIntent();
		// Result 2 is what the failed-payment screen is opened for. That screen shows the same
		// order's id under "ori".
		assertEquals(2, result.getIntExtra("result", 0));
		BearPayResultActivity shown = open(BearPayResultActivity.class, started());
		assertTrue(text(shown.getWindow().getDecorView(), "支付失败!") != null);
		assertEquals(orders.get(0).get("order_id").getAsString(), shown.getIntent().getStringExtra("ori"));
		// Handing the form's result to the web page, with the form intent as the request, must
		// start the order list.
		shadowOf(page).receiveResult(form, Activity.RESULT_OK, result);
		assertEquals(OrderAllListActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void enrolmentNeedsTheAgreementAndTakesOnlyValidCodes() throws Exception {
		User me = TestAccounts.signIn("13800000015");
		Intent form = new Intent(RuntimeEnvironment.getApplication(), BearEnrollActivity.class)
				.putExtra("price", 1999f).putExtra("activity_id", "1").putExtra("issue", "1")
				.putParcelableArrayListExtra("members", new ArrayList<Parcelable>());
		BearEnrollActivity enroll = open(BearEnrollActivity.class, form);
		enroll.findViewById(R.id.alipay_radio).performClick();
		// Tapping the agreement box before confirming toggles it, and confirming then only shows
		// the agreement toast.
		enroll.findViewById(R.id.agree_box).performClick();
		enroll.findViewById(R.id.confirm_button).performClick();
		assertTrue(toast("请先勾选报名协议"));
		EditText code = (EditText) enroll.findViewById(R.id.code_edit);
		TextView price = (TextView) enroll.findViewById(R.id.priceinfo_text);
		// An unknown code leaves the price at 1999.00. CAMP50 takes 50 off, giving 1949.00, and
		// locks the code field.
		code.setText("NOPE");
		enroll.findViewById(R.id.use_code_button).performClick();
		assertTrue(waitFor(() -> toast("优惠码无效")));
		assertTrue(price.getText().toString().contains("1999.00"));
		code.setText("CAMP50");
		enroll.findViewById(R.id.use_code_button).performClick();
		assertTrue(waitFor(() -> price.getText().toString().contains("1949.00")));
		assertFalse(code.isEnabled());
		// Checking codes never places an order for this buyer.
		synchronized (StubServer.store()) {
			assertTrue(StubServer.store().where("orders", "buyer_id", me.ui).isEmpty());
		}
	}

	@Test
	public void mediaColumnsOpenTheirVideos() throws Exception {
		MediaActivity media = open(MediaActivity.class, tile(main("13800000016"), R.id.media_layout));
		final View root = media.getWindow().getDecorView();
		// Both video titles must load, one from each column, before the buttons are tapped.
		assertTrue(waitFor(() -> text(root, "如何打包背包") != null && text(root, "头灯怎么选") != null));
		started();
		// findViewById returns the first match in the tree, so this plays the first column's
		// video, whose data is v-pack-1. The more button then opens column "2".
		root.findViewById(R.id.video_play_button).performClick();
		assertEquals("v-pack-1", open(IqiyiWebViewActivity.class, started()).getIntent().getStringExtra("iqiyiData"));
		root.findViewById(R.id.more_button).performClick();
		MediaGridActivity grid = open(MediaGridActivity.class, started());
		assertEquals("2", grid.getIntent().getStringExtra("columnId"));
		final View gridRoot = grid.getWindow().getDecorView();
		assertTrue(waitFor(() -> text(gridRoot, "头灯怎么选") != null));
		// The grid's first item must open its own video, v-lamp-2.
		gridRoot.findViewById(R.id.item_layout).performClick();
		assertEquals("v-lamp-2", open(IqiyiWebViewActivity.class, started()).getIntent().getStringExtra("iqiyiData"));
	}
}
