/*
 * Drives the app's travel-note, knot and favourites screens under Robolectric against StubServer,
 * then checks both the widgets and the rows that the server's Store holds. Each test signs a phone
 * number in through signIn, which also resets the two caches. It then opens screens with open and
 * drives them by clicks and by reply, which answers the last started activity with a result.
 * Server calls finish off the main thread, so checks go through until, which polls the condition
 * and drains the main looper between tries. Store reads and writes lock the Store while they run.
 */
package com.lordara.lordara.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.model.YouJiComment;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.cache.YoujiCache;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.ui.collect.CollectTabActivity;
import com.lordara.lordara.ui.crop.UCrop;
import com.lordara.lordara.ui.home.WebViewInterface;
import com.lordara.lordara.ui.knot.KnotWebViewActivity;
import com.lordara.lordara.ui.youji.YoujiCollectActivity;
import com.lordara.lordara.ui.youji.YoujiInfoActivity;
import com.lordara.lordara.ui.youji.YoujiLikeListActivity;
import com.lordara.lordara.ui.youji.YoujiListActivity;
import com.lordara.lordara.ui.youji.YoujiPushActivity;
import com.lordara.lordara.view.list.PullMoreListFrame;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Travel notes, knots and favourites (and the old note screens), run
 * through the app's own screens against the backend stand-in.
 */
@RunWith(AppTestRunner.class)
public class YoujiJobsTest {

	/**
	 * The word filter lives on another host (WordCheckHelper): plain-http calls that leave
	 * loopback go through the stand-in as their proxy, so nothing reaches the outside.
	 */
	@Before
	public void proxyOutsideHosts() {
		// These are JVM-wide settings that HttpURLConnection reads for plain http only, so https
		// calls are not routed through StubServer's port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.port()));
	}

