package com.zaltevel.myownwayfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.vending.billing.PlayStoreBillingStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Host set-up shared by the tests: the Play Store stand-in installed, as the start does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.PlatformSpinner.class)
public abstract class AppTestCase {
	/**
	 * Spinners as the platform has them: Robolectric's own shadow reports every setSelection, even
	 * of the selected row, which loops the search screen's list navigation.
	 */
	@Implements(AbsSpinner.class)
	public static class PlatformSpinner extends ShadowAdapterView<SpinnerAdapter> {
	}

	protected Application app;
	protected PlayStoreBillingStandIn playStore;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		playStore = PlayStoreBillingStandIn.install(app);
		// AsyncTasks run their background part at once, so each step can be checked in turn
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the app's statics outlive one test in Robolectric's class loader
		ReflectionHelpers.setStaticField(Preferences.class, "sInstance", null);
		MainActivity.DEST_LAT = -1;
		MainActivity.DEST_LONG = -1;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts an activity as Android does and lets its posted work run. */
	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** MainActivity after a previous run: the first-start screen is not opened. */
	protected MainActivity launchMain(Intent intent) {
		notFirstRun();
		return launch(MainActivity.class, intent);
	}

	/** The screen that a footer button of the compass screen opens. */
	protected <T extends Activity> T openFromCompass(int buttonId, Class<T> type) {
		MainActivity main = launchMain(null);
		main.findViewById(buttonId).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	protected void notFirstRun() {
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("versioncode", "1").commit();
	}

	protected static Intent destination(double lat, double lng, String name) {
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
			.putExtra("lat", lat).putExtra("long", lng).putExtra("name", name);
	}

	/** The options menu as the action bar holds it; performIdentifierAction taps an item. */
	protected static Menu menuOf(SherlockActivity activity) {
		Object sherlock = ReflectionHelpers.getField(activity, "mSherlock");
		return ((MenuWrapper) ReflectionHelpers.getField(sherlock, "mMenu")).unwrap();
	}
}
