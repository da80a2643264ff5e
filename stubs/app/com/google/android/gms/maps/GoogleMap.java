/* Stand-in for Google Play services (not the real library): only the members this app calls. */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/** Keeps the camera, the markers, the location source and the listeners; draws no tiles. */
public final class GoogleMap {

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private boolean mMyLocationEnabled;
	private LocationSource mLocationSource;
	private Location mMyLocation;
	OnMapLongClickListener mLongClickListener;

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/** Activates the source at once; the locations it reports become the map's own. */
	public void setLocationSource(LocationSource source) {
		if (mLocationSource != null) {
			mLocationSource.deactivate();
		}
		mLocationSource = source;
		if (source != null) {
			source.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					mMyLocation = location;
				}
			});
		}
	}

	public Location getMyLocation() {
		return mMyLocation;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mLongClickListener = listener;
	}

	/** The visible region: 360 / 2^zoom degrees of longitude around the camera's target. */
	public Projection getProjection() {
		double halfWidth = 180 / Math.pow(2, mCamera.zoom);
		double halfHeight = halfWidth / 2;
		LatLng target = mCamera.target;
		return new Projection(new VisibleRegion(new LatLngBounds(
			new LatLng(Math.max(-90, target.latitude - halfHeight), target.longitude - halfWidth),
			new LatLng(Math.min(90, target.latitude + halfHeight), target.longitude + halfWidth))));
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = new CameraPosition(update.mTarget, update.mZoom);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}

	public void clear() {
		mMarkers.clear();
	}
}
