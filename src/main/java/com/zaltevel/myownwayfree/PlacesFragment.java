package com.zaltevel.myownwayfree;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltevel.myownwayfree.maps.GPSTracker;
import com.zaltevel.myownwayfree.maps.GooglePlaces;
import com.zaltevel.myownwayfree.maps.Place;
import com.zaltevel.myownwayfree.maps.PlacesList;
import com.zaltevel.myownwayfree.util.Connectivity;
import com.zaltevel.myownwayfree.util.SharedFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class get user's current location and download list of places nearby from google places api.
 * All the Places available will be listed. When user clicks on one of the places, 
 * new activity would be started which will provide more details about the place.
 * */
public class PlacesFragment extends Fragment {

    /**
     * Log tag for the Places status messages below.
     */
    private static final String TAG = "PlacesFragment";

    // flag for Internet connection status
    Boolean isInternetPresent = false;

    // key names to store and fetch data from HashMap
    public static String KEY_REFERENCE = "reference";
    /**
     * KEY_REFERENCE, KEY_NAME, KEY_ICON and KEY_DISTANCE feed list rows through MyAdapter. KEY_LAT
     * and KEY_LONG are stored in each map but not shown.
     */
    public static String KEY_NAME = "name";
    public static String KEY_ICON = "icon";
    public static String KEY_LAT = "lat";
    public static String KEY_LONG = "long";
    public static String KEY_DISTANCE = "distance";
    public static String KEY_VICINITY = "vicinity";

    // List view object
    ListView lv;

    // Progress dialog
    ProgressDialog pDialog;

    // GPS location tracker
    GPSTracker gps;

    // ListItems data
    ArrayList<HashMap<String, Object>> placesListItems = new ArrayList<HashMap<String, Object>>();

    GooglePlaces googlePlaces;
    // List of Places
    PlacesList nearPlaces;

    ProgressBar pb;

    Button btnShowOnMap;
    /**
     * Always attaches an empty argument bundle.
     */
    public static PlacesFragment newInstance() {
        PlacesFragment placesFragment = new PlacesFragment();

        Bundle bundle = new Bundle();
        placesFragment.setArguments(bundle);

        return placesFragment;
    }

    /**
     * StrictMode only exists from API 9, hence the version check and the lint suppression.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lifts the thread-policy checks, NetworkOnMainThreadException among them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // A new tracker is created on every view creation. Its coordinates are used both for the
        // search and for each row's distance.
        gps = new GPSTracker(getActivity());

        // check if GPS enabled     
        if(gps.canGetLocation()){

            Log.d(
                    "Your Location", 
                    "latitude:" + gps.getLatitude() + ", "
                            + "longitude: "+ gps.getLongitude()
                            );

        }else{
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
        	Toast.makeText(getActivity(), getString(R.string.toast_gps_disabled), Toast.LENGTH_LONG).show();
            
            // Opens location settings. The search still runs with whatever coordinates the tracker
            // reports.
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

        // Inflated without a parent, so layout params from the root element are not applied.
        View view = inflater.inflate(R.layout.places_list, null);

        lv = (ListView) view.findViewById(R.id.list);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	
                // getting values from selected ListItem
                String reference = ((TextView) view.findViewById(R.id.reference)).getText().toString();
                String distance = ((TextView) view.findViewById(R.id.distance)).getText().toString();
                
                // PlaceDetailActivity reads this static value in its own onPostExecute, so it must
                // be set before the activity starts.
                PlacesFragmentManagerActivity.mDistanceToPlace = distance;
                
                // Starting PlaceDetailActivity activity
                Intent in = new Intent(getActivity(), PlaceDetailActivity.class);
                in.putExtra(KEY_REFERENCE, reference);
                startActivity(in);
            }
        });
        
        // Without connectivity no task runs, and the progress bar keeps whatever visibility the
        // layout gives it.
        pb = (ProgressBar) view.findViewById(R.id.pbLoadingPlacesList);
        // check for Internet status
        if (Connectivity.isConnected(getActivity())) {
            // Internet Connection is Present
            // to get near places
            new LoadPlaces().execute();

        }
        
        return view;
    }

    /**
     * Background Async Task to Load Google places
     * */
    class LoadPlaces extends AsyncTask<String, String, String> {

        // Each place's icon, downloaded in doInBackground; none where the download failed or the
        // icon did not decode.
        HashMap<Place, Bitmap> placeIcons = new HashMap<Place, Bitmap>();

