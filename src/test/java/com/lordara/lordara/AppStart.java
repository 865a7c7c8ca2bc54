package com.lordara.lordara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The host's part of starting the app (see README): boots OutingApplication, launches the
 * manifest's launcher activity, runs the main looper through the splash and prints each screen
 * that shows until MainActivity. Run it with: mvn -o -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
public class AppStart {

	/** Launches the launcher activity and follows the screens it starts, up to MainActivity. */
	public static Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.lordara.lordara");
		Activity current = Robolectric.buildActivity(
				Class.forName(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
						.resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
		System.out.println("screen: " + current.getClass().getName());
		for (int i = 0; i < 200 && !current.getClass().getSimpleName().equals("MainActivity"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null) {
				current = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				System.out.println("screen: " + current.getClass().getName());
			}
		}
		return current;
	}

	@Test
	public void start() throws Exception {
		Activity main = launch();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("showing: " + main.getClass().getName() + " on " + main.getTitle());
	}
}
