package com.zaltevel.myownwayfree.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The user's last known location, from the GPS or the network provider, whichever is enabled. */
public class GPSTracker {

	private Location mLocation;

	public GPSTracker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			if (mLocation == null && lm.isProviderEnabled(provider)) {
				mLocation = lm.getLastKnownLocation(provider);
			}
		}
	}

	public boolean canGetLocation() {
		return mLocation != null;
	}

	public double getLatitude() {
		return mLocation != null ? mLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return mLocation != null ? mLocation.getLongitude() : 0;
	}
}
