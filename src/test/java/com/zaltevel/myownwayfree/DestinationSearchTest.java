/*
 * Drives the destination search screen through Robolectric: typed address searches, a long press
 * on the map, the show-my-location action and the up button. A shadow Geocoder answers both name
 * and coordinate lookups from one static list, and setup refills that list before each test, so
 * every test sees the same results. Each test opens the screen from the compass screen and acts
 * through its menu, map or footer. It then runs queued work with idle() before it checks markers,
 * the camera, dialogs or the intent sent back to the compass screen.
 */
package com.zaltevel.myownwayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers ListGeocoder for every test in this class, so the screen's Geocoder calls reach the
 * shadow methods below instead of the platform's.
 */
@Config(shadows = DestinationSearchTest.ListGeocoder.class)
public class DestinationSearchTest extends AppTestCase {

	/**
	 * Answers both lookups from one list of addresses: by name (address lines that contain the
	 * text; SDK 35's synchronous forward lookup has no Robolectric shadow) and by location
	 * (nearest first).
	 */
	@Implements(Geocoder.class)
	public static class ListGeocoder {
		/**
		 * Static, so it is shared across shadow instances and tests; setUpAddresses clears and
		 * refills it before each test so entries from one test never reach the next.
		 */
		static final List<Address> ADDRESSES = new ArrayList<>();
		/**
		 * Holds the thread of the latest coordinate lookup so a test can check that the lookup
		 * left the main looper's thread; nothing resets it between tests.
		 */
		static Thread locationLookupThread;

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoding backend as present regardless of what the platform would say.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<>();
			for (Address a : ADDRESSES) {
				// Case-insensitive substring match on the first address line only, kept in list
				// order and capped at maxResults; "Ringstrasse" matches both the Vienna and Graz
				// entries, and locality is never searched. Locale.ROOT keeps the lowercasing
				// independent of the default locale.
				if (found.size() < maxResults && a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
					found.add(a);
				}
			}
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
			locationLookupThread = Thread.currentThread();
			// Sorts a copy so the shared list keeps its order for later name lookups.
			List<Address> sorted = new ArrayList<>(ADDRESSES);
			// Plain Euclidean distance in degrees, not geographic distance: for a fix at 48.2086,
			// 16.3730, Stephansplatz is about 0.00014 away and ranks first, Ringstrasse in Vienna
			// about 0.0069, and Graz far behind.
			sorted.sort((a, b) -> Double.compare(Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng),
				Math.hypot(b.getLatitude() - lat, b.getLongitude() - lng)));
			// Math.min keeps subList in range when fewer addresses exist than were asked for.
			return sorted.subList(0, Math.min(maxResults, sorted.size()));
		}
	}

	/**
	 * Builds an address whose first line, locality and coordinates are the only fields the shadow
	 * and the assertions read.
	 */
	private static Address address(String line, String locality, double lat, double lng) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		a.setLocality(locality);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	@Before
	public void setUpAddresses() {
		ListGeocoder.ADDRESSES.clear();
		ListGeocoder.ADDRESSES.add(address("Stephansplatz 1", "Vienna", 48.2085, 16.3731));
		ListGeocoder.ADDRESSES.add(address("Ringstrasse 5", "Vienna", 48.2030, 16.3690));
		// Same first line as the Vienna entry, so a search for it yields two results that differ
		// only by locality.
		ListGeocoder.ADDRESSES.add(address("Ringstrasse 5", "Graz", 47.0707, 15.4395));
	}

	/** The search screen as the compass screen's search button opens it. */
	private DestinationSearchActivity openSearch() {
		// Opens the screen through the compass screen's footer search button, as a user would
		// reach it.
		return openFromCompass(R.id.footer_menu_search, DestinationSearchActivity.class);
	}

	/**
	 * Triggers menu item 0 to reach the search box in its action view, types the text, and fires
	 * the IME search action as the keyboard would. It then idles so the lookup's result reaches
	 * the screen before the caller checks it.
	 */
	private static void search(DestinationSearchActivity screen, String text) {
		Menu menu = menuOf(screen);
		menu.performIdentifierAction(0, 0);
		EditText box = (EditText) menu.findItem(0).getActionView().findViewById(R.id.edittext_search);
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	private static GoogleMap map(DestinationSearchActivity screen) {
		return ((MapView) screen.findViewById(R.id.map)).getMap();
	}

	private static String footerText(DestinationSearchActivity screen) {
		return ((TextView) screen.findViewById(R.id.footer_search_label)).getText().toString();
	}

	@Test
	public void addressSearchWithNoneOneAndSeveralResults() {
		DestinationSearchActivity screen = openSearch();
		// No match: the screen shows its no-results dialog and places no marker.
		search(screen, "Nowhere Lane");
		assertEquals(screen.getString(R.string.search_diag_noresults_title),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(map(screen).getMarkers().isEmpty());

		// Lowercase text still matches because the shadow compares case-insensitively; one result
		// is marked and centred at once, with no choice dialog.
		search(screen, "stephansplatz");
		MarkerOptions marker = map(screen).getMarkers().get(0);
		assertEquals("Stephansplatz 1", marker.getTitle());
		assertEquals(48.2085, map(screen).getCameraPosition().target.latitude, 0);
		assertEquals(screen.getString(R.string.destination_search_footer_tap_to_confirm), footerText(screen));

		// Two matches open a choice dialog instead of placing a marker.
		search(screen, "Ringstrasse");
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, menu.getListView().getAdapter().getCount());
		// Item 1 is Graz because matches keep the insertion order from setUpAddresses; the
		// asserted label joins line and locality with a comma.
		assertEquals("Ringstrasse 5, Graz", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		idle();
		// Only the chosen address is marked, not both matches.
		assertEquals(1, map(screen).getMarkers().size());
		assertEquals(47.0707, map(screen).getMarkers().get(0).getPosition().latitude, 0);
	}

	@Test
	public void longPressThenConfirmNavigatesThere() {
		DestinationSearchActivity screen = openSearch();
		// background work runs on a worker thread, as on a device
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// join makes the executor call return only after the task has finished, so the test
			// stays sequential while the work still runs off the main thread.
			Thread worker = new Thread(task);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				// The lambda cannot throw a checked exception, so an interrupt fails the test as
				// an AssertionError.
				throw new AssertionError(e);
			}
		});
		// location updates go on after the screen pauses and resumes
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(screen);
		// a first fix moves the camera there; the long press picks the camera's point
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.2086);
		fix.setLongitude(16.3730);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle();
		screen.findViewById(R.id.map).performLongClick();
		idle();
		// the address is looked up away from the UI thread
		assertNotSame(Looper.getMainLooper().getThread(), ListGeocoder.locationLookupThread);
		// The marker sits at the fix, 48.2086, not at the geocoded address's 48.2085: the lookup
		// supplies only the name.
		assertEquals(48.2086, map(screen).getMarkers().get(0).getPosition().latitude, 0);
		assertEquals(screen.getString(R.string.destination_search_footer_tap_to_confirm), footerText(screen));

		// Tapping the footer confirms: the screen finishes and starts the compass screen with the
		// point's lat, long and name extras.
		screen.findViewById(R.id.footer_search_label).performClick();
		assertTrue(screen.isFinishing());
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(48.2086, back.getDoubleExtra("lat", 0), 0);
		assertEquals(16.3730, back.getDoubleExtra("long", 0), 0);
		assertEquals("Stephansplatz 1", back.getStringExtra("name"));

		// Opening the compass screen with that intent sets the destination, which waits for a
		// location and is added first to the stored history labels.
		MainActivity main = launch(MainActivity.class, back);
		assertEquals(main.getString(R.string.waiting_for_location),
			((TextView) main.findViewById(R.id.footer_label)).getText().toString());
		assertEquals("Stephansplatz 1", Preferences.getInstance(app).loadStringArray("history_labels")[0]);
	}

	@Test
	public void showMyLocationMovesCameraOnlyWhenOutsideView() {
		DestinationSearchActivity screen = openSearch();
		LocationManager locations = app.getSystemService(LocationManager.class);
		// with location turned off, asking for it leaves the screen running
		shadowOf(locations).setLocationEnabled(false);
		menuOf(screen).performIdentifierAction(1, 0);
		shadowOf(locations).setLocationEnabled(true);
		// With location enabled, the same action shows the getting-location toast and turns on the
		// map's my-location layer.
		menuOf(screen).performIdentifierAction(1, 0);
		assertEquals(screen.getString(R.string.toast_getting_location), ShadowToast.getTextOfLatestToast());
		assertTrue(map(screen).isMyLocationEnabled());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.0707);
		fix.setLongitude(15.4395);
		// The first fix lies outside the initial view, so the camera moves to it.
		shadowOf(locations).simulateLocation(fix);
		idle();
		LatLng camera = map(screen).getCameraPosition().target;
		assertEquals(47.0707, camera.latitude, 0);
		// The map hands back the very fix that was simulated.
		assertEquals(fix, map(screen).getMyLocation());

		// a fix inside the visible region leaves the camera where it is
		fix.setLatitude(47.0710);
		shadowOf(locations).simulateLocation(fix);
		idle();
		// 47.0710 is only 0.0003 from the camera target, so the target stays at 47.0707.
		assertEquals(47.0707, map(screen).getCameraPosition().target.latitude, 0);
	}

	@Test
	public void upClosesTheScreen() {
		DestinationSearchActivity screen = openSearch();
		assertFalse(screen.isFinishing());
		// The home (up) item alone finishes the screen, with no dialog first.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
