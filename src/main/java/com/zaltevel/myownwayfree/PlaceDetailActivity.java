package com.zaltevel.myownwayfree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;
import com.zaltevel.myownwayfree.maps.GooglePlaces;
import com.zaltevel.myownwayfree.maps.Place;
import com.zaltevel.myownwayfree.maps.PlaceDetails;
import com.zaltevel.myownwayfree.util.SharedFunctions;

/***
 * This class show the detail information of a selected place from PlacesList
 * */
public class PlaceDetailActivity extends SherlockActivity{

    // flag for Internet connection status
    Boolean isInternetPresent = false;

	//key to get place reference
	public static String KEY_REFERENCE = "reference";

	// Progress dialog
	ProgressDialog pDialog;

	// Places Details
	GooglePlaces googlePlaces;
    GooglePlaces googlePlacesPhotos;
	PlaceDetails placeDetails;
    Bitmap placePhoto;
    String strPhone;
    String strWebsite;
    String strStreetAddressLine1;
    LatLng latlngDestination;

    /**
     * The Up/home button closes this screen. Every other menu item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

	/**
	 * Set when the object is built. Listeners and both tasks use it as the Context for dialogs and
	 * intents.
	 */
	private Context mContext = this;
	
	/**
	 * ACTION_CALL places the call directly instead of opening the dialer. strPhone is set in
	 * onPostExecute before this listener is attached; without a phone number ("n/a") nothing is
	 * called.
	 */
	View.OnClickListener processPhoneClick = (new View.OnClickListener() {
		public void onClick (View v) {
			if (strPhone == null) return;
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + strPhone));
			startActivity(callIntent);
		}
	});

	// Without a website ("n/a") nothing is opened.
	View.OnClickListener processWebsiteClick = (new View.OnClickListener() {
		public void onClick (View v) {
			if (strWebsite == null) return;
			Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(strWebsite));
            startActivity(i);

		}
	});

    /**
     * Commits only once a place has loaded. Both fields are assigned together when the details
     * arrive.
     */
    View.OnClickListener processUseAsDestinationClick = (new View.OnClickListener() {
        public void onClick (View v) {
            if (latlngDestination != null && strStreetAddressLine1 != null) {
                commitLocation(latlngDestination, strStreetAddressLine1);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.places_detail);

        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// getting intent data
		Intent i = getIntent();

		// Get place reference from previous intent
		String reference = i.getStringExtra(KEY_REFERENCE);
        // The reference comes from PlacesFragment's item click and is passed on to the details
        // request as is.
        new LoadSinglePlaceDetails().execute(reference);
	}
    /**
     * CLEAR_TOP brings an existing MainActivity forward and clears the activities above it.
     */
    private void commitLocation(LatLng selectedDestination, String destinationName) {
        Intent mStartCompassIntent = new Intent(mContext, MainActivity.class);
        mStartCompassIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartCompassIntent.putExtra(MainActivity.EXTRA_LAT, selectedDestination.latitude);
        mStartCompassIntent.putExtra(MainActivity.EXTRA_LONG, selectedDestination.longitude);
        mStartCompassIntent.putExtra(MainActivity.EXTRA_NAME, destinationName);
        mContext.startActivity(mStartCompassIntent);
        finish();
    }
	/**
	 * Background Async Task to Load place details
	 * */
	class LoadSinglePlaceDetails extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is not cancelable, so the screen stays blocked until onPostExecute
			// dismisses it.
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage(getString(R.string.pb_loading_details));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting Place Details in background thread
		 * */
		protected String doInBackground(String... args) {
			String reference = args[0];

			// creating Places class object
			googlePlaces = new GooglePlaces();

			// Any exception leaves placeDetails null, which onPostExecute reports as a generic
			// error.
			try {
				// Getting place details by making url request
				placeDetails = googlePlaces.getPlaceDetails(reference);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The result is unused; outcomes are passed through fields.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog and show
		 * the data in UI Always use runOnUiThread(new Runnable()) to update UI
		 * from background thread, otherwise you will get error
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the progress dialog
			pDialog.dismiss();
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				// onPostExecute already runs on the UI thread, so this Runnable runs at once.
				public void run() {
					// Get json response status
					if (placeDetails != null) {
						String status = placeDetails.status;

						// Check for all possible status
						if (status.equals("OK")) {
							if (placeDetails.result != null) {
                                String name = placeDetails.result.name;
								String phone = placeDetails.result.formatted_phone_number;
								String website = placeDetails.result.website;
                                String lat = Double.toString(placeDetails.result.geometry.location.lat);
                                String lng = Double.toString(placeDetails.result.geometry.location.lng);
								
								// PlacesFragmentManagerActivity.mDistanceToPlace has be filled by PlacesFragment
								String distance = PlacesFragmentManagerActivity.mDistanceToPlace;

								// Any of these components may be missing. Each is null-checked
								// before it is appended below.
								Place.AddressComponents route = Place.extractFromAdress(placeDetails.result.address_components, "route");
								Place.AddressComponents street_number = Place.extractFromAdress(placeDetails.result.address_components, "street_number");
								Place.AddressComponents postal_code = Place.extractFromAdress(placeDetails.result.address_components, "postal_code");
								Place.AddressComponents locality = Place.extractFromAdress(placeDetails.result.address_components, "locality");

								if (placeDetails.result.photos != null) {
									// Only the first photo is fetched, at a maximum width of 400.
									String photo_reference = placeDetails.result.photos[0].photo_reference;
									if (photo_reference != null && photo_reference != "") {
                                        new LoadSinglePlacePhoto().execute(photo_reference, "400");
									}
								}

								
								// With only a street number the line is just that number. With
								// only a route it ends in a trailing space.
								String address_line1 = "";
								if (route != null)
									address_line1 += route.short_name + " ";
								if (street_number != null)
									address_line1 += street_number.short_name;

								String address_line2 = "";
								if (postal_code != null)
									address_line2 += postal_code.short_name + " ";
								if (locality != null)
									address_line2 += locality.short_name;
								
								// These are stored before the "n/a" substitution below. So a place
								// with no route or number commits an empty destination name, not
								// "n/a".
								strPhone = phone;
								strWebsite = website;
								strStreetAddressLine1 = address_line1;
                                latlngDestination = new LatLng(placeDetails.result.geometry.location.lat, placeDetails.result.geometry.location.lng);
								
								TextView lbl_name = (TextView) findViewById(R.id.tvName);
								TextView lbl_address_line1 = (TextView) findViewById(R.id.tvAddressLine1);
								TextView lbl_address_line2 = (TextView) findViewById(R.id.tvAddressLine2);		
								TextView lbl_distance = (TextView) findViewById(R.id.tvDistance);
								TextView lbl_phone = (TextView) findViewById(R.id.tvPhone);
								TextView lbl_link = (TextView) findViewById(R.id.tvLink);
								
								// Listeners are attached only after the data arrives, so the click
								// handlers never see unset phone or website values.
								lbl_link.setOnClickListener(processWebsiteClick);
								lbl_phone.setOnClickListener(processPhoneClick);
	
								// Displaying all the details in the view
								if (name == null) name = "n/a";
								// This only matches when nothing was appended, because the
								// variable then still holds the initial empty literal.
								if (address_line1 == "") address_line1 = "n/a";
								if (address_line2 == "") address_line2 = "n/a";
								if (phone == null) phone = "n/a";
								if (website == null) website = "n/a";
								if (distance == null) distance = "n/a";
								
								lbl_name.setText(name);
								lbl_address_line1.setText(address_line1);
								lbl_address_line2.setText(address_line2);
								lbl_distance.setText(distance);
								lbl_phone.setText(phone);
								lbl_link.setText(website);

                                // Only a successful load enables choosing this place as
                                // destination.
                                Button btnUseAsDestination = (Button) findViewById(R.id.btn_set_as_destination);
                                btnUseAsDestination.setOnClickListener(processUseAsDestinationClick);
							}
						} else if (status.equals("ZERO_RESULTS")) {
							// Zero results found
							SharedFunctions.showDialog(mContext, "Near Places", "Sorry no place found.", "OK");
						} else if (status.equals("UNKNOWN_ERROR")) {
							// Each Places status maps to its own dialog. An unrecognised status
							// falls through to the generic message.
							SharedFunctions.showDialog(mContext, "Places Error", "Sorry unknown error occured.", "OK");
						} else if (status.equals("OVER_QUERY_LIMIT")) {
							SharedFunctions.showDialog(mContext, "Places Error", "Sorry query limit to google places is reached", "OK");
						} else if (status.equals("REQUEST_DENIED")) {
							SharedFunctions.showDialog(mContext, "Places Error", "Sorry error occured. Request is denied", "OK");
						} else if (status.equals("INVALID_REQUEST")) {
							SharedFunctions.showDialog(mContext, "Places Error", "Sorry error occured. Invalid Request", "OK");
						} else {
							SharedFunctions.showDialog(mContext, "Places Error", "Sorry error occured.", "OK");
						}
					} else {
						// placeDetails is null when the request threw or returned nothing.
						SharedFunctions.showDialog(mContext, "Places Error", "Sorry error occured.", "OK");
					}
				}

			});

		}

	}
	
	/**
	 * Loads one place photo. args[0] is the photo reference and args[1] the maximum width as a
	 * string.
	 */
	class LoadSinglePlacePhoto extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					// Shown while loading and hidden only once a bitmap is displayed.
					ProgressBar pbPhotoLoading = (ProgressBar) findViewById(R.id.pbPhotoLoading);
					pbPhotoLoading.setVisibility(View.VISIBLE);
				}
			});
		}

		/**
		 * getting Place Photo in background thread
		 * */
		protected String doInBackground(String... args) {
			String reference = args[0];
			String maxwidth = args[1];

			// creating Places class object
			googlePlacesPhotos = new GooglePlaces();

			// Any exception leaves placePhoto null, which onPostExecute reports as an error.
			try {
				// Getting place photo by making url request
                placePhoto = googlePlacesPhotos.getPlacePhoto(reference, maxwidth);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task show the photo in UI.
		 * Always use runOnUiThread(new Runnable()) to update UI
		 * from background thread, otherwise you will get error
		 * **/
		protected void onPostExecute(String file_url) {
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					// On failure the spinner stays visible and an error dialog is shown instead.
					if (placePhoto != null) {
						// Displaying the photo in the view
						ImageView iv_photo = (ImageView) findViewById(R.id.ivPlaceImage);
						iv_photo.setImageBitmap(placePhoto);
						ProgressBar pbPhotoLoading = (ProgressBar) findViewById(R.id.pbPhotoLoading);
						pbPhotoLoading.setVisibility(View.GONE);
					} else {
						SharedFunctions.showDialog(mContext, "Places Error", "Sorry, an error occured.", "OK");
					}
				}

			});

		}

	}
}
