package com.zaltevel.myownwayfree.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zaltevel.myownwayfree.R;

/** Helpers shared by the screens: distance texts and a one-button dialog. */
public class SharedFunctions {

	/** Metres below one kilometre ("523 m"), kilometres with one decimal from there ("1.5 km"). */
	public static String formatDistance(Context context, float meters) {
		if (meters < 1000) {
			return String.format("%.0f %s", meters, context.getString(R.string.unit_meters));
		}
		return String.format("%.1f %s", meters / 1000, context.getString(R.string.unit_kilometers));
	}

	public static void showDialog(Context context, String title, String body, String buttonText) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(body)
			.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.show();
	}
}
