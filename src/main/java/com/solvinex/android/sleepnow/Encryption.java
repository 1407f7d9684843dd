package com.solvinex.android.sleepnow;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * The licence state and the expiry of this version. A licence is granted only by the key server,
 * for the e-mail stored in Preferences.
 */
public class Encryption {

	private static final String LICENSED_EMAIL = "licensed_email";
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private Context mContext;

	public Encryption(Context context) {
		mContext = context;
	}

	public boolean isLicensed() {
		String email = Preferences.getEmail(mContext);
		return email.length() > 0 && email.equals(prefs().getString(LICENSED_EMAIL, ""));
	}

	/**
	 * Whole days from today to App.DEATH_DATE: 0 on that day, negative after it.
	 */
	public int getDeath() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return (int) Math.round((App.DEATH_DATE.getTimeInMillis() - today.getTimeInMillis()) / (double) DAY);
	}

	/**
	 * Asks the key server about key, or about the stored e-mail when key is null, and stores its
	 * answer. Returns null when the server answered, else the id of a string to show.
	 */
	public Integer setPermissions(Context ctx, String key) {
		String email = (key == null) ? Preferences.getEmail(ctx) : key;
		if (Log._INFO) Log.i(getClass(), "setPermissions " + email);
		String answer = DownloadManager.fetchText(ctx, "key?email=" + Uri.encode(email));
		if (answer == null) {
			return R.string.error_license_network;
		}
		prefs().edit().putString(LICENSED_EMAIL, "licensed".equals(answer.trim()) ? email : "").commit();
		return null;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
}
