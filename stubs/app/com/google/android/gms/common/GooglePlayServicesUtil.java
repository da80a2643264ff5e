/* Stand-in for Google Play services (not the real library): only the members this app calls. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** The stand-in is always present. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
			.setTitle("Google Play services")
			.setMessage("Google Play services are not available (error " + errorCode + ").")
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Google Play services: this build uses a plain stand-in with no third-party open source software.";
	}
}