        /**
         * Before starting background thread Show Progress Bar
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute already runs on the UI thread, so this Runnable runs at once.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                	
                      pb.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * getting Places JSON
         * */
        protected String doInBackground(String... args) {
            // creating Places class object
            googlePlaces = new GooglePlaces();

            try {
                // empty type filter: places of all types
                String types = "";
                // An empty types value requests places of every type. The radius is in meters.
                double radius = 1000; // 1000 meters 
                
                // get nearest places
                nearPlaces = googlePlaces.search(gps.getLatitude(),
                    gps.getLongitude(), radius, types);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // One download per place, here off the UI thread.
            if (nearPlaces != null && nearPlaces.results != null) {
                for (Place p : nearPlaces.results) {
                    try { URL url = new URL(p.icon);
                        InputStream in = url.openConnection() .getInputStream();
                        try { placeIcons.put(p, BitmapFactory.decodeStream(in)); } finally { in.close(); }
                    } catch(MalformedURLException e){ e.printStackTrace();
                    } catch(IOException e){ e.printStackTrace(); }
                }
            }
            return null;
        }

        /**
         * After completing background task hide the progress bar and show
         * the data in UI Always use runOnUiThread(new Runnable()) to update UI
         * from background thread, otherwise you will get error
         * **/
        protected void onPostExecute(String file_url) {
            // updating UI from Background Thread

            if (getActivity() != null) {
                // Skipped if the fragment was detached while the search ran, since getActivity()
                // would be null.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // search failed without a response
                        if (nearPlaces == null) {
                            // A failed or thrown search still hides the spinner before returning.
                            pb.setVisibility(View.GONE);
                            SharedFunctions.showDialog(getActivity(), "Places Error", "Sorry error occured.", "OK");
                            return;
                        }

                        /**
                         * Updating parsed Places into LISTVIEW
                         * */
                        // Get json response status
                        String status = nearPlaces.status;

                        // Check for all possible status
                        if(status.equals("OK")){
                            // Successfully got places details
                            if (nearPlaces.results != null) {
                                // loop through each place
                                for (Place p : nearPlaces.results) {

                                    // One map per place. The key constants tie these entries to
                                    // MyAdapter's columns.
                                    HashMap<String, Object> map = new HashMap<String, Object>();

                                    // Place reference won't display in listview - it will be hidden
                                    // Place reference is used to get "place full details"
                                    map.put(KEY_REFERENCE, p.reference);

                                    // Place name
                                    map.put(KEY_NAME, p.name);

                                    // The bundled red marker is used when the icon URL is
                                    // malformed, the download throws or the icon does not decode.
                                    Drawable d = getResources().getDrawable(R.drawable.red_marker);
                                    Bitmap mIcon = ((BitmapDrawable)d).getBitmap();

                                    if (placeIcons.get(p) != null) {
                                        mIcon = placeIcons.get(p);
                                    }

                                    // transform bitmap to grayscale 
                                    Bitmap bmpGrayscale = Bitmap.createBitmap(mIcon.getWidth(), mIcon.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas c = new Canvas(bmpGrayscale);
                                    Paint paint = new Paint();
                                    ColorMatrix cm = new ColorMatrix();
                                    cm.setSaturation(0);
                                    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                                    paint.setColorFilter(f);
                                    c.drawBitmap(mIcon, 0, 0, paint);

                                    // Place icon
                                    map.put(KEY_ICON, bmpGrayscale);

                                    // Place distance
                                    float [] result = {0}; // must have to hold result
                                    Location.distanceBetween(gps.getLatitude(), gps.getLongitude(), p.geometry.location.lat, p.geometry.location.lng, result);
                                    // A raw value such as 523.7 meters is turned into display text
                                    // by SharedFunctions.
                                    String distance = SharedFunctions.formatDistance(getActivity(), result[0]);
                                    map.put(KEY_DISTANCE, distance);

                                    // Stored as strings, for example 48.1 becomes "48.1".
                                    map.put(KEY_LAT, String.valueOf(p.geometry.location.lat));
                                    map.put(KEY_LONG, String.valueOf(p.geometry.location.lng));

                                    // adding HashMap to ArrayList
                                    placesListItems.add(map);
                                }

                                ListAdapter adapter = new MyAdapter(getActivity(), placesListItems);

                                // Adding data into listview
                                lv.setAdapter(adapter);
                            }
                        }
                        else if(status.equals("ZERO_RESULTS")){
                            // Zero results found
                        }
                        else if(status.equals("UNKNOWN_ERROR"))
                        {
                            Log.i(TAG, "UNKNOWN_ERROR");
                        }
                        else if(status.equals("OVER_QUERY_LIMIT"))
                        {
                            Log.i(TAG, "OVER_QUERY_LIMIT");
                        }
                        else if(status.equals("REQUEST_DENIED"))
                        {
                            Log.i(TAG, "REQUEST_DENIED");
                        }
                        else if(status.equals("INVALID_REQUEST"))
                        {
                            Log.i(TAG, "INVALID_REQUEST");
                        }
                        else
                        {
                            Log.i(TAG, "ERROR_ELSE");
                        }
                        
                        // Reached for every status, so the spinner is hidden whether results
                        // arrived or not.
                        pb.setVisibility(View.GONE);
                    }
                });

            }

        }

    }

    /**
     * Caches the row's views so a recycled row skips repeated findViewById lookups.
     */
    private static class ViewHolder {
        TextView reference;
        TextView title;
        ImageView img;
        TextView distance;
    }

    public class MyAdapter extends SimpleAdapter {

        private Context context;
        List<HashMap<String, Object>> lstData = new ArrayList<HashMap<String, Object>>();


        public MyAdapter(Context context, List<HashMap<String, Object>> items) {
            // The from and to arrays pair up by position. getView below binds each row by hand
            // from lstData.
            super(context, items, R.layout.places_list_item, new String[] {KEY_REFERENCE, KEY_NAME, KEY_ICON, KEY_DISTANCE}, new int [] {R.id.reference, R.id.name, R.id.icon, R.id.distance});
            this.context = context;
            this.lstData = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates only when no recycled row is offered. The holder travels with the view
            // through its tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.places_list_item, parent, false);
                holder = new ViewHolder();

                holder.reference = (TextView) convertView.findViewById(R.id.reference);
                holder.img = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.name);
                holder.distance = (TextView) convertView.findViewById(R.id.distance);
                convertView.setTag(holder);

            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> map = lstData.get(position);

            // String.valueOf turns a missing value into the text "null" rather than throwing.
            holder.reference.setText(String.valueOf(map.get(KEY_REFERENCE)));
            // KEY_ICON must hold a Bitmap, or this cast fails.
            holder.img.setImageBitmap((Bitmap)map.get(KEY_ICON));
            holder.title.setText(String.valueOf(map.get(KEY_NAME)));
            holder.distance.setText(String.valueOf(map.get(KEY_DISTANCE)));

            return convertView;
        }

    }
}
