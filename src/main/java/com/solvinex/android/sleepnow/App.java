package com.solvinex.android.sleepnow;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class App extends Application {

	enum Distribution { GOOGLE, PAYPAL, AMAZON }

	// This is the PayPal build: update server, key server and the shop note are on.
	static final Distribution DISTRO = Distribution.PAYPAL;
	static final boolean USE_PAYPAL_UPDATE_SERVER = true;
	static final boolean USE_PAYPAL_KEY_SERVER = true;
	static final boolean SHOW_SOLVINEX_ADS = true;

	// The day this version expires (Encryption.getDeath counts the days to it).
	static final Calendar DEATH_DATE = new GregorianCalendar(2027, Calendar.JUNE, 30);

	static DbAdapter mDb;
	static DownloadManager mDlMgr;
	static Encryption mEncryption;
	static File mLogFile;
	static float mDensity = 1f;
	static boolean mIsNewInstall;
	static boolean mIsUpdate;

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.init(this);
		if (Log._INFO) Log.i(getClass(), "onCreate");
		sContext = this;
		mDensity = getResources().getDisplayMetrics().density;
		mLogFile = FileData.isMediaCardMounted() ? FileData.appFile("log.txt") : null;
		mDb = new DbAdapter(this).open();
		mDlMgr = new DownloadManager(this);
		mEncryption = new Encryption(this);

		int stored = Preferences.getVersionCode(this);
		mIsNewInstall = stored == 0;
		mIsUpdate = stored != 0 && stored < Util.getVersionCode(this);
	}

	/**
	 * The next start is neither a new install nor an update; the flags of this run stay.
	 */
	static void resetWelcomeInfo() {
		Preferences.setVersionCode(sContext, Util.getVersionCode(sContext));
	}

	static void setDisplayMetrics(DisplayMetrics displayMetrics) {
		mDensity = displayMetrics.density;
	}
}
