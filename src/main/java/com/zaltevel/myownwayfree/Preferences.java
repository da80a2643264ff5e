package com.zaltevel.myownwayfree;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the premium flag, the favorites and the history in the app's SharedPreferences. Arrays
 * are stored as JSON arrays; a key that was never saved loads as an empty array. Callers mark
 * unused entries with -1 (doubles) and "" (strings).
 */
public class Preferences {
	private static final String PREFS_NAME = "myownway";
	private static final String KEY_PREMIUM = "premium";

	private static Preferences sInstance;

	private final SharedPreferences mPrefs;

	private Preferences(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Preferences(context);
		}
		return sInstance;
	}

	public void setPremium(boolean isPremium) {
		mPrefs.edit().putBoolean(KEY_PREMIUM, isPremium).commit();
	}

	public boolean getPremium() {
		return mPrefs.getBoolean(KEY_PREMIUM, false);
	}

	public void saveDblArray(double[] values, String key) {
		JSONArray array = new JSONArray();
		try {
			for (double value : values) {
				array.put(value);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		mPrefs.edit().putString(key, array.toString()).commit();
	}

	public double[] loadDblArray(String key) {
		JSONArray array = loadArray(key);
		double[] values = new double[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.optDouble(i, -1);
		}
		return values;
	}

	public void saveStringArray(String[] values, String key) {
		JSONArray array = new JSONArray();
		for (String value : values) {
			array.put(value);
		}
		mPrefs.edit().putString(key, array.toString()).commit();
	}

	public String[] loadStringArray(String key) {
		JSONArray array = loadArray(key);
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.optString(i, "");
		}
		return values;
	}

	private JSONArray loadArray(String key) {
		try {
			return new JSONArray(mPrefs.getString(key, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
