package com.lordara.lordara.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.view.list.PullMoreListFrame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Opening screens and waiting for them, shared by the job tests. */
final class Screens {

	private Screens() {
	}

	/** Runs the main looper until done holds, 5 s at most. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Creates, starts and resumes activity c with intent i (none: an empty one). */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, (i == null ? new Intent() : i).setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	static <T extends Activity> T open(Class<T> c) {
		return open(c, null);
	}

	/** Opens the screen intent i names. */
	static Activity start(Intent i) throws Exception {
		return open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
	}

	/** Opens the screen the activity started last. */
	static Activity next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
		return start(i);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the screen the activity started for a result; {request, screen}. */
	static Object[] child(Activity a) throws Exception {
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		return new Object[]{asked, start(asked.intent)};
	}

	/** Hands the child's result back to its parent. */
	static void back(Activity parent, Object[] child) {
		Activity c = (Activity) child[1];
		shadowOf(parent).receiveResult(((ShadowActivity.IntentForResult) child[0]).intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	static String text(Object a, int id) {
		View v = a instanceof Activity ? ((Activity) a).findViewById(id) : ((View) a).findViewById(id);
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static ListAdapter items(ListView lv) {
		ListAdapter ad = lv == null ? null : lv.getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/** On a screen with a city_layout row: opens the city list, picks its first city and hands it back; returns its name. */
	static String pickCity(Activity where) throws Exception {
		click(where, R.id.city_layout);
		Object[] city = child(where);
		final Activity cities = (Activity) city[1];
		until(() -> cities.findViewById(R.id.listview) != null && ((ListView) cities.findViewById(R.id.listview)).getAdapter() != null);
		ListView cityList = (ListView) cities.findViewById(R.id.listview);
		int at = 0;
		while (cityList.getAdapter().getItemViewType(at) != 0) {
			at++;
		}
		View cityRow = cityList.getAdapter().getView(at, null, cityList);
		String name = text(cityRow, R.id.city_text);
		cityRow.findViewById(R.id.city_text).performClick();
		back(where, city);
		return name;
	}

	/** The list shown (pull_frame's, or the plain list_view), null while a loading, empty or error view stands in for it. */
	static ListView list(Activity a) {
		View frame = a.findViewById(R.id.pull_frame);
		return frame instanceof PullMoreListFrame ? ((PullMoreListFrame) frame).getListView() : (ListView) a.findViewById(R.id.list_view);
	}

	/** The list's rows (none while a loading, empty or error view stands in for it). */
	static int count(Activity a) {
		ListAdapter ad = items(list(a));
		return ad == null ? 0 : ad.getCount();
	}

	static FragmentActivity host(Fragment f) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return host;
	}
}
