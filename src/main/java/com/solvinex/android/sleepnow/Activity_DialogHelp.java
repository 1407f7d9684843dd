package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version; with the extra "death" true it says that this version has expired
 * and how to update.
 */
public class Activity_DialogHelp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(getClass(), "versionName", ex);
		}
		String text = getString(R.string.app_name) + " " + version;
		if (getIntent().getBooleanExtra("death", false)) {
			text += "\n\n" + getString(R.string.msg_expired) + "\n" + Util.getUpdateInfo(this);
		}
		TextView view = new TextView(this);
		view.setPadding(20, 20, 20, 20);
		view.setText(text);
		setContentView(view);
	}
}
