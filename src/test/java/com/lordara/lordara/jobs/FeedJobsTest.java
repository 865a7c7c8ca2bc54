/*
 * Exercises the feed, posting, post detail, photo album and label search screens under
 * Robolectric. Each test signs in an account, may seed data over HTTP, drives the screens by
 * clicking their views, and then checks both what is shown and the records in the StubServer
 * store. Results come back asynchronously, so waitFor polls a condition while idling the main
 * looper. The remaining helpers find list rows through the adapter, collect shown text, answer the
 * photo picker, and locate the album grid and the shown pager page. The tests share the main
 * looper, the latest toast, the latest dialog and the latest popup window, so each check reads
 * them right after the step that sets them.
 */
package com.lordara.lordara.jobs;

import static com.lordara.lordara.jobs.Screens.next;
import static com.lordara.lordara.jobs.Screens.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lordara.lordara.AppTestRunner;
import com.lordara.lordara.R;
import com.lordara.lordara.TestAccounts;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.PicLabel;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.crop.UCrop;
import com.lordara.lordara.ui.feed.FeedAddLabelActivity;
import com.lordara.lordara.ui.feed.FeedAddPhotoActivity;
import com.lordara.lordara.ui.feed.FeedImagePagerActivity;
import com.lordara.lordara.ui.feed.FeedInfoActivity;
import com.lordara.lordara.ui.feed.FeedLabelSearchActivity;
import com.lordara.lordara.ui.feed.FeedTabActivity;
import com.lordara.lordara.ui.feed.PublishActivity;
import com.lordara.lordara.ui.my.MyCenterFragment;
import com.lordara.lordara.ui.photo.UserAlbumPicsActivity;
import com.lordara.lordara.ui.user.UserListActivity;
import com.lordara.lordara.view.list.PullMoreListFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import stubserver.Store;

/**
 * The circle feed, posting, a post's page, the photo album and the label
 * search, through their screens against the backend stand-in; pictures go up through the upload
 * client (stubs/com/qiniu) to the stand-in.
 */
@RunWith(AppTestRunner.class)
public class FeedJobsTest {
	/** A 1x1 PNG. */
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	// ---- helpers

	static boolean waitFor(Callable<Boolean> done) throws Exception {
		// Polls at most 200 times, 50 ms apart, so about ten seconds before giving up. The
		// condition is checked before any sleep, so a condition that already holds returns at once
		// without idling. Each idle runs the callbacks posted to the main thread since the last
		// poll, and these are how answers reach the screens.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last check after the loop: false here means the wait timed out, and the caller's
		// assertTrue reports it.
		return done.call();
	}

	/**
	 * Every test reads the server-side records through this one store.
	 */
	static Store store() {
		return StubServer.store();
	}

	/** Row pos of a list or grid (headers counted), bound by the screen's own adapter. */
	static View row(AbsListView lv, int pos) {
		// Idles first so that pending adapter updates and layout have reached the list before its
		// children are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible row. For example, pos 3 with first visible
		// position 1 is child 2. An index past the laid-out children gives null.
		View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		// For a row that is off screen or not yet laid out, the adapter builds a fresh view with
		// no recycled view. That view carries the adapter's listeners but is not attached to the
		// list.
		return v != null ? v : lv.getAdapter().getView(pos, null, lv);
	}

