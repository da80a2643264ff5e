/* Stand-in for Google Play services (not the real library): only the members this app calls. */
package com.google.android.gms.maps;

/** Keeps the settings; the stand-in draws no controls. */
public final class UiSettings {
	boolean mGesturesEnabled = true;
	boolean mMyLocationButtonEnabled = true;
	boolean mCompassEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		mGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}
}
