/*
 * Checks the compass screen's first-run path, its about dialog and its reaction to GPS being
 * switched off. A first launch starts FirstStartActivity and shows one showcase hint; after that
 * screen's next button, a later launch starts nothing and shows no hint, so the first-run state
 * persists between launches.
 */
package com.zaltevel.myownwayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.github.espiandev.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestCase {

	/**
	 * Counts only visible ShowcaseViews that are direct children of the decor view; deeper ones
	 * are not found.
	 */
	private static int visibleShowcases(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		int count = 0;
		for (int i = 0; i < decor.getChildCount(); i++) {
			View child = decor.getChildAt(i);
			if (child instanceof ShowcaseView && child.getVisibility() == View.VISIBLE) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void firstRunOpensFirstStartScreenAndHintOnlyOnce() {
		MainActivity first = launch(MainActivity.class, null);
		Intent firstStart = shadowOf(first).getNextStartedActivity();
		assertEquals(FirstStartActivity.class.getName(), firstStart.getComponent().getClassName());
		// The first launch shows exactly one visible hint.
		assertEquals(1, visibleShowcases(first));

		FirstStartActivity screen = launch(FirstStartActivity.class, firstStart);
		screen.findViewById(R.id.btn_first_start_next).performClick();
		// The next button finishes the first-start screen.
		assertTrue(screen.isFinishing());

		MainActivity later = launch(MainActivity.class, null);
		assertNull(shadowOf(later).getNextStartedActivity());
		assertEquals(0, visibleShowcases(later));
	}

	@Test
	public void aboutShowsVersionAndText() {
		MainActivity main = launchMain(null);
		menuOf(main).performIdentifierAction(2, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title joins the app name and version.
		assertEquals("My Own Way 1.0", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(main.getString(R.string.about_body)));
	}

	@Test
	public void gpsOffShowsToastAndOpensLocationSettings() {
		MainActivity main = launchMain(null);
		// Calls the location callback directly, as if the GPS provider had just been disabled.
		main.onProviderDisabled("gps");
		assertEquals(main.getString(R.string.toast_gps_disabled), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