	/** All text shown under v. */
	static String text(View v) {
		// Subclasses such as EditText and CheckedTextView take this branch too. Each text is
		// followed by a newline, so texts from separate views don't run together.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		// The instanceof check is part of the loop condition, so a view that is neither a TextView
		// nor a ViewGroup adds nothing. Children are visited depth-first, in child order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The feed list, once the loading view has made way for it. */
	static ListView feedList(final Activity a) throws Exception {
		// Asserts instead of returning null, so a feed that never finishes loading fails the test
		// here.
		assertTrue(waitFor(() -> a.findViewById(R.id.pull_frame) != null));
		return ((PullMoreListFrame) a.findViewById(R.id.pull_frame)).getListView();
	}

	/**
	 * Creates a post on the server for u and returns its id. kv holds the post's fields as name,
	 * value pairs.
	 */
	static int post(User u, String... kv) throws Exception {
		// The token pair goes first, ahead of the caller's pairs. For example, 4 kv entries give
		// an array of 6.
		String[] all = new String[kv.length + 2];
		all[0] = "tk";
		all[1] = u.tk;
		System.arraycopy(kv, 0, all, 2, kv.length);
		// The id is read from fi inside the fo object of the answer. A missing field throws and
		// fails the test.
		return TestAccounts.post("/feed/add", all).getAsJsonObject("fo").get("fi").getAsInt();
	}


	/**
	 * Writes the image and then `extra` zero bytes. Files made with different extra values differ
	 * in size and bytes, so an uploaded file can be matched to its source. A file with the same
	 * name is overwritten.
	 */
	static File png(String name, int extra) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(PNG);
			out.write(new byte[extra]);
		}
		return f;
	}

	/** Answers the picker the screen started for a result with these photos. */
	static void pick(Activity a, File... files) {
		// Takes the next start-for-result from the screen's queue, so calling this again needs a
		// fresh picker start.
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertTrue(picker.intent.getComponent().getClassName().endsWith("PhotoPickerActivity"));
		ArrayList<String> paths = new ArrayList<>();
		for (File f : files) {
			paths.add(f.getPath());
		}
		// receiveResult sends the answer to the screen's onActivityResult under the request code
		// the picker was started with. The chosen paths go in the SELECTED_PHOTOS list extra.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
	}

	// ---- browse the circle feed, like a post, see who liked it

	@Test
	public void browseFeedLikeAndOpenLikers() throws Exception {
		// Signs in first, so the post below and the screens opened after it act for this account.
		final User me = TestAccounts.signIn("13800000070");
		final int fi = post(me, "fty", "1", "fn", "山顶日出");
		FeedTabActivity tab = open(FeedTabActivity.class, new Intent());
		// The first data row sits right after the header views, so the rows below are addressed by
		// getHeaderViewsCount().
		final ListView lv = feedList(tab);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount()
				&& text(row(lv, lv.getHeaderViewsCount()).findViewById(R.id.content_text)).contains("山顶日出")));

		TestAccounts.settle(); // the list's later loads are in, so the like is not bound over
		// Clicks the like button on the newest post, which is the first data row.
		row(lv, lv.getHeaderViewsCount()).findViewById(R.id.like_btn).performClick();
		// Waits for both the server's like record, keyed by feed_ plus the post id, and the
		// checked state on the rebound row.
		assertTrue(waitFor(() -> !store().where("likes", "target", "feed_" + fi, "ui", me.ui).isEmpty()
				&& ((CheckedTextView) row(lv, lv.getHeaderViewsCount()).findViewById(R.id.like_btn)).isChecked()));
		// With one like, the button's own text shows the count.
		assertEquals("1", ((CheckedTextView) row(lv, lv.getHeaderViewsCount()).findViewById(R.id.like_btn)).getText().toString());
		row(lv, lv.getHeaderViewsCount()).findViewById(R.id.like_text).performClick(); // the row's likers line
		// getNextStartedActivity removes the intent it returns, so the detail screen opened below
		// is found separately.
		Intent rowLikers = shadowOf(tab).getNextStartedActivity();
		assertEquals(UserListActivity.class.getName(), rowLikers.getComponent().getClassName());
		assertEquals(fi, rowLikers.getIntExtra("fi", 0));

		// A click on the row body opens the post's detail screen, and next(tab) yields that
		// screen.
		row(lv, lv.getHeaderViewsCount()).performClick();
		final FeedInfoActivity info = (FeedInfoActivity) next(tab);
		// The detail screen shows the like made in the list, once its own load has finished.
		assertTrue(waitFor(() -> " 已赞".equals(((TextView) info.findViewById(R.id.youji_good_button)).getText().toString())));
		info.findViewById(R.id.youji_like_parent_layout).performClick();
		Intent likers = shadowOf(info).getNextStartedActivity();
		assertEquals(UserListActivity.class.getName(), likers.getComponent().getClassName());
		assertEquals(fi, likers.getIntExtra("fi", 0));
		// The likers list is started with type 0 and the post id in fi.
		assertEquals(0, likers.getIntExtra("type", -1));
	}

	// ---- post to the circle (text and a picture)

	@Test
	public void postFeedWithTextAndPicture() throws Exception {
		final User me = TestAccounts.signIn("13800000071");
		// An extra of 71 bytes keeps this file's contents apart from the other tests' files.
		File photo = png("post71.png", 71);
		FeedTabActivity tab = open(FeedTabActivity.class, new Intent());
		// The title bar's right button opens the add-post screen.
		tab.findViewById(R.id.right_button).performClick();
		FeedAddPhotoActivity add = (FeedAddPhotoActivity) next(tab);
		// Tile 0 of the picture grid starts the photo picker, which pick answers next.
		row((AbsListView) add.findViewById(R.id.gridview), 0).findViewById(R.id.image).performClick();
		pick(add, photo);
		((EditText) add.findViewById(R.id.story_edit)).setText("第一次露营");
		add.findViewById(R.id.feed_bottom_send_tv).performClick();

		// The store record and the success toast are awaited together, so neither check races the
		// upload.
		assertTrue(waitFor(() -> !store().where("feeds", "ui", me.ui).isEmpty() && "发布成功".equals(ShadowToast.getTextOfLatestToast())));
		JsonObject f = store().where("feeds", "ui", me.ui).get(0);
		assertEquals("第一次露营", f.get("fn").getAsString());
		// The post's first picture must point at a file that the upload actually received.
		assertNotNull(TestAccounts.uploaded(f.getAsJsonArray("psa").get(0).getAsJsonObject().get("pu").getAsString()));
		assertTrue(add.isFinishing());
		// The tab reloads after the post, and the new post leads the list.
		final ListView lv = feedList(tab);
		assertTrue(text(row(lv, lv.getHeaderViewsCount()).findViewById(R.id.content_text)).contains("第一次露营"));
		// The comment button turns enabled once the row holds the post as the server stored it.
		assertTrue(waitFor(() -> row(lv, lv.getHeaderViewsCount()).findViewById(R.id.comment_btn).isEnabled()));
	}

	/** The publish menu opened from my centre closes on a back press made before its window first has focus. */
	@Test
	public void publishMenuClosesOnAnEarlyBack() throws Exception {
		TestAccounts.signIn("13800000260");
		// Screens.host puts the fragment in a host activity, and the left button there opens the
		// publish menu.
		FragmentActivity centre = Screens.host(MyCenterFragment.getInstance(null));
		centre.findViewById(R.id.left_button).performClick();
		Activity menu = next(centre);
		assertTrue(menu instanceof PublishActivity);
		// The back press comes straight after the menu is created, with no looper idle in between.
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	/** Nothing to post and over-long text are refused; text left as a draft comes back and goes out without a picture. */
	@Test
	public void postRefusedKeptAsDraftThenSentAsText() throws Exception {
		final User me = TestAccounts.signIn("13800000072");
		FeedTabActivity tab = open(FeedTabActivity.class, new Intent());
		tab.findViewById(R.id.right_button).performClick();
		FeedAddPhotoActivity add = (FeedAddPhotoActivity) next(tab);
		add.findViewById(R.id.feed_bottom_send_tv).performClick();
		assertEquals("请先说点什么或发点照片吧", ShadowToast.getTextOfLatestToast());
		StringBuilder text = new StringBuilder();
		// 201 characters show as 402 on the counter, so each counts as two, and 402 is over the
		// 400 limit.
		for (int i = 0; i < 201; i++) {
			text.append('山');
		}
		EditText story = (EditText) add.findViewById(R.id.story_edit);
		story.setText(text);
		assertEquals("402/400", ((TextView) add.findViewById(R.id.feed_story_edit_num)).getText().toString());
		add.findViewById(R.id.feed_bottom_send_tv).performClick();
		assertEquals("最大可输入400个字符", ShadowToast.getTextOfLatestToast());
		// A refused send leaves the screen open with the text still in it.
		assertFalse(add.isFinishing());

		story.setText("明天再写");
		add.findViewById(R.id.left_button).performClick();
		// Item 0 of the leave dialog keeps the text as a draft, as the reopened screen shows
		// below.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(add.isFinishing());
		tab.findViewById(R.id.right_button).performClick();
		FeedAddPhotoActivity again = (FeedAddPhotoActivity) next(tab);
		assertEquals("明天再写", ((EditText) again.findViewById(R.id.story_edit)).getText().toString());
		again.findViewById(R.id.feed_bottom_send_tv).performClick();
		// Sending the draft also has to remove it from the cache under the picture-feed type's
		// key.
		assertTrue(waitFor(() -> !store().where("feeds", "ui", me.ui, "fn", "明天再写").isEmpty()
				&& ACacheUtil.getInstance().getFeedDraft(Feed.Type.PICTURE.value()) == null));
		// A text-only post is stored with an empty picture array.
		assertEquals(0, store().where("feeds", "ui", me.ui).get(0).getAsJsonArray("psa").size());
	}

	// ---- open a post, reply to a comment, like it, delete it

	@Test
	public void openPostReplyLikeAndDelete() throws Exception {
		User other = TestAccounts.signIn("13800000073");
		// The name set in the store is what the reply hint is expected to show.
		store().userByPhone("13800000073").addProperty("un", "阿山");
		final User me = TestAccounts.signIn("13800000074");
		final int fi = post(me, "fty", "1", "fn", "营地的夜");
		// A comment by the other account, for this account to answer.
		TestAccounts.post("/comment/add", "tk", other.tk, "fi", "" + fi, "ctx", "好美");
		FeedTabActivity tab = open(FeedTabActivity.class, new Intent());
		final ListView lv = feedList(tab);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount()));
		row(lv, lv.getHeaderViewsCount()).findViewById(R.id.comment_btn).performClick();
		final FeedInfoActivity info = (FeedInfoActivity) next(tab);

		final ListView comments = (ListView) info.findViewById(R.id.comment_list);
		// Comment rows also start after the list's headers.
		final int first = comments.getHeaderViewsCount();
		assertTrue(waitFor(() -> comments.getAdapter().getCount() > first && text(row(comments, first)).contains("好美")));
		row(comments, first).findViewById(R.id.comment_content_text).performClick();
		// Tapping a comment's text opens a reply popup, which is the latest popup window of the
		// application.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		EditText edit = (EditText) popup.getContentView().findViewById(R.id.comment_edit);
		assertEquals("回复：阿山", edit.getHint().toString());
		edit.setText("谢谢");
		popup.getContentView().findViewById(R.id.send_button).performClick();
		assertTrue(waitFor(() -> !store().where("comments", "fi", fi, "ctx", "谢谢").isEmpty()));
		// The stored reply records, in cai, the id of the author it answers.
		assertEquals(other.ui, store().where("comments", "fi", fi, "ctx", "谢谢").get(0).get("cai").getAsInt());
		// the reply just posted shows after the comment it answers
		assertTrue(waitFor(() -> comments.getAdapter().getCount() - comments.getFooterViewsCount() == first + 2
				&& text(row(comments, first + 1)).contains("谢谢")));

		// Likes the post from its detail screen, checked against the store as in the feed test.
		info.findViewById(R.id.youji_good_button).performClick();
		assertTrue(waitFor(() -> !store().where("likes", "target", "feed_" + fi, "ui", me.ui).isEmpty()));

		// The right button is the delete action on the account's own post, and the dialog's
		// positive button confirms it.
		info.findViewById(R.id.right_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> store().find("feeds", "fi", fi) == null));
		// Deleting the post also removes its comments.
		assertTrue(store().where("comments", "fi", fi).isEmpty());
		assertTrue(waitFor(info::isFinishing));
		// Once deleted, the feed list is back to only its header and footer views.
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == lv.getHeaderViewsCount() + lv.getFooterViewsCount()));
	}

	/** Someone else's post can't be deleted here, and a blank comment is refused before it is sent. */
	@Test
	public void othersPostHasNoDeleteAndBlankCommentIsRefused() throws Exception {
		User other = TestAccounts.signIn("13800000077");
		final int fi = post(other, "fty", "1", "fn", "湖边");
		TestAccounts.signIn("13800000078");
		// Opens the detail screen straight from the post id, without going through the feed.
		final FeedInfoActivity info = open(FeedInfoActivity.class, new Intent().putExtra("fi", fi));
		// The comment count view appears only after the detail has loaded.
		assertTrue(waitFor(() -> info.findViewById(R.id.youji_comment_num_tv) != null));
		assertEquals(View.GONE, info.findViewById(R.id.right_button).getVisibility());
		info.findViewById(R.id.youji_comment_view).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) popup.getContentView().findViewById(R.id.comment_edit)).setText("   ");
		// A comment of only spaces counts as blank.
		popup.getContentView().findViewById(R.id.send_button).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// The refusal happens before anything reaches the server.
		assertTrue(store().where("comments", "fi", fi).isEmpty());
	}

	// ---- my photo album: upload, set the cover, delete

	@Test
	public void albumUploadSetCoverAndDelete() throws Exception {
		final User me = TestAccounts.signIn("13800000075");
		// The title reads as the own album because userId is the signed-in account.
		UserAlbumPicsActivity album = open(UserAlbumPicsActivity.class, new Intent().putExtra("userId", me.ui));
		assertEquals("我的相册", ((TextView) album.findViewById(R.id.title_text)).getText().toString());
		final AbsListView grid = gridOf(album);
		ShadowActivity.IntentForResult crop = addPhoto(album, grid, png("album75.png", 75));
		// Opens the cropper that the album asked for, using the album's own intent, so the cropper
		// reads the same input.
		Activity cropper = open(Class.forName(crop.intent.getComponent().getClassName()).asSubclass(Activity.class), crop.intent);
		cropper.findViewById(R.id.libs_crop_done).performClick();
		// The done button finishes the cropper with RESULT_OK and the cropped file's location.
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Intent cropped = shadowOf(cropper).getResultIntent();
		File upload = new File(UCrop.getOutput(cropped).getPath());
		// Hands the cropper's result back to the album, which then uploads the cropped file.
		shadowOf(album).receiveResult(crop.intent, Activity.RESULT_OK, cropped);

		// A count of 2 means the add tile plus the one photo.
		assertTrue(waitFor(() -> store().where("photos", "ui", me.ui).size() == 1 && grid.getAdapter().getCount() == 2));
		JsonObject photoRow = store().where("photos", "ui", me.ui).get(0);
		// The bytes uploaded are the cropped file's bytes, not the picked file's.
		assertArrayEquals(java.nio.file.Files.readAllBytes(upload.toPath()), TestAccounts.uploaded(photoRow.get("url").getAsString()));
		assertEquals("照片上传成功", ShadowToast.getTextOfLatestToast());

		// Set-cover mode: select the photo in tile 0, then confirm with the delete button.
		sheet(album, "更换相册封面");
		row(grid, 0).findViewById(R.id.v_selected).performClick();
		album.findViewById(R.id.delete_button).performClick();
		// Both sides go through String.valueOf, so a cover_id the user record lacks reads as null
		// and does not match.
		assertTrue(waitFor(() -> String.valueOf(photoRow.get("id")).equals(String.valueOf(store().user(me.ui).get("cover_id")))
				&& "封面设置成功".equals(ShadowToast.getTextOfLatestToast()))); // the menu is ignored until the answer ends set-cover mode

		// Delete mode uses the same select-and-confirm steps as set-cover mode.
		sheet(album, "删除");
		row(grid, 0).findViewById(R.id.v_selected).performClick();
		album.findViewById(R.id.delete_button).performClick();
		// The grid falls back to only the add tile.
		assertTrue(waitFor(() -> store().where("photos", "ui", me.ui).isEmpty() && grid.getAdapter().getCount() == 1));
	}

	/** A crop that fails uploads the picked photo as it is. */
	@Test
	public void albumUploadsTheOriginalWhenTheCropFails() throws Exception {
		final User me = TestAccounts.signIn("13800000110");
		File photo = png("album110.png", 110);
		UserAlbumPicsActivity album = open(UserAlbumPicsActivity.class, new Intent().putExtra("userId", me.ui));
		ShadowActivity.IntentForResult crop = addPhoto(album, gridOf(album), photo);
		// On a crop error the album uploads the picked file itself.
		shadowOf(album).receiveResult(crop.intent, UCrop.RESULT_ERROR, new Intent());

		assertTrue(waitFor(() -> store().where("photos", "ui", me.ui).size() == 1));
		String url = store().where("photos", "ui", me.ui).get(0).get("url").getAsString();
		assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), TestAccounts.uploaded(url));
	}

	/** Picks the photo from the album's add tile and returns the crop that the album then starts. */
	private static ShadowActivity.IntentForResult addPhoto(Activity album, AbsListView grid, File photo) throws Exception {
		// A count of 1 is the add tile alone, so the album must be empty here.
		assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
		row(grid, 0).findViewById(R.id.iv_photo).performClick();
		pick(album, photo);
		// The next start-for-result after the picker answer is the crop.
		return shadowOf(album).getNextStartedActivityForResult();
	}

	/** A full album takes no more photos, deleting needs a selection, and another's album has no add tile. */
	@Test
	public void albumRefusesWhenFullOrNothingSelected() throws Exception {
		User owner = TestAccounts.signIn("13800000079");
		// Thirty photos put straight through the server fill the album.
		for (int i = 0; i < 30; i++) {
			TestAccounts.post("/gallery/photo/put", "token", owner.tk, "url", StubServer.base() + "/files/p" + i + ".png");
		}
		UserAlbumPicsActivity album = open(UserAlbumPicsActivity.class, new Intent().putExtra("userId", owner.ui));
		final AbsListView grid = gridOf(album);
		// 31 is the 30 photos plus the add tile.
		assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 31));
		row(grid, 0).findViewById(R.id.iv_photo).performClick();
		assertEquals("最多上传30张照片", ShadowToast.getTextOfLatestToast());
		// Being full, the album starts no picker.
		assertNull(shadowOf(album).getNextStartedActivity());
		sheet(album, "删除");
		// Confirming delete with nothing selected is refused and deletes nothing.
		album.findViewById(R.id.delete_button).performClick();
		assertEquals("未选择要删除的照片", ShadowToast.getTextOfLatestToast());
		assertEquals(30, store().where("photos", "ui", owner.ui).size());

		TestAccounts.signIn("13800000078");
		UserAlbumPicsActivity others = open(UserAlbumPicsActivity.class, new Intent().putExtra("userId", owner.ui));
		final AbsListView otherGrid = gridOf(others);
		// 30 with no add tile, because this album belongs to another account.
		assertTrue(waitFor(() -> otherGrid.getAdapter() != null && otherGrid.getAdapter().getCount() == 30));
	}

	/** The album grid, once the loading view has made way for it. */
	static AbsListView gridOf(final Activity a) throws Exception {
		// Finds the grid by its type, because it appears only once loading ends.
		final List<View> found = new ArrayList<>();
		assertTrue(waitFor(() -> {
			// Cleared on each poll so that finds from earlier polls don't pile up.
			found.clear();
			find(a.getWindow().getDecorView(), found);
			return !found.isEmpty();
		}));
		return (AbsListView) found.get(0);
	}

	private static void find(View v, List<View> out) {
		// The search stops at the first GridView on a branch and does not look inside it.
		if (v instanceof android.widget.GridView) {
			out.add(v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Opens the album's menu and taps the item with this text. */
	static void sheet(Activity album, String item) {
		// The right button opens the menu sheet, which is the latest dialog.
		album.findViewById(R.id.right_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup items = (ViewGroup) d.findViewById(R.id.libs_sheet_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (items.getChildAt(i) instanceof TextView && item.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				// Idles so that the mode change the item starts has run before the test's next
				// click.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails when the sheet has no item with exactly this text.
		throw new AssertionError("no menu item " + item);
	}

	// ---- search a label for a picture and keep it in the history

	@Test
	public void labelSearchPicksAndRemembersLabel() throws Exception {
		User me = TestAccounts.signIn("13800000076");
		// Seeds a post carrying a label of type 1 that the search below can find.
		post(me, "fty", "1", "fn", "新帐篷", "lsa", "[{\"lbi\":0,\"lbt\":\"帐篷营地\",\"lty\":1}]");
		// The lty extra of 1 limits the search to that label type.
		FeedLabelSearchActivity search = open(FeedLabelSearchActivity.class, new Intent().putExtra("lty", 1));
		((EditText) search.findViewById(R.id.label_edit)).setText("帐篷");
		final ListView lv = (ListView) search.findViewById(R.id.listview);
		// One match for the typed text.
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 1));
		assertEquals("选择标签：帐篷", ((TextView) search.findViewById(R.id.current_text)).getText().toString());
		// Picking a result finishes the search screen and records the label in the history.
		lv.performItemClick(row(lv, 0), 0, 0);
		assertTrue(search.isFinishing());

		FeedLabelSearchActivity again = open(FeedLabelSearchActivity.class, new Intent().putExtra("lty", 1));
		TextView current = (TextView) again.findViewById(R.id.current_text);
		assertEquals("搜索过的标签", current.getText().toString());
		// With no text typed, the top line is a disabled heading over the history.
		assertFalse(current.isEnabled());
		ListView history = (ListView) again.findViewById(R.id.listview);
		assertEquals(1, history.getAdapter().getCount());
	}

	/** A label tapped onto each of a new post's two pictures goes up with it and shows over its picture in the image pager. */
	@Test
	public void labelsOnTwoPicturesAreStoredAndShownOverThem() throws Exception {
		ShadowChoreographer.setPaused(true); // placed labels pulse without end: frames run only in frames()
		User me = TestAccounts.signIn("13800000111");
		FeedTabActivity tab = open(FeedTabActivity.class, new Intent()); // takes the finished post and sends it
		Feed feed = new Feed(); // as FeedAddPhotoActivity builds it from two picked 1x1 files
		feed.fty = Feed.Type.PICTURE.value();
		feed.ui = me.ui;
		feed.fn = "湖边两张";
		feed.psa = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			PicLabel p = new PicLabel();
			// Extras of 0 and 1 zero bytes make the two files differ.
			p.pu = png("label111_" + i + ".png", i).getPath();
			// Width and height of 1 match the 1x1 image.
			p.pw = p.ph = 1;
			p.pia = new ArrayList<>();
			feed.psa.add(p);
		}
		FeedAddLabelActivity add = open(FeedAddLabelActivity.class, new Intent().putExtra("feed", feed));
		String[] labels = {"松林营地", "湖边栈道"};
		for (int page = 0; page < 2; page++) {
			ViewPager pager = (ViewPager) add.findViewById(R.id.view_page);
			pager.setCurrentItem(page, false);
			// A touch-up at (5, 5) on the picture opens the popup for placing a label there.
			shown(pager).findViewById(R.id.item_image).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.location_button).performClick();
			FeedLabelSearchActivity search = (FeedLabelSearchActivity) next(add);
			((EditText) search.findViewById(R.id.label_edit)).setText(labels[page]);
			// Tapping the current-text line takes the typed text as the label, and the picture
			// gets it.
			search.findViewById(R.id.current_text).performClick();
			assertTrue(text(shown(pager).findViewById(R.id.item_layout)).contains(labels[page]));
		}
		// The right button finishes adding labels, and the tab sends the post.
		add.findViewById(R.id.right_button).performClick();
		ListView lv = feedList(tab);
		// The first data row is the new post, and the test waits for it to get its server id.
		Feed loaded = (Feed) lv.getAdapter().getItem(lv.getHeaderViewsCount()); // the new post, as the server answers it
		// frames() always returns true, so each poll also moves the clock 100 ms. The wait ends
		// when the post's fi turns positive.
		assertTrue(waitFor(() -> frames() && loaded.fi > 0));
		JsonObject stored = store().find("feeds", "fi", loaded.fi);

		// The pager is given the pictures as the server returned them, starting at position 0.
		FeedImagePagerActivity images = open(FeedImagePagerActivity.class, new Intent().putExtra("position", 0)
				.putParcelableArrayListExtra("picLabels", new ArrayList<>(loaded.psa)));
		ViewPager pager = (ViewPager) images.findViewById(R.id.view_page);
		for (int page = 0; page < 2; page++) {
			// Each picture stores its own label, in page order.
			assertEquals(labels[page], stored.getAsJsonArray("psa").get(page).getAsJsonObject().getAsJsonArray("pia").get(0).getAsJsonObject().get("lbt").getAsString());
			pager.setCurrentItem(page, false);
			// Copied to an effectively final local so the lambda can use it.
			String label = labels[page];
			assertTrue(waitFor(() -> text(shown(pager).findViewById(R.id.item_layout)).contains(label) // the label over the picture,
					&& ((ImageView) shown(pager).findViewById(R.id.item_image)).getDrawable() != null // which has loaded
					&& shown(pager).findViewById(R.id.item_image).isAttachedToWindow())); // and is still on the page
		}
	}

	/** Runs 100 ms of the main looper's clock: with the choreographer paused, idle() runs no frame and leaves the clock still. */
	static boolean frames() {
		// idleFor moves the paused clock on by 100 ms and runs the tasks and frames that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return true;
	}

	/** The page the pager shows. */
	static View shown(ViewPager pager) {
		// Runs frames first so that the pager has laid out and scrolled to the chosen page.
		frames();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shown page is the one whose left edge equals the pager's scroll offset. For
			// example, with 1080-pixel pages, page 1 sits at left 1080 and is shown when scrollX
			// is 1080.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}
}
