/*
 * Shows the settings screen and reacts to changes while it is in front: a new minimum or maximum
 * volume leads to a recalibration, and a new verbosity calls Log.init again.
 */
package com.solvinex.android.sleepnow;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that Preferences reads. A new volume range is handed to Media.calibrate.
 */
public class Activity_Preferences extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered here and unregistered in onPause, so changes are heard only
		// while the screen is visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (Preferences.PREF_MIN_VOL.equals(key) || Preferences.PREF_MAX_VOL.equals(key)) {
			// A Media with id 0 is built only to run calibrate.
			new Media(this, 0).calibrate();
		} else if (Preferences.PREF_VERBOSITY.equals(key)) {
			Log.init(this);
		}
	}
}
