/*
 * Runs the main compass screen. When a destination arrives through intent extras, it combines
 * accelerometer and magnetometer readings with GPS fixes to turn a needle toward the destination
 * and to show the remaining distance and walking time. The destination lives in the static
 * DEST_LAT and DEST_LONG (-1 meaning unset) and in DEST_NAME, which the map button, favorites and
 * history code all read. Sensor and GPS listeners are registered when navigation starts or when
 * the activity resumes while navigating, and are released in onPause. Billing setup runs
 * asynchronously from onCreate and records premium ownership, which gates adding favorites.
 */
package com.zaltevel.myownwayfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.zaltevel.myownwayfree.billing.IabHelper;
import com.zaltevel.myownwayfree.billing.IabResult;
import com.zaltevel.myownwayfree.billing.Inventory;
import com.zaltevel.myownwayfree.util.SharedFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The same instance serves as both sensor and location listener, so one unregisterListener and one
 * removeUpdates call in onPause release everything.
 */
public class MainActivity extends SherlockActivity implements SensorEventListener, LocationListener {
	private static final String TAG = "MainActivity";
	
	// for compass smoothing
	static final float ALPHA = 0.15f; // fctLowPass
	/**
	 * The fraction of the gap to a new heading that smoothValues covers per reading when the
	 * change is within the threshold.
	 */
	static final float SmoothFactorCompass = 0.5f; // Value of Smoothing Factor
	/**
	 * Heading changes larger than this many degrees are taken over at once instead of smoothed.
	 */
	static final float SmoothThresholdCompass = 30f; // Threshold For Compass Smoothing
	
	// intent extras
	public final static String EXTRA_LAT = "lat";
	public final static String EXTRA_LONG = "long";
	public final static String EXTRA_NAME="name";
	
	/**
	 * Static, so the destination outlives a single activity instance within the process; -1 in
	 * either coordinate means no destination, as the map button and toggleFavorite check.
	 */
	public static double DEST_LAT = -1;
	public static double DEST_LONG = -1;
	/**
	 * An empty name is replaced by a "lat / long" label wherever favorites or history entries are
	 * built.
	 */
	public String DEST_NAME = "";
	
	/**
	 * Created in startCompassNavigation; both distance and bearing are measured to it.
	 */
	public Location destinationObj;
	
	/**
	 * Created once in onCreate and updated in place by onLocationChanged; until the first fix its
	 * accuracy reads 0, which keeps onSensorChanged from drawing anything.
	 */
	public Location locationObj;
	/**
	 * Set to true in startCompassNavigation; onResume relies on it to decide whether listeners
	 * must be registered again.
	 */
	private boolean isNavigating = false;
	/**
	 * Drives the star icon in onPrepareOptionsMenu and decides which branch toggleFavorite takes.
	 */
	private boolean isFavorite = false;
	
	private SensorManager mSensorManager;
	Sensor accelerometer;
	Sensor magnetometer;
	/**
	 * Low-pass filtered sensor vectors, null until the first event of their type; a rotation
	 * matrix is computed only once both exist.
	 */
	float[] mGravity;
	float[] mGeomagnetic;
	
	final Context mContext = this;
	
	LocationManager mLocationManager;
	
	/**
	 * Pivots are fractions of the view's own size, so both images turn around their centres.
	 */
	float pivotX = 0.5f;
	float pivotY = 0.5f;
	
	// Premium Features (in-app-Billing)
	IabHelper mHelper;
	public static final String SKU_PREMIUM = "premium_features";
	/**
	 * Stays false until the inventory query or a purchase result sets it, so adding favorites is
	 * locked while billing setup is still running.
	 */
	boolean mIsPremium = false;
	
	/**
	 * Ids matched in onOptionsItemSelected; only the favorite and about items are added to the
	 * menu.
	 */
	private final int MENU_FAVORITE = 0;
	private final int MENU_SETTINGS = 1;
	private final int MENU_ABOUT = 2;
	
