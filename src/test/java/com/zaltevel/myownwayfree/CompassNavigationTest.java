package com.zaltevel.myownwayfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltevel.myownwayfree.util.SharedFunctions;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class CompassNavigationTest extends AppTestCase {

	static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static float degrees(ImageView view) {
		RotateAnimation rotation = (RotateAnimation) view.getAnimation();
		assertNotNull(rotation);
		return ReflectionHelpers.getField(rotation, "mToDegrees");
	}

	@Test
	public void navigatesWithDistanceTimeAndNeedle() {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);

		MainActivity main = launchMain(destination(48.22169, 16.3738, "North Gate"));
		TextView footer = (TextView) main.findViewById(R.id.footer_label);
		assertEquals(main.getString(R.string.waiting_for_location), footer.getText().toString());

		Location here = fix(48.2082, 16.3738);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
		idle();
		assertEquals("North Gate", footer.getText().toString());
		assertEquals("1.5 km", ((TextView) main.findViewById(R.id.distance_label)).getText().toString());
		assertEquals("18 min", ((TextView) main.findViewById(R.id.time_label)).getText().toString());

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
			.setValues(new float[] {0f, 0f, 9.81f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
			.setValues(new float[] {-15f, 20f, -40f}).build());
		float needle = degrees((ImageView) main.findViewById(R.id.needle));
		float compass = degrees((ImageView) main.findViewById(R.id.compass));
		Location there = fix(48.22169, 16.3738);
		// the needle points the bearing minus the compass's azimuth
		assertEquals(0, Math.IEEEremainder(needle + compass - here.bearingTo(there), 360), 0.01);
		// the compass shows true north: the magnetic azimuth (atan2(3, 4) for this reading) plus
		// the declination here
		float declination = new GeomagneticField(48.2082f, 16.3738f, 0f, System.currentTimeMillis()).getDeclination();
		assertEquals(Math.toDegrees(Math.atan2(3, 4)) + declination, compass, 0.01);
	}

	@Test
	public void distanceAndTimeTextsAroundOneKilometre() {
		assertEquals("999 m", SharedFunctions.formatDistance(app, 999.4f));
		assertEquals("1.0 km", SharedFunctions.formatDistance(app, 1000f));
		assertEquals("12.3 km", SharedFunctions.formatDistance(app, 12345f));

		MainActivity main = launchMain(destination(48.2127, 16.3738, "Near"));
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(48.2082, 16.3738));
		idle();
		assertEquals("500 m", ((TextView) main.findViewById(R.id.distance_label)).getText().toString());
		assertEquals("6 min", ((TextView) main.findViewById(R.id.time_label)).getText().toString());
	}

	@Test
	public void historyKeepsEachNavigationOnceInOrder() {
		notFirstRun();
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
			destination(48.1, 16.2, "Museum")).setup();
		// coming back to the screen does not navigate again
		first.pause().stop().restart().start().resume();
		launchMain(destination(47.5, 15.5, ""));

		Preferences prefs = Preferences.getInstance(app);
		assertArrayEquals(new String[] {"Museum", "47.5 / 15.5"}, prefs.loadStringArray("history_labels"));
		assertArrayEquals(new double[] {48.1, 47.5}, prefs.loadDblArray("history_lat"), 0);
		assertArrayEquals(new double[] {16.2, 15.5}, prefs.loadDblArray("history_long"), 0);
	}
}
