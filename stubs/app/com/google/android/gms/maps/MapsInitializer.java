/* Stand-in for Google Play services (not the real library): only the members this app calls. */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** Nothing to load in the stand-in. */
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