	ShowcaseView sv;
	
		
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The favorite item always sits in the action bar and starts with the "off" star;
		// onPrepareOptionsMenu then sets the icon to match isFavorite.
		MenuItem mnuFavorite = menu.add(0, MENU_FAVORITE, 0, getString(R.string.menu_favorite_title));
		mnuFavorite.setIcon(R.drawable.ic_menu_star_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem mnuAbout = menu.add(0,MENU_ABOUT,0,getString(R.string.menu_about_title));
		mnuAbout.setIcon(R.drawable.ic_menu_info_details);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_FAVORITE:
				toggleFavorite();
				break;
			// Consumed without any action.
			case MENU_SETTINGS:
				break;
			case MENU_ABOUT:
				showAboutDialog();
				break;
			default: 
				// Unknown ids go to the superclass so its default handling still applies.
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
 
	// gets called before a new options menu is to be displayed
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs after each supportInvalidateOptionsMenu call, which is how a change to isFavorite
		// reaches the icon.
		MenuItem mnuFavorite = menu.findItem(MENU_FAVORITE);
		if (isFavorite) {
			mnuFavorite.setIcon(R.drawable.ic_menu_star_on);
		} else {
			mnuFavorite.setIcon(R.drawable.ic_menu_star_off);
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // ImageView.setAlpha(float) needs API 11
			ImageView imgBackground = (ImageView)findViewById(R.id.this_way_up);
			imgBackground.setAlpha(0.35f);
        }
        
        ImageView btnShowProgressMap = (ImageView)findViewById(R.id.footer_menu_map);
		btnShowProgressMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mStartPlacesIntent = new Intent(mContext, PlacesFragmentManagerActivity.class);
				// Destination extras are added only while navigating with a set destination;
				// otherwise the intent carries none.
				if (DEST_LAT!= -1 && DEST_LONG != -1 && isNavigating) {
					mStartPlacesIntent.putExtra(EXTRA_LAT, DEST_LAT);
					mStartPlacesIntent.putExtra(EXTRA_LONG, DEST_LONG);
					mStartPlacesIntent.putExtra(EXTRA_NAME, DEST_NAME);
				}
				mContext.startActivity(mStartPlacesIntent);
			}
		});
       
        // set onClickListeners
        ImageView btnSearchDestination = (ImageView)findViewById(R.id.footer_menu_search);
        // The search button and the footer label both open destination search.
        btnSearchDestination.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,DestinationSearchActivity.class);
	    		startActivity(i);
			}
		});
        TextView tvFooterLabel = (TextView)findViewById(R.id.footer_label);
        
        tvFooterLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,DestinationSearchActivity.class);
	    		startActivity(i);				
			}
		});
        
	    // checkIsFirstRun stores the version key as a side effect, so the first-start screen is
	    // launched only while that key is absent.
	    if (checkIsFirstRun()) {
	    	Intent i = new Intent(mContext,FirstStartActivity.class);
    		startActivity(i);
	    }
	    
	    mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    // An empty Location reports accuracy 0, so onSensorChanged ignores sensor data until a
	    // real GPS fix has been copied in.
	    locationObj = new Location("");
	    
	    // setup IAB
	    // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = getString(R.string.iab_key);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // enable debug logging
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Setup completes later on a callback; the inventory is queried only after success, so
        // mIsPremium stays false until then.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
			public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                // On failure, complain shows a dialog whose OK button finishes this activity.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                } else {
                	// IAB is set up, check whether premium features are owned
                	Log.d(TAG, "Setup successful");
                	checkIsPremium();
                }
            }
        });
        
        ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
        co.shotType = ShowcaseView.TYPE_ONE_SHOT;
        co.hideOnClickOutside = true;
        // This hint points at the search button; toggleFavorite shows a second hint at the same
        // button when no destination is set.
        sv = ShowcaseView.insertShowcaseView(R.id.footer_menu_search, this, getString(R.string.showcaseview_main_title) , getString(R.string.showcaseview_main_explanation),co);
    }
 
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including returns from the search and places screens, so it must
		// not act on the same extras twice.
		Intent startUpIntent = getIntent();
		
		// -1 is the default when an extra is missing, which matches the unset marker used for
		// DEST_LAT and DEST_LONG.
		double passedLat = startUpIntent.getDoubleExtra(EXTRA_LAT, -1);
		double passedLong = startUpIntent.getDoubleExtra(EXTRA_LONG, -1);
		String destinationName = startUpIntent.getStringExtra(EXTRA_NAME);
		
		if (passedLat != -1 && passedLong != -1) {
			LatLng selectedDestination = new LatLng(passedLat,passedLong);
			startCompassNavigation(selectedDestination,destinationName);
			
			// The favorite state is decided by label and coordinates, through checkIsFavorite.
			if (checkIsFavorite()) {
				isFavorite = true;
				supportInvalidateOptionsMenu();
			} else {
				isFavorite= false;
				supportInvalidateOptionsMenu();
			}
			// Each destination received this way is appended to history, with no duplicate check.
			saveToHistory();
			// Removing the extras keeps the next onStart on this same intent from restarting
			// navigation and adding another history entry.
			getIntent().removeExtra(EXTRA_LAT);
			getIntent().removeExtra(EXTRA_LONG);
			getIntent().removeExtra(EXTRA_NAME);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are re-registered only while a destination is active, because onPause dropped
		// them.
		if (isNavigating) {
			if (mSensorManager != null) {
				mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
				mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
			}
			if (mLocationManager != null) {			
				// Asks for GPS updates at most every 5000 ms and only after a move of at least 15
				// m.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 15, this);						
			}
		}
	
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		// Only these three result codes show the Play Services error dialog; success and any other
		// code show nothing.
		if (resultCode == ConnectionResult.SERVICE_MISSING || 
				resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
				resultCode == ConnectionResult.SERVICE_DISABLED) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this,1);
			dialog.show();
		}
	}
 
	@Override
	protected void onPause() {
		super.onPause();
		// mSensorManager is still null if no navigation has started yet, hence the check.
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}
	

	
	/**
	 * Sets the destination state, shows a waiting label that onLocationChanged later replaces with
	 * the name, then registers the sensors and GPS. destinationObj has to exist before location
	 * updates begin, because onLocationChanged measures the distance to it.
	 */
	private void startCompassNavigation(LatLng selectedDestination,String destinationName) {
		Log.i(TAG,"Destination: " + destinationName + " / Lat: " + selectedDestination.latitude + " / Long: "+ selectedDestination.longitude);
		
		isNavigating = true;
		DEST_NAME = destinationName;
		TextView txtDestinationLabel = (TextView)findViewById(R.id.footer_label);
		txtDestinationLabel.setText(getString(R.string.waiting_for_location));
		txtDestinationLabel.setVisibility(View.VISIBLE);
		DEST_LAT = selectedDestination.latitude;
		DEST_LONG = selectedDestination.longitude;
		
		destinationObj = new Location("");
		destinationObj.setLatitude(DEST_LAT);
		destinationObj.setLongitude(DEST_LONG);
		
		// Get sensors
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = mSensorManager .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (mSensorManager != null) {
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		}
		// Request GPS location updates
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 15, this);
	}    
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not in use
		
	}
 
	@Override
	public void onSensorChanged(SensorEvent event) {		
		// Sensor data is used only when a fix reports an accuracy above 0 and at most 50 m; a fix
		// with accuracy 60 is ignored. Both the declination and the bearing depend on that
		// position.
		if (locationObj!=null && !(locationObj.getAccuracy()>50) && locationObj.getAccuracy()!=0) {
			float azimuth = 0;
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Each event updates only its own sensor's vector; the clone matters because the
				// first lowPass call keeps the given array itself as filter state.
				mGravity = lowPass(event.values.clone(), mGravity);
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mGeomagnetic = lowPass(event.values.clone(),mGeomagnetic);
				
			}		
			if (mGravity != null && mGeomagnetic !=  null) {
				float R[] = new float[9];
				float I[] = new float[9];
				// getRotationMatrix can fail, and azimuth then stays 0, which the check below
				// treats as no reading.
				boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
				if (success) {
					float orientation[] = new float[3];
					SensorManager.getOrientation(R, orientation);
					// orientation[0] is the azimuth in radians, between -π and π.
					azimuth = orientation[0];
				}
			}
			
			
			// calculate compass orientation
			if (azimuth != 0.0) { // do we have a reading from accelerometer and magnetic field sensor?
				// Degrees between -180 and 180 go into smoothValues.
				azimuth= (float) Math.toDegrees(azimuth);
				azimuth = smoothValues(azimuth);
				
				// The field model is rebuilt from the current fix and the current time on every
				// accepted sensor event.
				GeomagneticField geoField = new GeomagneticField(Double.valueOf(locationObj.getLatitude())
						.floatValue(), Double.valueOf(locationObj.getLongitude()).floatValue(), Double
					    .valueOf(locationObj.getAltitude()).floatValue(), System.currentTimeMillis());
				
				// getOrientation yields magnetic north. Adding the declination (east positive) for
				// the current position and altitude converts it to true north, which is what
				// bearingTo uses.
				azimuth += geoField.getDeclination();
				
				// bearingTo gives -180 to 180 degrees east of true north; -90, for example,
				// becomes 270.
				float bearTo = locationObj.bearingTo(destinationObj);
				
				if (bearTo < 0) {
					bearTo = bearTo + 360;
				}
				// The needle angle is relative to where the device points: a bearing of 90 and an
				// azimuth of 120 give -30, which is normalised to 330.
				float direction = bearTo - azimuth;
				if (direction < 0) {
					direction = direction + 360;
				}
			
				// The needle turns by the relative direction, while the compass dial turns by the
				// azimuth.
				ImageView imgArrow = (ImageView)findViewById(R.id.needle);	
				rotateNeedleAnim(imgArrow,direction);
				ImageView imgCompass = (ImageView)findViewById(R.id.compass);
				rotateCompassAnim(imgCompass,azimuth);
			}
		}
	}
	
	// Get a lowpass value to create a less jumpy movement than we'd have raw
		private float smoothValues(float newCompass) {
			// When the readings are under 180 degrees apart the gap is taken directly: old 10 and
			// new 20 give 10 + 0.5 * 10 = 15, while a gap over 30 jumps straight to the new value.
			if (Math.abs(newCompass - oldCompass) < 180) {

				if (Math.abs(newCompass - oldCompass) > SmoothThresholdCompass) {
					oldCompass = newCompass;
				} else {
					oldCompass = oldCompass + SmoothFactorCompass * (newCompass - oldCompass);
				}
			} else {
				// Otherwise the short way round crosses north, and that wrapped gap is 360 minus
				// the direct one.
				if (360.0 - Math.abs(newCompass - oldCompass) > SmoothThresholdCompass) {
					oldCompass = newCompass;
				} else {
					if (oldCompass > newCompass) {
						// Old 350 and new 10 give a wrapped gap of 20, so (350 + 0.5 * 20 + 360) %
						// 360 = 0, stepping forward across north.
						oldCompass = (oldCompass + (SmoothFactorCompass * ((360 + newCompass - oldCompass) % 360) + 360)) % 360;
					} else {
						// Old 10 and new 350 give a wrapped gap of (360 - 350 + 10) % 360 = 20, so
						// (10 - 10 + 360) % 360 = 0, stepping back across north.
						oldCompass = (oldCompass - SmoothFactorCompass * ((360 - newCompass + oldCompass) % 360) + 360) % 360;
					}
				}
			}
			// oldCompass carries the state between calls; its starting value 0 makes the first
			// reading a step from north.
			return oldCompass;
		}

	    /**
	     * An exponential moving average with ALPHA 0.15, updating output in place: an old 10 and
	     * an input of 20 give 11.5. A null output means there is no history yet, so the input
	     * array itself becomes the state.
	     */
	    protected float[] lowPass( float[] input, float[] output ) {
	        if ( output == null ) return input;     
	        for ( int i=0; i<input.length; i++ ) {
	            output[i] = output[i] + ALPHA * (input[i] - output[i]);
	        }
	        return output;
	    }
	    
	  
		private void rotateCompassAnim(ImageView imageView,float toDegrees) {
			// After the declination is added the angle can be negative or above 360; % keeps it
			// between -360 and 360.
			toDegrees = toDegrees%360;
			// A rotation starts only when none is pending; readings that arrive in the meantime
			// are not drawn.
			if (rotCompassAnim==null) {
				// Equal start and end angles, zero duration and fillAfter simply hold the view at
				// that angle.
				rotCompassAnim = new RotateAnimation(toDegrees, toDegrees, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
				rotCompassAnim.setFillAfter(true);
				rotCompassAnim.setDuration(0);
				       // add animation listener
				rotCompassAnim.setAnimationListener(rotateCompassAnimationFinishedListener);
				imageView.startAnimation(rotCompassAnim);
			}			
		}
		
		private void rotateNeedleAnim(ImageView imageView,float toDegrees) {
			toDegrees = toDegrees%360;
			if (rotNeedleAnim==null) {
				// Works like the compass rotation, with its own field and listener so the two
				// images never block each other.
				rotNeedleAnim = new RotateAnimation(toDegrees, toDegrees, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
				rotNeedleAnim.setFillAfter(true);
				rotNeedleAnim.setDuration(0);
				       // add animation listener
				rotNeedleAnim.setAnimationListener(rotateNeedleAnimationFinishedListener);
				imageView.startAnimation(rotNeedleAnim);
			}
		}
		
		RotateAnimation rotCompassAnim;
		private Animation.AnimationListener rotateCompassAnimationFinishedListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// nothing to do here
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing to do here
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the field is what lets rotateCompassAnim start again.
				rotCompassAnim = null;
			}
		};
		
		RotateAnimation rotNeedleAnim;		
		private Animation.AnimationListener rotateNeedleAnimationFinishedListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// nothing to do here
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing to do here
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the field is what lets rotateNeedleAnim start again.
				rotNeedleAnim = null;
			}
		};

	
	/**
	 * The last smoothed heading in degrees, shared between calls of smoothValues.
	 */
	float oldCompass=0; // for calculating smoothened movement


    // LOCATION LISTENER
	
	public void onLocationChanged(Location location) {		
		// The first fix replaces the waiting text with the destination name; later fixes set it
		// again.
		TextView txtDestinationLabel = (TextView)findViewById(R.id.footer_label);
		txtDestinationLabel.setText(DEST_NAME);
		txtDestinationLabel.setVisibility(View.VISIBLE);
		
		// Fields are copied into the existing locationObj rather than replacing it, so
		// onSensorChanged keeps reading the same object.
		locationObj.setLatitude(location.getLatitude());
		locationObj.setLongitude(location.getLongitude());
		locationObj.setAccuracy(location.getAccuracy());
		locationObj.setBearing(location.getBearing());
		locationObj.setAltitude(location.getAltitude());
		
		// update distance and time field
		getCalculatedDistance(locationObj, destinationObj);
	}
	
	private void getCalculatedDistance(Location currPos, Location destPos) {
		// The straight-line distance in metres; 2500 m becomes 2.5 km and 2.5 / 5 * 60 = 30
		// minutes.
		float distance = currPos.distanceTo(destPos);
		float dist_km = distance / 1000;
		float time = (dist_km/5)*60; // minutes at 5 km/h walking speed
	
		// format final time String right
		String strDistance = SharedFunctions.formatDistance(mContext, distance);
		// %.0f rounds to whole minutes, so 7.6 shows as 8.
		String strTime = String.format("%.0f", time); // convert to time String
	
		// updateTextFields reads the distance at index 0 and the time at index 1.
		String[] distTime = {strDistance,strTime+" "+getString(R.string.timedistanceremaining_minutes)};
		updateTextFields(distTime);
	}
	
	
	
	public boolean checkIsFirstRun() {
		final String PREFS_VERSION_KEY = "versioncode";
		// Get current version code
		boolean isFirstRun = false;
		// A first run is detected by the version key being absent, read with the default
		// "firstrun"; the code is stored at once, so later calls return false.
		if(PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getString(PREFS_VERSION_KEY,"firstrun").equals("firstrun")) {
			isFirstRun = true;
			
			// Update the shared preferences with the current version code
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
	        SharedPreferences.Editor editor = prefs.edit();
	        // 1 is stored if the package lookup fails.
	        int currentVersionCode = 1;
	        try {
	        	String pkg = mContext.getPackageName();
	        	currentVersionCode = mContext.getPackageManager().getPackageInfo(pkg, 0).versionCode;
	        } catch (PackageManager.NameNotFoundException e1) {
	        	// keep the default version code
	        }
	        editor.putString(PREFS_VERSION_KEY, String.valueOf(currentVersionCode));
	        // commit writes synchronously, so the key is in place before onCreate goes on.
	        editor.commit();
		}
        return isFirstRun;
	}
	
	public void showAboutDialog() { // about button pressed		
		// Shown if the package lookup fails.
		String versionCode = "1.0";
	    try {
			String pkg = mContext.getPackageName();
			versionCode = mContext.getPackageManager().getPackageInfo(pkg, 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
			// keep the default version name
		}
	    
	    String googleOpenSourceLicenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(
	              mContext);
	    
		// about_title is a format string that receives the version name.
		String aboutTitle = String.format(getString(R.string.about_title), versionCode);
	    String aboutBody = getResources().getString(R.string.about_body);
		aboutBody = aboutBody + "\n\n";
		aboutBody = aboutBody + googleOpenSourceLicenseInfo;
	    String aboutButton = getResources().getString(R.string.about_button);

		SharedFunctions.showDialog(mContext,aboutTitle, aboutBody, aboutButton);
	}
	
	public void onProviderDisabled(String provider) {
		Log.v(TAG,"GPS Disabled - show system settings");
		// Turning GPS off during navigation shows a toast and then opens the system location
		// settings.
		Toast.makeText(mContext, getString(R.string.toast_gps_disabled), Toast.LENGTH_LONG).show();
		
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);

	}
 
	public void onProviderEnabled(String provider) {
	}
 
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	private void updateTextFields(String[] distanceStrings) {
		TextView txtDistanceLabel = (TextView)findViewById(R.id.distance_label);
		TextView txtTimeLabel = (TextView)findViewById(R.id.time_label);
		txtDistanceLabel.setText(distanceStrings[0]);
		txtTimeLabel.setText(distanceStrings[1]);
		txtDistanceLabel.setVisibility(View.VISIBLE);
		txtTimeLabel.setVisibility(View.VISIBLE);		
	}
	
	
	
	// IAB stuff

    private void checkIsPremium() {
    	// Runs asynchronously; the answer arrives in mGotInventoryListener.
    	mHelper.queryInventoryAsync(mGotInventoryListener);
    }
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        
    	@Override
		public void onQueryInventoryFinished(IabResult result,
              Inventory inventory) {
            // A failed query leaves both mIsPremium and the stored premium flag unchanged.
            if (result.isFailure()) {
                return;
            }
                     
            // Ownership of the premium SKU is written to Preferences as well as to the field.
            mIsPremium = inventory.hasPurchase(SKU_PREMIUM);
            Preferences.getInstance(mContext).setPremium(mIsPremium);
            
            Log.i(TAG,"mIsPremium: " + mIsPremium);
        }
    };

    void complain(String message) {
        Log.e(TAG, "**** IAP Error: " + message);
        // Every billing error reported through here ends in the alert below.
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int whichButton){
        		// Dismissing finishes this activity, so a billing setup failure closes the main
        		// screen.
        		finish();
        	}
        });
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
    
	/** Queries walking distance and duration between two locations from the Google Directions API **/ 	
	private class GetTrueDistanceAsyncTask extends AsyncTask<Object, Object, String[]>{

		@Override
		protected String[] doInBackground(Object... params) {
			// params[0] must be a list of two Locations, origin first and destination second.
			ArrayList<Location> locations = (ArrayList<Location>) params[0];
			Location src = locations.get(0);
			Location dest = locations.get(1);
			
			StringBuilder urlString = new StringBuilder();
			// Builds a walking-mode Directions request with the coordinates written as plain
			// decimals.
			urlString.append("http://maps.googleapis.com/maps/api/directions/json?");		
			urlString.append("origin="); 						  
			urlString.append(Double.toString(src.getLatitude()));
			urlString.append(",");
			urlString.append(Double.toString(src.getLongitude()));
			urlString.append("&destination=");
			urlString.append(Double.toString(dest.getLatitude()));
			urlString.append(",");
			urlString.append(Double.toString(dest.getLongitude()));
			urlString.append("&mode=walking&sensor=true");

			// These "-" placeholders are returned whenever a caught network or JSON error occurs.
			String[] result = {"-","-"};
			
			try {
				HttpURLConnection urlConnection= (HttpURLConnection) new URL(urlString.toString()).openConnection();
				
				urlConnection.setRequestMethod("GET");
	            urlConnection.setDoOutput(true);
	            urlConnection.setDoInput(true);

	            urlConnection.connect();

	            // read the output from the server
	            InputStream inStream = urlConnection.getInputStream();
	            BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));

	            String response = "";
	            String temp;
	            while ((temp = bReader.readLine()) != null) {
	                // Lines are joined without separators, which does not affect JSON parsing.
	                response += temp;
	            }

	            // clean up
	            bReader.close();
	            inStream.close();
	            urlConnection.disconnect();

	            // interpret JSON data
	            JSONObject object = (JSONObject) new JSONTokener(response).nextValue();
	            // Only the first route's first leg is read; an empty routes array throws
	            // JSONException and leaves the placeholders in place.
	            JSONArray array = object.getJSONArray("routes");
	            JSONObject routes = array.getJSONObject(0);
	            JSONArray legs = routes.getJSONArray("legs");
	            JSONObject steps = legs.getJSONObject(0);
	            JSONObject duration = steps.getJSONObject("duration");
	            JSONObject distance = steps.getJSONObject("distance");

	            // The service's own formatted "text" values are shown as they arrive.
	            String sDistance = distance.getString("text");
	            String sDuration = duration.getString("text");
	            result[0]=sDistance;
	            result[1]=sDuration;
	           
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;		
		}
		
        @Override
        protected void onPostExecute(String[] result) { 
        	// onPostExecute runs on the UI thread, so the labels can be updated here.
        	updateTextFields(result);
        }
	}
    
    private void initiateBuyPremium() {
    	// Starts the activity for buying a premium account via in-app-purchase / google play
    	Intent i = new Intent(this, BuyPremiumActivity.class);
		// Request code 1 is the one onActivityResult checks.
		startActivityForResult(i, 1); 	
    }  


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           if (requestCode == 1) {
               if(resultCode == RESULT_OK){
                   // The purchase screen reports success through a boolean "result" extra; a
                   // missing extra counts as false.
                   boolean result = data.getBooleanExtra("result", false);
                   mIsPremium = result;
                   Preferences.getInstance(mContext).setPremium(mIsPremium);
                   Log.i(TAG,"IAB-Unlock result: " + mIsPremium);
               }
               if (resultCode == RESULT_CANCELED) {
            	   Log.i(TAG,"IAB-Unlock purchase cancelled / error");
               }
           }
     
    }

    
    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
        	// Releases the billing helper once the activity goes away; the field is cleared
        	// afterwards.
        	mHelper.dispose();
        }
        mHelper = null;
    }
    
	// FAVORITES
    
    private void toggleFavorite() {
		// Removing a favorite needs no premium; adding one needs premium and a set destination,
		// and otherwise shows either a hint or the purchase dialog.
		if (isFavorite) { // already a favorite - delete it
			isFavorite = false;
			supportInvalidateOptionsMenu(); // re-create MenuOptions for favorite icon
			deleteFromFavorites();		
		} else if (mIsPremium) {   // otherwise set it as favorite, if premium
    		if (DEST_LAT!=-1 && DEST_LONG!=-1) {
    			isFavorite = true;
    			supportInvalidateOptionsMenu(); // re-create MenuOptions for favorite icon
    	    	saveAsFavorite();
    		} else { // current destination not set, cannot favorite a nonexistant
				ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
		        co.shotType = ShowcaseView.TYPE_NO_LIMIT;
		        co.hideOnClickOutside = true;
		        // Points at the search button to show that a destination has to be chosen first.
		        sv = ShowcaseView.insertShowcaseView(R.id.footer_menu_search, this, getString(R.string.showcaseview_favorite_no_destination_selected_title) , getString(R.string.showcaseview_favorite_no_destination_selected_explanation),co);    			
    		}
    	} else {
    		// not premium, display "do you want to purchase premium?"
    		showPremiumUnlockDialog();
    	}
	
	}
	
	private void showPremiumUnlockDialog() {
		new AlertDialog.Builder(mContext)
			.setTitle(getString(R.string.diag_unlockpremium_title))
			.setMessage(getString(R.string.diag_unlockpremium_body))
			.setPositiveButton(getString(R.string.diag_unlockpremium_btn_purchase), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Leads to onActivityResult, which updates mIsPremium.
			    	initiateBuyPremium();
			    }
			})
			 .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
           // do nothing
        }
    })
			.show();
	}
	
	private boolean checkIsFavorite() {
		// Loads the labels and coordinates fresh from Preferences on every call.
		return indexOfFavorite(loadFavoritesLabels(), loadFavorites()) >= 0;
	}
	
	/**
	 * The position of the current destination among the favorites, or -1: the entry whose label
	 * and coordinates both match. Favorites without a name are stored under their coordinates.
	 */
	private int indexOfFavorite(ArrayList<String> labels, List<Map.Entry<Double,Double>> favorites) {
		// An unnamed destination at 48.1, 11.5 is matched by the label "48.1 / 11.5".
		String mDestName = DEST_NAME;
		if (mDestName.equals("")) {
			mDestName = DEST_LAT + " / " + DEST_LONG;
		}
		for (int i=0; i<favorites.size(); i++) {
			// getKey and getValue unbox to double, so == compares values, and the coordinates must
			// match exactly.
			if (labels.get(i).equals(mDestName) && favorites.get(i).getKey() == DEST_LAT && favorites.get(i).getValue() == DEST_LONG) {
				return i;
			}
		}
		return -1;
	}
	
	
	private List<Map.Entry<Double,Double>> loadFavorites() {
		// A latitude of -1 marks an empty slot and is skipped; the longitude array is read at the
		// same index.
		double[] localFavoritesLat = Preferences.getInstance(mContext).loadDblArray("fav_lat");
		double[] localFavoritesLong = Preferences.getInstance(mContext).loadDblArray("fav_long");
		List<Map.Entry<Double,Double>> localFavorites = new ArrayList<Map.Entry<Double,Double>>();
		for (int i=0;i<localFavoritesLat.length;i++) {
			if (localFavoritesLat[i]!=-1) {
				Map.Entry<Double, Double> entry = new MyEntry<Double, Double>(localFavoritesLat[i], localFavoritesLong[i]);
				localFavorites.add(entry);
				Log.i(TAG,"Fav: " + localFavoritesLat[i] + " / " + localFavoritesLong[i]);
			}
		}
		return localFavorites;		
	}
	
	private ArrayList<String> loadFavoritesLabels() {
		// Empty labels are skipped; callers pair this list with loadFavorites by index, so both
		// must skip the same positions.
		String[] localFavoritesLabels = Preferences.getInstance(mContext).loadStringArray("fav_labels");
		ArrayList<String> localFavorites = new ArrayList<String>();
		for (int i=0; i<localFavoritesLabels.length; i++) {
			if (!localFavoritesLabels[i].equals("")) {
				localFavorites.add(localFavoritesLabels[i]);
				Log.i(TAG,"FavLabel: " + localFavoritesLabels[i]);
			}
		}
		return localFavorites;
	}
	
	/**
	 * A latitude and longitude pair: the key holds the latitude and the value the longitude.
	 */
	final class MyEntry<K, V> implements Map.Entry<K, V> {
        private final K key;
        private V value;

        public MyEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            // Returns the previous value, as the Map.Entry contract requires.
            V old = this.value;
            this.value = value;
            return old;
        }
    }
	
	/**
	 * Appends the current destination and rewrites all three arrays in full; a destination that is
	 * already stored gets a second entry.
	 */
	private void saveAsFavorite() {
		String mDestName = DEST_NAME;
		if (mDestName.equals("")) {
			mDestName = DEST_LAT + " / " + DEST_LONG;
		}
		
		ArrayList<String> localFavoritesLabels = loadFavoritesLabels();
		List<Map.Entry<Double,Double>> localFavorites = loadFavorites();
		
		Map.Entry<Double,Double> entry = new MyEntry<Double, Double>(DEST_LAT, DEST_LONG);
		localFavorites.add(entry);
		localFavoritesLabels.add(mDestName);
		
		String[] arrLocalFavoritesLabels = new String[localFavorites.size()];
		double[] arrLocalFavoritesLat = new double[localFavorites.size()];
		double[] arrLocalFavoritesLong = new double[localFavorites.size()];
		
		for (int i=0; i<localFavorites.size();i++) {
			arrLocalFavoritesLabels[i] = localFavoritesLabels.get(i);
			arrLocalFavoritesLat[i] = localFavorites.get(i).getKey();
			arrLocalFavoritesLong[i] = localFavorites.get(i).getValue();
		}
		
		Preferences.getInstance(mContext).saveStringArray(arrLocalFavoritesLabels, "fav_labels");
		Preferences.getInstance(mContext).saveDblArray(arrLocalFavoritesLat, "fav_lat");
		Preferences.getInstance(mContext).saveDblArray(arrLocalFavoritesLong, "fav_long");
	}
	
	/**
	 * The entry is found by label and coordinates, and the same index is then removed from the
	 * coordinate list, relying on the two lists being aligned.
	 */
	private void deleteFromFavorites() {
		ArrayList<String> localFavoritesLabels = loadFavoritesLabels();
		List<Map.Entry<Double,Double>> localFavorites = loadFavorites();
		
		// Sized one smaller than the current count, for the entry about to be removed.
		String[] arrLocalFavoritesLabels = new String[localFavorites.size()-1];
		double[] arrLocalFavoritesLat = new double[localFavorites.size()-1];
		double[] arrLocalFavoritesLong = new double[localFavorites.size()-1];	

		int pos = indexOfFavorite(localFavoritesLabels, localFavorites);
		// If the entry is not found, nothing is saved and the stored favorites stay unchanged.
		if (pos < 0) {
			return;
		}
		localFavoritesLabels.remove(pos);
		localFavorites.remove(pos);
		
		for (int i=0; i<localFavorites.size();i++) {
			arrLocalFavoritesLabels[i] = localFavoritesLabels.get(i);
			arrLocalFavoritesLat[i] = localFavorites.get(i).getKey();
			arrLocalFavoritesLong[i] = localFavorites.get(i).getValue();
		}
		
		Preferences.getInstance(mContext).saveStringArray(arrLocalFavoritesLabels, "fav_labels");
		Preferences.getInstance(mContext).saveDblArray(arrLocalFavoritesLat, "fav_lat");
		Preferences.getInstance(mContext).saveDblArray(arrLocalFavoritesLong, "fav_long");	
	}
	
	
	private List<Map.Entry<Double,Double>> loadHistory() {
		// Same layout as the favorites, stored under the history keys, with -1 latitudes skipped.
		double[] localHistoryLat = Preferences.getInstance(mContext).loadDblArray("history_lat");
		double[] localHistoryLong = Preferences.getInstance(mContext).loadDblArray("history_long");
		List<Map.Entry<Double,Double>> localHistory = new ArrayList<Map.Entry<Double,Double>>();
		for (int i=0;i<localHistoryLat.length;i++) {
			if (localHistoryLat[i]!=-1) {
				Map.Entry<Double, Double> entry = new MyEntry<Double, Double>(localHistoryLat[i], localHistoryLong[i]);
				localHistory.add(entry);
				Log.i(TAG,"History: " + localHistoryLat[i] + " / " + localHistoryLong[i]);
			}
		}
		return localHistory;		
	}
	
	private ArrayList<String> loadHistoryLabels() {
		// Empty labels are skipped; saveToHistory pairs this list with loadHistory by index.
		String[] localHistoryLabels = Preferences.getInstance(mContext).loadStringArray("history_labels");
		ArrayList<String> localHistory = new ArrayList<String>();
		for (int i=0; i<localHistoryLabels.length; i++) {
			if (!localHistoryLabels[i].equals("")) {
				localHistory.add(localHistoryLabels[i]);
				Log.i(TAG,"HistoryLabel: " + localHistoryLabels[i]);
			}
		}
		return localHistory;
	}
	
	/**
	 * Uses the same append-and-rewrite as saveAsFavorite under the history keys, so history grows
	 * by one entry for each received destination.
	 */
	private void saveToHistory() {
		String mDestName = DEST_NAME;
		if (mDestName.equals("")) {
			mDestName = DEST_LAT + " / " + DEST_LONG;
		}
		
		ArrayList<String> localHistoryLabels = loadHistoryLabels();
		List<Map.Entry<Double,Double>> localHistory = loadHistory();
		
		Map.Entry<Double,Double> entry = new MyEntry<Double, Double>(DEST_LAT, DEST_LONG);
		localHistory.add(entry);
		localHistoryLabels.add(mDestName);
		
		String[] arrLocalHistoryLabels = new String[localHistory.size()];

		double[] arrLocalHistoryLat = new double[localHistory.size()];
		double[] arrLocalHistoryLong = new double[localHistory.size()];
		
		for (int i=0; i<localHistory.size();i++) {
			arrLocalHistoryLabels[i] = localHistoryLabels.get(i);
			arrLocalHistoryLat[i] = localHistory.get(i).getKey();
			arrLocalHistoryLong[i] = localHistory.get(i).getValue();
		}
		
		Preferences.getInstance(mContext).saveStringArray(arrLocalHistoryLabels, "history_labels");
		Preferences.getInstance(mContext).saveDblArray(arrLocalHistoryLat, "history_lat");
		Preferences.getInstance(mContext).saveDblArray(arrLocalHistoryLong, "history_long");
	}
	
}
