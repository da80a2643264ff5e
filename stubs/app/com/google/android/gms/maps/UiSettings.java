/* Stand-in for Google Play services (not the real library): only the members this app calls. */
package com.google.android.gms.maps;

/** The stand-in draws no controls, so the settings have nothing to change. */
public final class UiSettings {

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
