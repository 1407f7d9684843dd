package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The licence agreement, shown until it is accepted.
 */
public class Eula {

	private static final String EULA_ACCEPTED = "eula_accepted";

	interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * Returns true when the agreement was accepted before; otherwise shows it and returns false.
	 * Accept calls the activity's onEulaAgreedTo, Refuse closes the activity.
	 */
	static boolean show(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(EULA_ACCEPTED, false)) {
			return true;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_text)
				.setCancelable(true)
				.setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(EULA_ACCEPTED, true).commit();
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				})
				.setNegativeButton(R.string.button_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						activity.finish();
					}
				})
				.show();
		return false;
	}
}
