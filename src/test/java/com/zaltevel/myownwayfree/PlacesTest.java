/*
 * Exercises the nearby-places list and the place detail screen against a places service object
 * started for each test, whose base URL is published as a system property before any screen
 * queries it. A fixed last-known GPS location gives the searches their origin and the distance
 * checks their reference point. Tests cover list rows with their icons and distances, behaviour
 * without a location or a network, the detail screen's call, website and set-as-destination
 * actions, and the error dialog for an unknown reference.
 */
package com.zaltevel.myownwayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltevel.myownwayfree.maps.GooglePlaces;
import com.zaltevel.myownwayfree.util.SharedFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import placesservice.PlacesServiceReplacement;

/**
 * Native graphics draw real bitmaps, so the icon pixels read below hold actual colours and alpha.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacesTest extends AppTestCase {
	/**
	 * Origin fed in as the last-known location and reused to compute the expected distance text.
	 */
	private static final double HERE_LAT = 48.2082;
	private static final double HERE_LNG = 16.3738;

	/**
	 * Started before each test and stopped after it; one test stops it earlier from inside the
	 * background task.
	 */
	private PlacesServiceReplacement places;

	@Before
	public void startPlacesService() throws Exception {
		places = PlacesServiceReplacement.start();
		// Publishes the service's URL under the property key GooglePlaces declares, so the
		// screens' requests go to this test's service.
		System.setProperty(GooglePlaces.BASE_URL_PROPERTY, places.baseUrl());
	}

	@After
	public void stopPlacesService() {
		places.stop();
	}

	private void knownLocation() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(HERE_LAT);
		here.setLongitude(HERE_LNG);
		// Sets only a last-known fix; no live updates are simulated.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** The places screen as the compass screen's map button opens it. */
	private PlacesFragmentManagerActivity openPlaces() {
		// Opens the screen through the compass screen's footer map button, as a user would reach
		// it.
		return openFromCompass(R.id.footer_menu_map, PlacesFragmentManagerActivity.class);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void nearbyPlacesListedWithGreyIconAndDistance() {
		knownLocation();
		MainActivity main = launchMain(null);
		// the icons come with the search's background part: the service is gone before the list is built
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Runs the task inline, then stops the service, so only what the background part
			// fetched is available when the list is built.
			task.run();
			places.stop();
		});
		main.findViewById(R.id.footer_menu_map).performClick();
		// Launches the places screen from the exact intent the compass screen started.
		PlacesFragmentManagerActivity screen = launch(PlacesFragmentManagerActivity.class, shadowOf(main).getNextStartedActivity());
		ListView list = (ListView) screen.findViewById(R.id.list);
		ListAdapter rows = list.getAdapter();
		assertEquals(3, rows.getCount());
		View row = rows.getView(0, null, list);
		assertEquals("Opera Cafe", text(row, R.id.name));
		float[] meters = new float[1];
		// Computes the expected distance with the same platform formula and formatting helper, so
		// the test does not hardcode the text.
		Location.distanceBetween(HERE_LAT, HERE_LNG, 48.2036, 16.3694, meters);
		assertEquals(SharedFunctions.formatDistance(app, meters[0]), text(row, R.id.distance));
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
		// Centre pixel (16, 16) must be fully opaque and grey, with equal red, green and blue.
		int pixel = icon.getPixel(16, 16);
		assertEquals(255, Color.alpha(pixel));
		assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
		// The grey icon is opaque at its left edge, unlike the red marker checked below.
		assertEquals(255, Color.alpha(icon.getPixel(0, 16)));
		// an icon that is no image gives the red marker, whose left edge is clear
		row = rows.getView(2, null, list);
		assertEquals("River Pharmacy", text(row, R.id.name));
		icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
		assertEquals(0, Color.alpha(icon.getPixel(0, 16)));
		// No row may be Palace Park.
		for (int i = 0; i < rows.getCount(); i++) {
			assertTrue(!"Palace Park".equals(text(rows.getView(i, null, list), R.id.name)));
		}
	}

	@Test
	public void settingsOpenWithoutLocationAndNothingIsSearchedWithoutConnection() {
		PlacesFragmentManagerActivity screen = openPlaces();
		// Without any known location the screen shows the GPS-disabled toast and opens the
		// location source settings.
		assertEquals(app.getString(R.string.toast_gps_disabled), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

		knownLocation();
		// A location is known now, but with no active network the list never gets an adapter.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		screen = openPlaces();
		assertNull(((ListView) screen.findViewById(R.id.list)).getAdapter());
	}

	@Test
	public void placeDetailsShowAndLeadToCallWebsiteAndDestination() {
		knownLocation();
		PlacesFragmentManagerActivity screen = openPlaces();
		ListView list = (ListView) screen.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		// Clicking the first row starts the detail screen with that place's reference string.
		list.performItemClick(row, 0, 0);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("ref-opera-cafe", intent.getStringExtra(PlaceDetailActivity.KEY_REFERENCE));

		PlaceDetailActivity detail = launch(PlaceDetailActivity.class, intent);
		View content = detail.getWindow().getDecorView();
		assertEquals("Opera Cafe", text(content, R.id.tvName));
		assertEquals("Operngasse 4", text(content, R.id.tvAddressLine1));
		assertEquals("1010 Vienna", text(content, R.id.tvAddressLine2));
		// The detail screen's distance text must equal the list row's.
		assertEquals(text(row, R.id.distance), text(content, R.id.tvDistance));
		assertEquals("+43 1 5550101", text(content, R.id.tvPhone));
		assertEquals("http://opera-cafe.example.org/", text(content, R.id.tvLink));
		assertNotNull(((ImageView) detail.findViewById(R.id.ivPlaceImage)).getDrawable());
		// Once the photo has loaded, the loading spinner is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.pbPhotoLoading).getVisibility());

		detail.findViewById(R.id.tvPhone).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number goes into the tel: URI unchanged, spaces included.
		assertEquals("tel:+43 1 5550101", call.getData().toString());
		detail.findViewById(R.id.tvLink).performClick();
		assertEquals("http://opera-cafe.example.org/", shadowOf(detail).getNextStartedActivity().getDataString());
		// a place without a website: its "n/a" link opens nothing
		PlaceDetailActivity noSite = launch(PlaceDetailActivity.class,
			new Intent(app, PlaceDetailActivity.class).putExtra(PlaceDetailActivity.KEY_REFERENCE, "ref-river-pharmacy"));
		// A place without a website shows "n/a", and tapping it starts nothing.
		assertEquals("n/a", text(noSite.getWindow().getDecorView(), R.id.tvLink));
		noSite.findViewById(R.id.tvLink).performClick();
		assertNull(shadowOf(noSite).getNextStartedActivity());

		detail.findViewById(R.id.btn_set_as_destination).performClick();
		Intent compass = shadowOf(detail).getNextStartedActivity();
		// The destination carries the place's coordinates, but its name is the first address line,
		// not the place name.
		assertEquals(48.2036, compass.getDoubleExtra("lat", 0), 0);
		assertEquals("Operngasse 4", compass.getStringExtra("name"));
		MainActivity main = launch(MainActivity.class, compass);
		assertEquals(main.getString(R.string.waiting_for_location), text(main.getWindow().getDecorView(), R.id.footer_label));
	}

	@Test
	public void unknownPlaceShowsItsErrorDialog() {
		PlaceDetailActivity detail = launch(PlaceDetailActivity.class,
			new Intent(app, PlaceDetailActivity.class).putExtra(PlaceDetailActivity.KEY_REFERENCE, "ref-unknown"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An unknown reference opens the error dialog with this title and message and leaves the
		// name empty.
		assertEquals("Places Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Sorry error occured. Invalid Request", shadowOf(dialog).getMessage().toString());
		assertEquals("", text(detail.getWindow().getDecorView(), R.id.tvName));
	}
}
