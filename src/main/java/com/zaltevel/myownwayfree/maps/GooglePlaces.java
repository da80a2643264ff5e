package com.zaltevel.myownwayfree.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the Places web service: nearby search, details and photos. The service's base address
 * is the system property "places.base_url", Google's by default.
 */
public class GooglePlaces {

	public static final String BASE_URL_PROPERTY = "places.base_url";
	private static final String DEFAULT_BASE_URL = "https://maps.googleapis.com/maps/api/place";

	/** No key ships with the app: requests carry an empty one. */
	private static final String API_KEY = "";

	private final Gson mGson = new Gson();

	private static Uri.Builder request(String path) {
		return Uri.parse(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + path).buildUpon()
			.appendQueryParameter("key", API_KEY)
			.appendQueryParameter("sensor", "true");
	}

	/** Places within radius meters of the location; an empty types asks for all types. */
	public PlacesList search(double latitude, double longitude, double radius, String types)
			throws IOException {
		Uri.Builder uri = request("/nearbysearch/json")
			.appendQueryParameter("location", latitude + "," + longitude)
			.appendQueryParameter("radius", Double.toString(radius));
		if (types != null && types.length() > 0) {
			uri.appendQueryParameter("types", types);
		}
		return get(uri.build().toString(), PlacesList.class);
	}

	public PlaceDetails getPlaceDetails(String reference) throws IOException {
		return get(request("/details/json").appendQueryParameter("reference", reference)
			.build().toString(), PlaceDetails.class);
	}

	public Bitmap getPlacePhoto(String reference, String maxwidth) throws IOException {
		HttpURLConnection connection = open(request("/photo")
			.appendQueryParameter("photoreference", reference)
			.appendQueryParameter("maxwidth", maxwidth).build().toString());
		try {
			return BitmapFactory.decodeStream(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private <T> T get(String url, Class<T> type) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			InputStream in = connection.getInputStream();
			return mGson.fromJson(new InputStreamReader(in, "UTF-8"), type);
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		return connection;
	}
}
