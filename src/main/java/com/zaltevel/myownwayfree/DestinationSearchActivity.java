/*
 * Lets the user choose a destination and hands it to MainActivity as latitude, longitude and name
 * extras. There are three ways to choose one. Typed text is geocoded in the background: a single
 * result is shown directly, and several are offered in a context menu on the footer. A long press
 * drops a point, which is reverse-geocoded in the background. Stored favorites and history open
 * from the action-bar dropdown for premium users. Each choice sets mPoint and mAddressResult,
 * draws one marker and turns the footer into a tap-to-confirm prompt, and a tap on the footer then
 * commits. The activity also acts as the map's LocationSource, passing network fixes from
 * LocationManager to the map. It forwards the MapView lifecycle calls, and onPause and onResume
 * drop and renew the location requests.
 */
package com.zaltevel.myownwayfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.TransitionDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zaltevel.myownwayfree.util.SharedFunctions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class DestinationSearchActivity extends SherlockActivity implements LocationListener,
		LocationSource, OnMapLongClickListener, OnActionExpandListener, OnMenuItemSelectedListener,
			OnNavigationListener {

	private static final String TAG = "DestinationSearchActivity"; 

	final Context mContext = this;

	private GoogleMap mMap;
	private MapView mMapView;

	EditText mapSearchBox; 

	/**
	 * The coordinate lists and the label lists are loaded separately, and the context menus pair
	 * them by index, so each pair must keep the same order and the same number of used slots.
	 */
	List<Entry<Double, Double>> mFavorites;
	List<Entry<Double, Double>> mHistory;
	ArrayList<String> mFavoritesLabels;
	ArrayList<String> mHistoryLabels;
	/**
	 * Filled by SearchClicked only when the geocoder returns more than one address, and read when
	 * the footer's context menu is built.
	 */
	List<Address> mResults;

	/**
	 * Sent as the destination name on confirm. A long press resets it to empty until its reverse
	 * lookup finishes.
	 */
	String mAddressResult = "";
	/**
	 * Stays null until a destination is chosen; both footer click handlers ignore taps while it is
	 * null.
	 */
	LatLng mPoint;
	
	/**
	 * Records which list the open context menu shows (0 search results, 1 favorites, 2 history),
	 * because item ids are only indices and onContextItemSelected needs to know which list they
	 * index.
	 */
	int ctxMenu = 0;

	private final int MENU_SEARCH = 0;
	private final int MENU_SHOWMYLOCATION = 1;

	private LocationManager locationManager;
	// the provider that showMyLocation asked, so that onResume asks it again
	private String mMyLocationProvider;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The search item carries the search_bar layout as a collapsible action view. The expand
		// listener set below lets a collapse hide the keyboard.
		menu.add(0, MENU_SEARCH, 0, getString(R.string.menu_search_title))
				.setIcon(R.drawable.ic_menu_search).setActionView(R.layout.search_bar).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_SHOWMYLOCATION, 0, getString(R.string.menu_showmylocation_title))
			.setIcon(R.drawable.ic_menu_mylocation).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem searchWidgetItem = menu.findItem(MENU_SEARCH);
		searchWidgetItem.setOnActionExpandListener(this);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_SEARCH:
			showSearchBar(item.getActionView());
			break;
		case MENU_SHOWMYLOCATION:
			showMyLocation();
			break;
		// Home is shown as Up in onCreate, and pressing it simply finishes this activity.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before super.onCreate and setContentView. With
		// overlay, the map draws under the action bar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.destination_search);

		// Enable black background
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));

		// Enable logo in ActionBar
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		// Enable Home as Up ("<" at the top), also provide finish() implementation on Home press 
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Setup NavigationDropdown in ActionBar
		Context context = getSupportActionBar().getThemedContext();  
		// These three arrays are read by position as parallel rows of the navigation dropdown.
		TypedArray icons = getResources().obtainTypedArray(R.array.destination_search_nav_list_icons);  
		TypedArray titles = getResources().obtainTypedArray(R.array.destination_search_nav_list_titles);  
		TypedArray subtitles = getResources().obtainTypedArray(R.array.destination_search_nav_list_subtitles);  
		NavigationListAdapter navigationListAdapter = new NavigationListAdapter(context, icons, titles, subtitles );  

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);  
		// Choosing a dropdown row calls onNavigationItemSelected.
		getSupportActionBar().setListNavigationCallbacks(navigationListAdapter, this);  

		// Make us compatible with Google's Map API v2 
		try {
			// A failure here is only logged; the null check on mMap below decides whether the
			// screen can be used.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
		mMapView = (MapView) findViewById(R.id.map);
		// MapView needs its own onCreate with the saved state. The other lifecycle callbacks below
		// forward to it in the same way.
		mMapView.onCreate(savedInstanceState);

		setUpMapIfNeeded();
		// Without Play services there is no map to pick a destination on: back to the compass.
		if (mMap == null) {
			finish();
			return;
		}

        
		RelativeLayout rlFooter = (RelativeLayout)  findViewById(R.id.destination_search_footer);
		// The footer and its label both commit the current point, so tapping anywhere on the
		// footer confirms.
		rlFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(mPoint != null) {
            		commitLocation(mPoint, mAddressResult);
            	}
            }
        });
        TextView txtFooterLabel = (TextView) findViewById(R.id.footer_search_label);
        txtFooterLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(mPoint != null) {
            		commitLocation(mPoint, mAddressResult);
            	}
            }
        });
        
        
        
        // Loaded once per creation, so favorites or history changed elsewhere show up only after
        // the activity is recreated.
        mFavoritesLabels = loadFavoritesLabels();
		mFavorites = loadFavorites();
		mHistoryLabels = loadHistoryLabels();
		mHistory = loadHistory();
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time of 0 and a distance of 0 ask for every network fix. These arrive in
		// onLocationChanged, which passes them to the map.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        mMap.setMyLocationEnabled(true);
	}

	/**
	 * getMap can return null, and then mMap stays null; the guard keeps setUpMap from running
	 * twice.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			mMap = ((MapView) findViewById(R.id.map)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		UiSettings settings = mMap.getUiSettings();
		settings.setAllGesturesEnabled(true);
		// The map's own location button is hidden; the MENU_SHOWMYLOCATION action item takes its
		// place.
		settings.setMyLocationButtonEnabled(false);
		settings.setCompassEnabled(true);
        mMap.setMyLocationEnabled(true);
		// With this activity as source, the map calls activate and deactivate and takes its
		// blue-dot positions from onLocationChanged rather than its own provider.
		mMap.setLocationSource(this);
		mMap.setOnMapLongClickListener(this);
	}


	//// BEGIN Implement LocationListener 
	@Override
	public void onLocationChanged(Location location) {
		// mListener is null before activate and after deactivate, and fixes arriving then are
		// dropped.
		if (mListener != null) {


			mListener.onLocationChanged(location);
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;

			// The camera moves only when the fix lies outside the visible region, so the user's
			// panning is not undone on every update. A fix inside the view changes nothing, while
			// one off-screen animates to it at zoom 16.
			if (!bounds.contains(new LatLng(location.getLatitude(), location.getLongitude()))) {
				// Move the camera to the user's location and zoom in!
				mMap.animateCamera(
						CameraUpdateFactory.newLatLngZoom(
								new LatLng(location.getLatitude(), location.getLongitude()), 16.0f));
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	//// END Implement LocationListener 

	//// BEGIN Implement LocationSource 

	private OnLocationChangedListener mListener;

	@Override
	public void activate(OnLocationChangedListener listener) {
		// Stored for onLocationChanged; cleared again in deactivate.
		mListener = listener;
	}

	@Override
	public void deactivate() {
		mListener = null;
	}
	//// END Implement LocationSource 

	//// BEGIN Implement ContextMenuCreation 
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Each menu is chosen by the id of the view it was opened for, and item ids are indices
		// into the list that view shows.
		if(v.getId() == R.id.destination_search_footer) {
			menu.setHeaderTitle(R.string.select_destination_multiple_results_context_menu_title); 
			for (int index = 0; index < mResults.size(); index++) {
				menu.add(0, index, 0, mResults.get(index).getAddressLine(0)+", "+mResults.get(index).getLocality());
			}
			ctxMenu = 0;
		} else if(v.getId() == R.id.footer_search_label) {
			// For an empty list only a toast is shown and ctxMenu keeps its previous value.
			if(mFavorites.size() != 0) {
				menu.setHeaderTitle(R.string.select_destination_favorites_context_menu_title); 
				for (int i = 0; i < mFavorites.size(); i++) {
					menu.add(0, i, 0, mFavoritesLabels.get(i));
				}
				ctxMenu = 1;
			} else {
				Toast.makeText(mContext, getString(R.string.toast_no_favorites),
		    			Toast.LENGTH_LONG).show();
			}
		} else if(v.getId() == R.id.ctx_menu_history) {
			if(mHistory.size() != 0) {
				menu.setHeaderTitle(R.string.select_destination_history_context_menu_title); 
				for (int i = 0; i < mHistory.size(); i++) {
					menu.add(0, i, 0, mHistoryLabels.get(i));
				}
				ctxMenu = 2;
			} else {
				Toast.makeText(mContext, getString(R.string.toast_no_history),
		    			Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the list index given in onCreateContextMenu, so each branch reads the
		// same position from the list and its labels.
		if(ctxMenu == 0) { // ctx search
			Address reqLocation = mResults.get(item.getItemId()); 
			mPoint = new LatLng(reqLocation.getLatitude(), reqLocation.getLongitude());
			mAddressResult = reqLocation.getAddressLine(0);
		} else if(ctxMenu == 1) { // ctx favorites
			double mLat = mFavorites.get(item.getItemId()).getKey();
			double mLong = mFavorites.get(item.getItemId()).getValue();
			mAddressResult = mFavoritesLabels.get(item.getItemId());
			mPoint = new LatLng(mLat, mLong);
		} else if(ctxMenu == 2) { // ctx history
			double mLat = mHistory.get(item.getItemId()).getKey();
			double mLong = mHistory.get(item.getItemId()).getValue();
			mAddressResult = mHistoryLabels.get(item.getItemId());
			mPoint = new LatLng(mLat, mLong);
		}
		// Passing true zooms to the chosen point.
		showPointOnMap(mPoint, mAddressResult, true);
		showConfirmFooterMessage();

		return true;
	}
	//// END Implement ContextMenuCreation 

	private void showConfirmFooterMessage() {
		// Posted to the UI thread because SearchClicked.doInBackground calls this method as well
		// as UI callbacks.
		runOnUiThread(new Runnable() { 
			public void run() { 
				// show search_footer "Tap to confirm"
				RelativeLayout rlFooter = (RelativeLayout) findViewById(R.id.destination_search_footer);
				// Setting the background again gives a fresh TransitionDrawable, so the 800 ms
				// transition restarts on every new choice.
				rlFooter.setBackgroundResource(R.drawable.transition_background); // red to green animated background
				((TransitionDrawable) rlFooter.getBackground()).startTransition(800);
				TextView txtFooterLabel = (TextView) findViewById(R.id.footer_search_label);
				txtFooterLabel.setText( getString(R.string.destination_search_footer_tap_to_confirm) );
			}
		});	
	}
	
	

	private void showSearchBar(View v) {

		// v is the search item's action view. The editor listener is attached again each time the
		// item is selected.
		mapSearchBox = (EditText) v.findViewById(R.id.edittext_search);
		// Add event listener to perform search action on DONE button 
		mapSearchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// && binds tighter than ||, so an Enter key-down counts as one more alternative
				// next to the three IME actions.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Perform action on key press
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mapSearchBox.getWindowToken(), 0);

					// Each submission starts a new task, so geocoding runs off the UI thread.
					new SearchClicked(mapSearchBox.getText().toString()).execute();
					return true;
				}
				return false;
			}
		});
		mapSearchBox.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// A forced show puts the keyboard up at once for the focused search box.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Runs the forward geocoding in the background and touches views only through runOnUiThread.
	 * Its Boolean result is not read, since no onPostExecute is defined.
	 */
	private class SearchClicked extends AsyncTask<Void, Void, Boolean> {

		private String toSearch;

		public SearchClicked(String toSearch) {
			this.toSearch = toSearch;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Geocoder geo = new Geocoder(getApplicationContext(),
						Locale.getDefault());
				// Asks for at most 5 matches, so the multi-result menu lists between 2 and 5
				// entries.
				List<Address> results = geo.getFromLocationName(toSearch, 5);

				if (results.size() == 0) {
					Log.i(TAG, "No results!");
					runOnUiThread(new Runnable() {
						public void run() { 
							SharedFunctions.showDialog(mContext, getString(R.string.search_diag_noresults_title), getString(R.string.search_diag_noresults_body), getString(R.string.ok));
						}
					});
					return false; // cancel thread
				} else if (results.size() == 1) { // show point + move cam + confirm
					Log.i(TAG, "Exactly one result!");
					// Final so the UI-thread runnable can capture it.
					final Address address = results.get(0);

					runOnUiThread(new Runnable() { 
						public void run() { 
							// set here, on the UI thread that also sets them on a tap or long press
							mPoint = new LatLng(address.getLatitude(), address.getLongitude());
							mAddressResult = address.getAddressLine(0);
							showPointOnMap(mPoint, mAddressResult, true);
						}
					});
					// This call posts to the UI thread itself, so it is made directly from the
					// background thread.
					showConfirmFooterMessage();
				} else { // open multi-result list 
					Log.i(TAG, "More than one result!");
					// Assigned before the menu is posted, so onCreateContextMenu on the UI thread
					// reads this result list.
					mResults = results;
					runOnUiThread(new Runnable() { 
						public void run() { 
							RelativeLayout rlFooter = (RelativeLayout)  findViewById(R.id.destination_search_footer);
							// Once registered, a long press on the footer also reopens the menu
							// with the latest mResults.
							registerForContextMenu(rlFooter); // create selection dialog
							openContextMenu(rlFooter);
						}
					});	
				}
			} catch (IOException e) {
				// Geocoder I/O failure: the user sees the no-results text as a toast, and the task
				// still returns true.
				e.printStackTrace();
				runOnUiThread(new Runnable() { 
					public void run() { 
						Toast.makeText(mContext, getString(R.string.search_diag_noresults_body),
				    			Toast.LENGTH_LONG).show();
					}
				});	
			} catch (Exception e) {
				// Any other exception is only logged, and nothing is shown to the user.
				Log.e(TAG, "Something went horribly, horribly wrong: ", e);
				return false;
			}
			return true;
		}
	}
	
	private void commitLocation(LatLng selectedDestination, String destinationName) {
		Intent mStartCompassIntent = new Intent(mContext, MainActivity.class);
		// CLEAR_TOP removes activities above an existing MainActivity in the task, and finish()
		// below also closes this one.
		mStartCompassIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // go back to MainActivity on backpress instead of DestinationSearchActivity
		mStartCompassIntent.putExtra(MainActivity.EXTRA_LAT, selectedDestination.latitude); // put destination into intent extra
        mStartCompassIntent.putExtra(MainActivity.EXTRA_LONG, selectedDestination.longitude); // put destination into intent extra
        mStartCompassIntent.putExtra(MainActivity.EXTRA_NAME, destinationName); // put destination name into intent extra
        mContext.startActivity(mStartCompassIntent); // switch to MainActiviy
        finish();
	}
	
	/**
	 * Asks for the best enabled fine-accuracy provider at 1 ms and 2 m. The provider is remembered
	 * so onResume can renew the request after onPause dropped it.
	 */
	private void showMyLocation() {
		// Get the location manager
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// set req. accuracy
		Criteria locationCriteria = new Criteria();
		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Get the name of the best provider 
		String locationProvider = locationManager.getBestProvider(locationCriteria, true);
		// request location updates; with location turned off there is no provider to ask
		if (locationProvider != null) {
			locationManager.requestLocationUpdates(locationProvider, 1, 2, this);
			mMyLocationProvider = locationProvider;
		}

		// Enabled even when no provider was found, so the map layer stays on.
		mMap.setMyLocationEnabled(true); // show show moving blue dot

		Toast.makeText(mContext, getString(R.string.toast_getting_location), Toast.LENGTH_SHORT).show();
	}

	//// BEGIN Implement Action Views and Action Providers
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;  // Return true to expand action view
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Hide the soft keyboard when collapsed 
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Closes the keyboard opened by showSearchBar when the search view collapses.
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		return true;  // Return true to collapse action view
	}
	//// END Implement Action Views and Action Providers


	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		// locationManager is set in onCreate. Both requests are renewed here, because onPause
		// removed them all.
		if(locationManager != null) {
			// onPause removed the updates: those of onCreate and showMyLocation start again
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			if (mMyLocationProvider != null) {
				locationManager.requestLocationUpdates(mMyLocationProvider, 1, 2, this);
			}
			mMap.setMyLocationEnabled(true);
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
		if(locationManager != null) {
			// removeUpdates(this) drops every request made with this listener: the network one and
			// the showMyLocation one.
			locationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onMapLongClick(LatLng point) {
		Log.i(TAG, "Long-pressed map");
		// The point is kept and the footer turns to confirm at once. The marker has an empty title
		// because no address is known yet.
		mPoint = point;

		showPointOnMap(point, "", false); // you dropped something

		showConfirmFooterMessage();

		mAddressResult = "";
		// The address is looked up in the background; it names the point only if that is still the
		// one chosen.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Geocoder gc = new Geocoder(getApplicationContext(), Locale.getDefault());
				try {
					List<Address> addresses = gc.getFromLocation(point.latitude, point.longitude, 1);
					if (addresses != null && !addresses.isEmpty()) {
						Address ad = addresses.get(0);
						Log.i(TAG, "Address: " + ad.getAddressLine(0));
						return ad.getAddressLine(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Empty when the geocoder finds nothing or fails, which leaves the name blank.
				return "";
			}

			@Override
			protected void onPostExecute(String address) {
				// Reference equality drops stale lookups. If the user long-presses A and then B
				// before A's answer arrives, mPoint is B and A's address is ignored. A search or
				// menu choice also makes a new LatLng, so pending lookups are discarded.
				if (mPoint == point) {
					mAddressResult = address;
				}
			}
		}.execute();
	}

	public void showPointOnMap(LatLng point, String strTitle, boolean zoomIn) {

		// Clearing first keeps exactly one marker on the map.
		mMap.clear();
		mMap.addMarker(new MarkerOptions().position(point).title(strTitle));
		if (zoomIn) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
		}
	}


	//// BEGIN NavDropdown
	@Override  
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {  
		Log.i(TAG, "NavListItem selected: "+itemPosition);
		// Resetting to row 0 lets the same row fire again on its next selection. Position 0
		// matches no branch below, so reselecting it does nothing further.
		getSupportActionBar().setSelectedNavigationItem(0); // always overwrite the current selected COMPASS-row -> this is not a stackable dropdown selection; just fire up the requested navdropdown item 
		// Read on every selection, so a purchase saved by onActivityResult takes effect at once.
		boolean mIsPremium = Preferences.getInstance(mContext).getPremium();
		if(itemPosition == 1) { // favorites
			if(!mIsPremium) {
				showPremiumUnlockDialog();
			} else {
				// Favorites are anchored on the footer label and history on ctx_menu_history.
				// onCreateContextMenu tells the two apart by these view ids.
				TextView tvFooterSearchLabel = (TextView) findViewById(R.id.footer_search_label);
				registerForContextMenu(tvFooterSearchLabel); // create selection dialog
				openContextMenu(tvFooterSearchLabel);
			}
		} else if(itemPosition == 2) {
			if(!mIsPremium) {
				showPremiumUnlockDialog();
			} else {
				TextView tvContextMenuHistory = (TextView) findViewById(R.id.ctx_menu_history);
				registerForContextMenu(tvContextMenuHistory);
				openContextMenu(tvContextMenuHistory);
			}
		}
		return true;  
	}
	//// END NavDropdown


	
	private void showPremiumUnlockDialog() {
		new AlertDialog.Builder(mContext)
		.setTitle(getString(R.string.diag_unlockpremium_title))
		.setMessage(getString(R.string.diag_unlockpremium_body))
		.setPositiveButton(getString(R.string.diag_unlockpremium_btn_purchase),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						initiateBuyPremium();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
					}

				}).show();
	}
	
	private void initiateBuyPremium() {
		Intent i = new Intent(this, BuyPremiumActivity.class);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(i, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		// Check which request we are responding to
		if(requestCode==1) {
			if(resultCode == RESULT_OK) {
				// A missing "result" extra counts as not premium.
				boolean mIsPremium = data.getBooleanExtra("result", false);
				// save result in sharedpref
				Preferences.getInstance(mContext).setPremium(mIsPremium);
				Log.i(TAG, "IAB-Unlock result: "+mIsPremium);
			}	
			if (resultCode == RESULT_CANCELED) {
			    Log.i(TAG, "IAB-Unlock purchase cancelled / error");
			}
		}
	}
	

	//// BEGIN Load FavoritesAndHistory stuff 
	private List<Entry<Double, Double>> loadFavorites() {
		// Latitude and longitude are stored as two parallel arrays; a slot is unused when its
		// latitude is -1. For example, lat {48.1, -1, 52.5} yields two entries, built from indices
		// 0 and 2.
		double[] localFavoritesLat = Preferences.getInstance(mContext).loadDblArray("fav_lat");
		double[] localFavoritesLong = Preferences.getInstance(mContext).loadDblArray("fav_long");
		List<Entry<Double, Double>> localFavorites = new ArrayList<Entry<Double, Double>>();
		for (int i = 0; i < localFavoritesLat.length; i++) {
			if(localFavoritesLat[i] != -1) { // -1 means unused
				Entry<Double, Double> entry = new MyEntry<Double, Double>(localFavoritesLat[i], localFavoritesLong[i]);
				localFavorites.add(entry);
			}
		}
		return localFavorites;
	}

	private ArrayList<String> loadFavoritesLabels() {
		String[] localFavoritesLabels = Preferences.getInstance(mContext).loadStringArray("fav_labels");
		ArrayList<String> localFavorites = new ArrayList<String>();
		for (int i = 0; i < localFavoritesLabels.length; i++) {
			// Labels are filtered on their own, so they match the coordinates only if the same
			// slots are unused in both.
			if(!localFavoritesLabels[i].equals("")) { // "" means unused
				localFavorites.add(localFavoritesLabels[i]);
			}
		}
		return localFavorites;
	}
	private List<Entry<Double, Double>> loadHistory() {
		double[] localHistoryLat = Preferences.getInstance(mContext).loadDblArray("history_lat");
		double[] localHistoryLong = Preferences.getInstance(mContext).loadDblArray("history_long");
		List<Entry<Double, Double>> localHistory = new ArrayList<Entry<Double, Double>>();
		for (int i = 0; i < localHistoryLat.length; i++) {
			if(localHistoryLat[i] != -1) { // -1 means unused
				Entry<Double, Double> entry = new MyEntry<Double, Double>(localHistoryLat[i], localHistoryLong[i]);
				localHistory.add(entry);
			}
		}
		return localHistory;
	}

	private ArrayList<String> loadHistoryLabels() {
		String[] localHistoryLabels = Preferences.getInstance(mContext).loadStringArray("history_labels");
		ArrayList<String> localHistory = new ArrayList<String>();
		for (int i = 0; i < localHistoryLabels.length; i++) {
			if(!localHistoryLabels[i].equals("")) { // "" means unused
				localHistory.add(localHistoryLabels[i]);
			}
		}
		return localHistory;
	}

	/**
	 * A minimal mutable pair holding latitude as key and longitude as value.
	 */
	final class MyEntry<K, V> implements Map.Entry<K, V> {
		private final K key;
		private V value;

		public MyEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
		public V setValue(V value) {
			V old = this.value;
			this.value = value;
			return old;
		}
	}
	//// END Load FavoritesAndHistory stuff
}
