package com.lordara.lordara.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
}