	@After
	public void noProxy() {
		// System properties outlive a test, so both are cleared after each one; otherwise later
		// test classes in the same JVM would keep sending plain http to the stub port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}


	@Test
	public void browseTheNotesOfACategoryFromDiscovery() throws Exception {
		signIn("13800000030");
		final MainActivity main = open(MainActivity.class, new Intent());
		main.findViewById(R.id.discovery_radio).performClick();
		// The discovery tab fills in after a server reply, so the tile is clicked inside the poll.
		// The peek check stops further clicks once an activity has started, leaving exactly one
		// intent queued.
		until(() -> {
			View tile = main.findViewById(R.id.youji_layout_story);
			if (tile != null && shadowOf(main).peekNextStartedActivity() == null) {
				tile.performClick();
			}
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		// Takes the queued intent off the queue; the category id it carries, 2 here, is what the
		// list screen is opened with.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(2, started.getIntExtra("category_id", 0));
		// The started intent is reused as it is, so the list receives the extras that the
		// discovery screen set.
		YoujiListActivity list = open(YoujiListActivity.class, started);
		until(() -> rows(list) > 0);
		// The row is built from the adapter, while text(list, ...) searches the whole window and
		// returns the first title_text found there.
		assertEquals(1, rows(list));
		assertEquals("雪山下的营地", text(row(list, 0), R.id.title_text));
		assertEquals("户外故事", text(list, R.id.title_text));
	}


	@Test
	public void readAPictureNoteFromTheList() throws Exception {
		signIn("13800000030");
		// The count is read before the screen opens, so the test can prove that opening the note
		// raises it by exactly one, both in the Store and on screen.
		long read = num(find("youjis", "id", 3), "read_num");
		YoujiListActivity list = open(YoujiListActivity.class, new Intent().putExtra("category_id", 2).putExtra("category_name", "户外故事"));
		until(() -> rows(list) > 0);
		row(list, 0).findViewById(R.id.item_layout).performClick();
		// The note's details are then looked up in the list activity's own window. The wait covers
		// both the view and the server counter, because the count is raised by a request that can
		// land after the view is drawn.
		until(() -> list.findViewById(R.id.youji_title_text) != null && num(find("youjis", "id", 3), "read_num") > read);
		assertEquals("雪山下的营地", text(list, R.id.youji_title_text));
		assertEquals("1/2", text(list, R.id.youji_info_content_images_num));
		assertEquals("清晨的营地", text(list, R.id.youji_info_content_text));
		assertEquals(String.valueOf(read + 1), text(list, R.id.read_num_text));
		assertEquals(read + 1, num(find("youjis", "id", 3), "read_num"));
	}


	@Test
	public void likeCollectAndCommentOnANote() throws Exception {
		// A second account comments first, so the panel's list holds that comment before this
		// user's own; comments on note 2 are keyed by the title youji_2.
		TestAccounts.post("/outing/comment/add", "token", TestAccounts.signIn("13800000031").tk, "title", "youji_2", "comment", "去年也去过");
		User me = signIn("13800000032");
		YoujiInfoActivity info = open(YoujiInfoActivity.class, new Intent().putExtra("youji_id", "2"));
		// The like and collect clicks are made only after the favourites answer is cached, so both
		// toggles start from the loaded state.
		collectStateLoaded();
		info.findViewById(R.id.youji_good_view).performClick();
		info.findViewById(R.id.youji_collect_view).performClick();
		// Both requests run off the main thread: the like is checked in the Store, and the collect
		// is checked through the button text, which must contain 已收藏.
		until(() -> !where("likes", "target", "youji_2", "ui", me.ui).isEmpty()
				&& text(info, R.id.collect_button).contains("已收藏"));
		assertTrue(((CheckedTextView) info.findViewById(R.id.youji_good_button)).isChecked());
		// Notes are stored as favourites of type 3, while the knot tests below use 6 for a knot
		// and 7 for a knot video.
		assertEquals(1, where("favorites", "ui", me.ui, "type", 3, "target_id", "2").size());

		info.findViewById(R.id.youji_comment_view).performClick();
		// Drains the looper so the fragment transaction started by the click is committed before
		// shown searches the fragment managers.
		idle();
		Fragment panel = shown(info, "YoujiInfoCommentFragment");
		panel.getView().findViewById(R.id.youji_info_commnet_view).performClick();
		// The editor is a PopupWindow held in a field of the panel, so its views are reached
		// through its content view, not through the activity window.
		View pop = popup(panel);
		((EditText) pop.findViewById(R.id.comment_edit)).setText("一起去赌博吧");
		pop.findViewById(R.id.send_button).performClick();
		// The first text holds a blocked word: the send is refused with a toast naming it, and
		// floors gains no row, which the count of 2 below confirms.
		until(() -> "存在敏感词[赌博]".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) pop.findViewById(R.id.comment_edit)).setText("山里的星空很美");
		pop.findViewById(R.id.send_button).performClick();
		// Three conditions are polled because the Store, the counter button and the panel's list
		// update at different times; the expected order puts the earlier comment first.
		until(() -> where("floors", "title", "youji_2").size() == 2 && text(info, R.id.youji_comment_button).trim().equals("2")
				&& comments(panel).equals("去年也去过,山里的星空很美"));
		List<JsonObject> floors = where("floors", "title", "youji_2");
		assertEquals("山里的星空很美", floors.get(1).get("comment").getAsString());
		// The sender is stored under from as the string form of the user's ui.
		assertEquals(String.valueOf(me.ui), floors.get(1).get("from").getAsString());
	}

	@Test
	public void onlyTheAuthorMayDeleteANote() throws Exception {
		User me = signIn("13800000033");
		// Note 1 is not this freshly signed-in user's, so its right button must stay GONE once the
		// screen has loaded.
		YoujiInfoActivity other = open(YoujiInfoActivity.class, new Intent().putExtra("youji_id", "1"));
		until(() -> other.findViewById(R.id.right_button) != null);
		assertEquals(View.GONE, other.findViewById(R.id.right_button).getVisibility());

		// This user's own note is created straight through the API; it is the only row under this
		// ui, so get(0) reads its id back.
		TestAccounts.post("/youji/app_create", "token", me.tk, "title", "我的第一篇", "category", "1",
				"content", "<p>正文</p>", "platform", "Android");
		final String id = where("youjis", "ui", me.ui).get(0).get("id").getAsString();
		YoujiInfoActivity mine = open(YoujiInfoActivity.class, new Intent().putExtra("youji_id", id));
		// isShown also needs every ancestor to be visible, so this waits until the screen has
		// revealed the button for the author.
		until(() -> mine.findViewById(R.id.right_button) != null && mine.findViewById(R.id.right_button).isShown());
		mine.findViewById(R.id.right_button).performClick();
		positive();
		// Deletion removes the Store row and finishes the screen; both are polled because the
		// request completes off the main thread.
		until(() -> find("youjis", "id", id) == null && mine.isFinishing());
		assertTrue(where("youjis", "ui", me.ui).isEmpty());
	}


	@Test
	public void writeAndPublishANote() throws Exception {
		User me = signIn("13800000034");
		// The list is opened with intentTag 1 and the user's own id; in this mode the right button
		// starts the writer, which the next line relies on.
		YoujiListActivity list = open(YoujiListActivity.class, new Intent().putExtra("intentTag", 1).putExtra("requestId", "" + me.ui));
		list.findViewById(R.id.right_button).performClick();
		// The intent is kept so that the writer's OK result can be handed back to the list at the
		// end.
		Intent pushIntent = shadowOf(list).getNextStartedActivity();
		YoujiPushActivity push = open(YoujiPushActivity.class, pushIntent);
		// The title and the text are edited on separate screens: each click starts one, and reply
		// answers it with a value extra.
		push.findViewById(R.id.youji_push_title_tv).performClick();
		reply(push, new Intent().putExtra("value", "周末露营记"));
		push.findViewById(R.id.txt_button).performClick();
		reply(push, new Intent().putExtra("value", "在山顶看日出"));
		push.findViewById(R.id.youji_push_cover_image_view).performClick();
		File photo = file("photo.png", "photo");
		ArrayList<String> photos = new ArrayList<>();
		photos.add(photo.getPath());
		// The picked photo comes back under SELECTED_PHOTOS, and the writer then starts the crop
		// screen. That intent is only peeked here, so that reply can consume it once the cropped
		// file exists.
		reply(push, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", photos));
		Intent crop = shadowOf(push).peekNextStartedActivity();
		// The crop output must exist before the crop result arrives, so it is written at the path
		// that UCrop.getOutput reads from the crop intent.
		File cover = write(new File(UCrop.getOutput(crop).getPath()), "cropped cover");
		reply(push, crop);
		// The category 户外资讯 is saved as category_id 4, as the assertion below checks.
		pickCategory(push, "户外资讯");
		push.findViewById(R.id.youji_bottom_send_tv).performClick();
		// Publishing uploads the cover and creates the note off the main thread, and the writer
		// finishes once that is done.
		until(() -> push.isFinishing());
		JsonObject note = where("youjis", "ui", me.ui).get(0);
		assertEquals("周末露营记", note.get("title").getAsString());
		assertEquals(4, note.get("category_id").getAsInt());
		assertTrue(note.get("content").getAsString().contains("在山顶看日出"));
		assertNotNull(TestAccounts.uploaded(note.get("cover_image").getAsString())); // compressed on the way

		// The list reloads on the writer's OK result; it was empty for this new account, so a
		// single row means the new note arrived.
		shadowOf(list).receiveResult(pushIntent, Activity.RESULT_OK, null);
		until(() -> rows(list) == 1);
		assertEquals("周末露营记", text(row(list, 0), R.id.title_text));
	}

	@Test
	public void anUnsentNoteNeedsACoverAndIsKeptAsADraft() throws Exception {
		signIn("13800000035");
		// No cover is ever picked, so the send below is refused.
		YoujiPushActivity push = open(YoujiPushActivity.class, new Intent());
		push.findViewById(R.id.youji_push_title_tv).performClick();
		reply(push, new Intent().putExtra("value", "未完成的游记"));
		push.findViewById(R.id.txt_button).performClick();
		reply(push, new Intent().putExtra("value", "第一天"));
		// no category picked yet: the draft is kept all the same
		push.findViewById(R.id.youji_bottom_send_tv).performClick();
		// The toast is read right after the click without polling, which requires the cover check
		// to run synchronously on the click, before any request.
		assertEquals("不能缺少猎奇封面图", ShadowToast.getTextOfLatestToast());

		push.findViewById(R.id.left_button).performClick();
		// Leaving asks what to do with the unsent note; item 0 keeps it as a draft, as the drafts
		// list below proves.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(push.isFinishing());
		// signIn is not called again, so the draft kept in YoujiCache is still there when a fresh
		// writer opens and shows its draft marker.
		YoujiPushActivity again = open(YoujiPushActivity.class, new Intent());
		assertEquals(View.VISIBLE, again.findViewById(R.id.new_youji_draft_image).getVisibility());
		again.findViewById(R.id.right_button).performClick();
		Intent draftsIntent = shadowOf(again).getNextStartedActivity();
		Activity drafts = open(draftsIntent);
		until(() -> rows(drafts) == 1);
		assertEquals("未完成的游记", text(row(drafts, 0), R.id.youji_draft_item_title_tv));
		// performItemClick takes an adapter position, so the header count is used as the position
		// of the first draft row.
		listOf(drafts).performItemClick(row(drafts, 0), listOf(drafts).getHeaderViewsCount(), 0);
		// Robolectric does not pass results between the activities it builds, so the drafts
		// screen's result is delivered by hand; after loading, the cached draft list must be
		// empty.
		shadowOf(again).receiveResult(draftsIntent, shadowOf(drafts).getResultCode(), shadowOf(drafts).getResultIntent());
		assertEquals("未完成的游记", text(again, R.id.youji_push_title_tv));
		assertTrue(YoujiCache.getInstance().getYoujiDraftList().isEmpty());
	}

	@Test
	public void anEmptiedTextEntryIsTakenOut() throws Exception {
		signIn("13800000109");
		YoujiPushActivity push = open(YoujiPushActivity.class, new Intent());
		push.findViewById(R.id.txt_button).performClick();
		reply(push, new Intent().putExtra("value", "第一天"));
		// The story hint is hidden while a text entry exists.
		View story = push.findViewById(R.id.youji_push_story_tv);
		assertEquals(View.GONE, story.getVisibility());
		RecyclerView entries = (RecyclerView) push.findViewById(R.id.youji_push_recycler);
		// The entry added above sits at adapter position 1; clicking it reopens the text editor,
		// which reply answers next.
		entries.findViewHolderForAdapterPosition(1).itemView.performClick();
		// An empty value takes the entry out, so with no entries left the story hint shows again.
		reply(push, new Intent().putExtra("value", ""));
		assertEquals(View.VISIBLE, story.getVisibility());
	}

	@Test
	public void aCoverWhoseCropFailsIsKeptUncropped() throws Exception {
		signIn("13800000311");
		YoujiPushActivity push = open(YoujiPushActivity.class, new Intent());
		push.findViewById(R.id.youji_push_cover_image_view).performClick();
		File photo = file("cover.png", "photo");
		ArrayList<String> photos = new ArrayList<>();
		photos.add(photo.getPath());
		reply(push, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", photos));
		// The crop screen answers with UCrop.RESULT_ERROR; the cover must still show, and the
		// draft must keep the original photo path.
		shadowOf(push).receiveResult(shadowOf(push).getNextStartedActivity(), UCrop.RESULT_ERROR, new Intent());
		idle();
		assertEquals(View.VISIBLE, push.findViewById(R.id.youji_push_cover_image).getVisibility());
		push.findViewById(R.id.left_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(photo.getPath(), YoujiCache.getInstance().getYoujiDraftList().get(0).getCoverImagePath());
	}


	@Test
	public void learnAKnotAndCollectIt() throws Exception {
		User me = signIn("13800000036");
		KnotWebViewActivity knot = openKnot();
		// The page's bridge is called directly with the first knot of the knot list, in the form
		// the page script passes it.
		page(knot).pushKnotInfo(knotInfo());
		CheckedTextView collect = (CheckedTextView) knot.findViewById(R.id.knot_info_collect_iv);
		collectStateLoaded();
		collect.performClick();
		until(() -> collect.isChecked());
		// A knot favourite is type 6 with target_id knot_1; collecting again deletes the row, so
		// the user ends with no favourites at all.
		assertEquals(1, where("favorites", "ui", me.ui, "type", 6, "target_id", "knot_1").size());
		collect.performClick();
		until(() -> !collect.isChecked());
		assertTrue(where("favorites", "ui", me.ui).isEmpty());
	}

	@Test
	public void uploadAKnotPracticeVideo() throws Exception {
		User me = signIn("13800000037");
		// the phone has an H.264 encoder, which the send step asks for before it goes on
		CodecProfileLevel avc = new CodecProfileLevel();
		// Profile, level and colour format describe one H.264 encoder, registered before the knot
		// screen opens so the send step finds it.
		avc.profile = CodecProfileLevel.AVCProfileBaseline;
		avc.level = CodecProfileLevel.AVCLevel41;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setProfileLevels(new CodecProfileLevel[]{avc})
						.setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
		KnotWebViewActivity knot = openKnot();
		page(knot).pushKnotInfo(knotInfo());
		// Asking for a practice video of knot 1 starts the recorder, which is checked by class
		// name only.
		page(knot).pushKnotVideo("1");
		idle();
		assertTrue(shadowOf(knot).peekNextStartedActivity().getComponent().getClassName().endsWith("MediaRecorderActivity"));
		// recording needs the camera: the recorder's answer is a clip already on the phone
		File clip = file("clip.mp4", "practice clip");
		File thumb = file("clip.png", "clip thumbnail");
		// Both files are recorded as already uploaded by this user with their MD5 under outingman/
		// keys, so the content path below shows outingman/clip.mp4.
		uploadedBefore(me, clip);
		uploadedBefore(me, thumb);
		VideoInfo video = new VideoInfo();
		video.setPath(clip.getPath());
		video.setImagePath(thumb.getPath());
		// The recorder's answer carries a VideoInfo; the knot screen then starts the add screen,
		// which is opened from its intent.
		reply(knot, new Intent().putExtra("video", video));
		Activity add = open(shadowOf(knot).getNextStartedActivity());
		add.findViewById(R.id.feef_video_send_tv).performClick();
		// The new record is keyed by the title knot_1 and the creator's ui, and is polled because
		// the send runs off the main thread.
		until(() -> !where("records", "title", "knot_1", "creator_id", me.ui).isEmpty());
		JsonObject record = where("records", "title", "knot_1", "creator_id", me.ui).get(0);
		assertEquals("video", record.get("type").getAsString());
		assertTrue(record.get("content").getAsString().contains("/files/outingman/clip.mp4"));
	}

	@Test
	public void watchAKnotVideoLikeCommentAndCollectIt() throws Exception {
		TestAccounts.post("/outing/comment/add", "token", TestAccounts.signIn("13800000031").tk, "title", "knot-applyvideo_1_1", "comment", "学会了");
		User me = signIn("13800000038");
		KnotWebViewActivity knot = openKnot();
		page(knot).pushKnotInfo(knotInfo());
		// The JSON is escaped twice because applyVideoInfo is itself a JSON string inside the
		// outer object.
		page(knot).openKnotVideo("{\"type\":0,\"currentKnotInfoId\":\"1\",\"applyVideoInfo\":\"{\\\"id\\\":\\\"1\\\",\\\"desc\\\":\\\"单结练习\\\",\\\"pic\\\":\\\"\\\"}\"}");
		idle();
		FragmentActivity video = (FragmentActivity) open(shadowOf(knot).getNextStartedActivity());
		// Likes, comments and favourites of this video share the key knot-applyvideo_1_1, the same
		// title the first comment was posted under.
		String title = "knot-applyvideo_1_1";
		collectStateLoaded();
		video.findViewById(R.id.youji_good_view).performClick();
		video.findViewById(R.id.youji_collect_view).performClick();
		until(() -> !where("likes", "target", title, "ui", me.ui).isEmpty() && text(video, R.id.collect_button).contains("已收藏"));
		// A knot video is stored as a favourite of type 7.
		assertEquals(1, where("favorites", "ui", me.ui, "type", 7, "target_id", title).size());

		video.findViewById(R.id.youji_comment_view).performClick();
		idle();
		Fragment panel = shown(video, "KnotApplyInfoCommentFragment");
		panel.getView().findViewById(R.id.youji_info_commnet_view).performClick();
		View pop = popup(panel);
		((EditText) pop.findViewById(R.id.comment_edit)).setText("打得真利落");
		pop.findViewById(R.id.send_button).performClick();
		until(() -> comments(panel).equals("学会了,打得真利落"));
		assertEquals("打得真利落", where("floors", "title", title).get(1).get("comment").getAsString());
	}


	@Test
	public void browseAndManageMyCollection() throws Exception {
		User me = signIn("13800000039");
		// Two favourites, a knot (type 6) and note 3 (type 3), exist before the tab opens; the tab
		// lists the note first and the knot second.
		TestAccounts.post("/outing/favorites/add", "token", me.tk, "type", "6", "target_id", "knot_1", "operator_type", "1");
		TestAccounts.post("/outing/favorites/add", "token", me.tk, "type", "3", "target_id", "3", "operator_type", "1");
		CollectTabActivity tab = open(CollectTabActivity.class, new Intent());
		until(() -> rows(tab) == 2 && "雪山下的营地".equals(text(row(tab, 0), R.id.title_text)) && "单结".equals(text(row(tab, 1), R.id.title_text)));
		View item = row(tab, 0).findViewById(R.id.item_layout);
		item.performClick();
		// The clicked row starts a screen that receives the whole note parcelled under youji.
		Youji opened = shadowOf(tab).getNextStartedActivity().getParcelableExtra("youji");
		assertEquals("3", opened.id);

		// A long click asks to uncollect; confirming removes the type-3 favourite from the Store
		// and drops the tab to one row.
		item.performLongClick();
		positive();
		until(() -> where("favorites", "ui", me.ui, "type", 3).isEmpty() && rows(tab) == 1);
	}

	/** Items collected meanwhile come in on a refresh, and the rows listed before keep their details. */
	@Test
	public void refreshKeepsTheDetailsOfItemsListedBefore() throws Exception {
		// Two other accounts get display names, so that user-type favourites show 阿山 and 阿水 as
		// their row titles.
		User x = TestAccounts.signIn("13800000341"), y = TestAccounts.signIn("13800000342");
		TestAccounts.post("/users/mine/edit/", "tk", x.tk, "un", "阿山");
		TestAccounts.post("/users/mine/edit/", "tk", y.tk, "un", "阿水");
		User me = signIn("13800000340");
		// Type 1 takes a user's ui as its target_id.
		TestAccounts.post("/outing/favorites/add", "token", me.tk, "type", "1", "target_id", "" + x.ui, "operator_type", "1");
		TestAccounts.post("/outing/favorites/add", "token", me.tk, "type", "3", "target_id", "3", "operator_type", "1");
		CollectTabActivity tab = open(CollectTabActivity.class, new Intent());
		until(() -> shows(tab, "雪山下的营地", "阿山"));
		// Collecting through ModelGetHelper goes through the app's cached lists, which afterwards
		// hold two items of each type.
		ModelGetHelper collect = new ModelGetHelper(tab); // as the user and note screens collect
		collect.doChangeCollect(me.tk, 1, "" + y.ui, 1);
		collect.doChangeCollect(me.tk, 3, "1", 1);
		until(() -> ModelCacheUtil.getInstance().getCollectListType1().size() == 2 && ModelCacheUtil.getInstance().getCollectListType3().size() == 2);
		PtrFrameLayout frame = (PtrFrameLayout) tab.findViewById(R.id.pull_frame);
		// PtrFrameLayout keeps its handler private, so reflection fetches it and calls
		// onRefreshBegin as a pull gesture would.
		Field handler = PtrFrameLayout.class.getDeclaredField("mPtrHandler");
		handler.setAccessible(true);
		((PtrHandler) handler.get(frame)).onRefreshBegin(frame);
		// Four rows are expected: the two items collected meanwhile, plus the two listed before,
		// which must still show their titles.
		until(() -> shows(tab, "初次露营指南", "阿水", "雪山下的营地", "阿山"));
	}

	/** Whether the rows show these titles, in any order: items collected in the same second may list either way. */
	private static boolean shows(Activity tab, String... titles) {
		// Both lists are sorted before comparing, so order is ignored but counts still matter:
		// shown [a, b] does not match wanted [a, a, b].
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows(tab); i++) {
			shown.add(text(row(tab, i), R.id.title_text));
		}
		List<String> wanted = new ArrayList<>(Arrays.asList(titles));
		Collections.sort(shown);
		Collections.sort(wanted);
		return shown.equals(wanted);
	}

	// ---- old note collection and likers

	@Test
	public void oldNoteCollectionAndLikerList() throws Exception {
		User me = signIn("13800000031");
		// The favourite and the like are both added straight through the API before the collection
		// screen opens.
		TestAccounts.post("/outing/favorites/add", "token", me.tk, "type", "3", "target_id", "1", "operator_type", "1");
		TestAccounts.post("/outing/like_sys/like", "token", me.tk, "title", "youji_1");
		YoujiCollectActivity collect = open(YoujiCollectActivity.class, new Intent());
		until(() -> rows(collect) == 1);
		View item = row(collect, 0);
		assertEquals("初次露营指南", text(item, R.id.title_text));
		item.findViewById(R.id.item_layout).performLongClick();
		positive();
		// Confirming the long-click prompt must empty the Store's favourites and the list
		// together.
		until(() -> where("favorites", "ui", me.ui).isEmpty() && rows(collect) == 0);

		YoujiLikeListActivity likers = open(YoujiLikeListActivity.class, new Intent().putExtra("youJiId", "1"));
		// The liker row must show the name that the Store holds for this user.
		String name = find("users", "ui", me.ui).get("un").getAsString();
		until(() -> rows(likers) > 0 && name.equals(text(row(likers, 0), R.id.user_name_text)));
	}

	// ---- helpers

	/** Signs in; the caches bound to an earlier user go, as the app's sign-out drops them. */
	private static User signIn(String phone) throws Exception {
		User u = TestAccounts.signIn(phone);
		// Both caches are dropped once the new user is signed in, so later screens load favourites
		// and drafts for this user alone.
		ModelCacheUtil.detoryInstance();
		YoujiCache.detoryInstance();
		return u;
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		// setClass makes the intent explicit for the class, which also lets a captured started
		// intent be opened as it is.
		i.setClass(RuntimeEnvironment.getApplication(), c);
		// setup runs the activity through create, start, resume and visible; idle then runs the
		// work it posted to the main looper.
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	private static Activity open(Intent started) throws ClassNotFoundException {
		// The class is resolved from the intent's component, so the caller needs no compile-time
		// reference to the started screen.
		return open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
	}

	private static KnotWebViewActivity openKnot() {
		// The page URL points at StubServer's copy of the knot page for knot_id 1.
		return open(KnotWebViewActivity.class, new Intent().putExtra("title", "绳结").putExtra("share", false)
				.putExtra("url", StubServer.base() + "/lordara-h5/web-knot-info/index.html?knot_id=1"));
	}

	/** The bridge the knot pages call ("lordaRaJs"). */
	private static WebViewInterface page(Activity a) {
		// A new bridge is built for each call, bound to the given activity.
		return new WebViewInterface(a);
	}

	private static String knotInfo() throws Exception {
		// Returns the first knot entry as a JSON string, the form that pushKnotInfo takes.
		return TestAccounts.post("/lordara-h5/common-assets/data/knot_list.json").getAsJsonArray("knot_list").get(0).toString();
	}

	/** The screen has its collect state once the app's favourites answer is cached. */
	private static void collectStateLoaded() throws InterruptedException {
		// Only the type-1 list is polled; the 100 ms sleep and the idle then let work queued after
		// the cache fills reach the main thread before any clicks.
		until(() -> ModelCacheUtil.getInstance().getCollectListType1() != null);
		Thread.sleep(100);
		idle();
	}

	private static void idle() {
		// Robolectric runs nothing posted to the main looper until it is idled, so every wait and
		// every result delivery drains it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// At most 100 tries of 50 ms, about five seconds; the condition is checked once more, so a
		// timeout fails with a message.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("condition not reached", done.getAsBoolean());
	}

	/** Answers the screen the activity started last, as that screen would. */
	private static void reply(Activity a, Intent data) {
		// Takes the next started intent off the queue, and fails the test if the screen started
		// nothing.
		Intent started = shadowOf(a).getNextStartedActivity();
		assertNotNull(started);
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
		idle();
	}

	private static void positive() {
		// Clicks the positive button of the latest alert dialog, then drains the looper so the
		// confirmed action gets under way.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void pickCategory(YoujiPushActivity push, String name) throws InterruptedException {
		// The click is repeated on each poll until a showing dialog that is not an AlertDialog is
		// the latest one, so an earlier prompt left open does not count.
		until(() -> {
			push.findViewById(R.id.youji_push_category_view).performClick();
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& !(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		});
		RecyclerView rv = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.youji_category_rv);
		// The recycler is measured and laid out at 1080 by 1920 by hand so it creates child views;
		// without this, getChildCount is 0 and nothing is clicked.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1920);
		for (int i = 0; i < rv.getChildCount(); i++) {
			TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.item_youji_category_tv);
			if (name.equals(t.getText().toString())) {
				t.performClick();
			}
		}
		// If no category item matched the name, this check fails.
		assertEquals(name, text(push, R.id.youji_push_category_view));
	}

	/** The screen's list (null while a loading, empty or error view stands in its place). */
	private static ListView listOf(Activity a) {
		PullMoreListFrame frame = (PullMoreListFrame) a.findViewById(R.id.pull_frame);
		// Returns null when the screen has no pull_frame, so the callers treat that as no rows.
		return frame == null ? null : frame.getListView();
	}

	private static int rows(Activity a) {
		ListView lv = listOf(a);
		// Header and footer views are left out of the count: an adapter of 5 with one header and
		// one footer gives 3.
		return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View row(Activity a, int i) {
		ListView lv = listOf(a);
		// A fresh row view is built at position i past the headers with no recycled view, so it
		// shows the adapter's current data even when the row is off screen.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		// A missing view gives an empty string, so polls that compare text never throw.
		return t == null ? "" : t.getText().toString();
	}

	/** A fragment of the screen, or of one of its fragments, by class name. */
	private static Fragment shown(FragmentActivity a, String name) {
		// Child fragment managers are searched one level down; fragments nested deeper are not
		// found.
		List<Fragment> all = new ArrayList<>(a.getSupportFragmentManager().getFragments());
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			all.addAll(f.getChildFragmentManager().getFragments());
		}
		for (Fragment f : all) {
			if (f.getClass().getSimpleName().equals(name)) {
				return f;
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/** The comments a panel's list holds, in order, comma-joined. */
	private static String comments(Fragment panel) {
		ListView lv = (ListView) panel.getView().findViewById(R.id.comment_list);
		StringBuilder sb = new StringBuilder();
		// Header and footer positions are skipped, and only the comment strings are joined, e.g.
		// "学会了,打得真利落".
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			sb.append(sb.length() == 0 ? "" : ",").append(((YouJiComment) lv.getAdapter().getItem(i)).getComment());
		}
		return sb.toString();
	}

	/** The comment editor the panel opened (its own popup window). */
	private static View popup(Fragment panel) throws Exception {
		// The field is looked up by the name shown, commnetEditPopupWindows, so renaming it in the
		// panel breaks this helper.
		java.lang.reflect.Field f = panel.getClass().getDeclaredField("commnetEditPopupWindows");
		f.setAccessible(true);
		return ((PopupWindow) f.get(panel)).getContentView();
	}

	private static File file(String name, String content) throws Exception {
		// The files go into the app's image directory, where the picker and the recorder paths
		// point.
		return write(new File(FileUtil.getImageDir(), name), content);
	}

	private static File write(File f, String content) throws Exception {
		// Parent folders are created first, because a cropped-cover path may lie in a directory
		// that does not exist yet.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes("UTF-8"));
		}
		return f;
	}

	/**
	 * The file was uploaded before, so the app takes its instant-upload answer (n = 1) and skips
	 * the upload.
	 */
	private static void uploadedBefore(User u, File f) {
		Store s = StubServer.store();
		// The Store is shared with the server's threads, so these writes, and the reads below,
		// lock on it.
		synchronized (s) {
			JsonObject o = new JsonObject();
			o.addProperty("key", "outingman/" + f.getName());
			o.addProperty("md5", FileUtil.getFileMD5(f));
			o.addProperty("ui", u.ui);
			// The row is added to uploads under its id field, with the key, the MD5 and the owner
			// the server matches against.
			s.add("uploads", "id", o);
		}
	}

	private static List<JsonObject> where(String col, Object... kv) {
		Store s = StubServer.store();
		synchronized (s) {
			// The result is copied under the lock, so the caller iterates a snapshot that later
			// server writes cannot change.
			return new ArrayList<>(s.where(col, kv));
		}
	}

	private static JsonObject find(String col, String key, Object value) {
		Store s = StubServer.store();
		synchronized (s) {
			return s.find(col, key, value);
		}
	}

	private static long num(JsonObject o, String k) {
		// A missing key or a null object throws here, which fails the test at once.
		return o.get(k).getAsLong();
	}
}
