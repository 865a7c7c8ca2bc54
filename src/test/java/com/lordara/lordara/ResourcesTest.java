/*
 * Loads a few drawables and animations by resource id under a plain Application, so the check
 * needs no app start-up or network; it fails if any of them is missing or cannot be inflated.
 */
package com.lordara.lordara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The art and motion the main screen's tabs (MyNewFragment, DiscoveryFragment) use resolve. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void startScreenDrawablesAndAnimsResolve() {
		Application app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		Drawable head = res.getDrawable(R.drawable.userinfo_head_img_bg, null);
		assertNotNull(head);
		// A positive intrinsic width shows the drawable decoded with a real size, not an empty
		// placeholder.
		assertTrue(head.getIntrinsicWidth() > 0);
		assertNotNull(res.getDrawable(R.drawable.user_sex_man_ic, null));
		Animation in = AnimationUtils.loadAnimation(app, R.anim.in_from_bottom);
		assertNotNull(in);
		// Ties the test to the duration declared in in_from_bottom; changing that resource's
		// duration breaks this assertion.
		assertEquals(300, in.getDuration());
		assertNotNull(AnimationUtils.loadAnimation(app, R.anim.alpha_out_exit));
	}
}
