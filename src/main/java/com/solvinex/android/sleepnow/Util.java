package com.solvinex.android.sleepnow;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

	static final int NOTIFICATION_ID = 1;
	static final String APK_FILE = "SleepNow.apk";

	//  Fonts of the font setting, and where AM and PM sit for each (fraction of the text size)
	private static final Typeface[] FONTS = {
			Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE };
	private static final float[] FONT_TOP = { 0.22f, 0.22f, 0.2f, 0.25f };
	private static final float[] FONT_BOTTOM = { 0.2f, 0.2f, 0.22f, 0.18f };

	/**
	 * Licensed, or in the trial no program was started today.
	 */
	public static boolean canRunToday(Context ctx) {
		return App.mEncryption.isLicensed() || !getDayStr(System.currentTimeMillis()).equals(Preferences.getLastRunDay(ctx));
	}

	//  Called by the program screens when they start
	public static void setRunToday(Context ctx) {
		Preferences.setLastRunDay(ctx, getDayStr(System.currentTimeMillis()));
	}

	private static String getDayStr(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	public static void cancelNotification(Context ctx) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	public static Typeface getFont(Context ctx, int id) {
		return FONTS[range(id, 0, FONTS.length - 1)];
	}

	public static int getFontTopOffset(int font, float textSize) {
		return (int) (FONT_TOP[range(font, 0, FONTS.length - 1)] * textSize);
	}

	public static int getFontBottomOffset(int font, float textSize) {
		return (int) (FONT_BOTTOM[range(font, 0, FONTS.length - 1)] * textSize);
	}

	public static String getLogMilliTimeStr(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	public static String getLogTimeStr(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	public static String getUpdateInfo(Context ctx) {
		return ctx.getString(R.string.update_info);
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(Util.class, "getVersionCode", ex);
			return 0;
		}
	}

	public static String left(String s, int n) {
		if (s == null) return "";
		return s.length() > n ? s.substring(0, n) : s;
	}

	public static int range(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	//  seconds as m:ss, or h:mm:ss from an hour on
	public static String timeToString(int seconds) {
		int h = seconds / 3600;
		int m = (seconds / 60) % 60;
		int s = seconds % 60;
		return (h > 0) ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
	}

	public static String toString(boolean b) {
		return b ? "true" : "false";
	}

	/**
	 * Logs the error; with logFile also as a line in the log file.
	 */
	public static void reportError(String what, String detail, Throwable ex, boolean logFile) {
		Log.e(Util.class, what + ": " + detail, ex);
		if (logFile) {
			Log.logFile(Util.class, what + ": " + detail + ((ex == null) ? "" : " " + ex));
		}
	}

	/**
	 * Asks the update server for its version code and stores it with the time of the check.
	 * Returns 0 when that fails.
	 */
	public static int checkOnlineVersion(Context ctx) {
		int version = 0;
		String answer = DownloadManager.fetchText(ctx, "version");
		try {
			if (answer != null) version = Integer.parseInt(answer.trim());
		} catch (NumberFormatException ex) {
			reportError("checkOnlineVersion", answer, ex, false);
		}
		if (version > 0) {
			Preferences.setOnlineVersion(ctx, version, System.currentTimeMillis());
		}
		return version;
	}

	/**
	 * Downloads the update package into the app folder and hands it to the package installer.
	 */
	public static void downloadAndInstallInBackground(final Activity activity) {
		final File apk = FileData.appFile(APK_FILE);
		new ThreadHandler(new Runnable() {
			public void run() {
				try {
					DownloadManager.download(activity, APK_FILE, apk);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		})
				.setOnDone(new Runnable() {
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
						activity.startActivity(intent);
					}
				})
				.setOnAbort(new Runnable() {
					public void run() {
						ToastManager.displayToastLong(activity, R.string.error_download, true);
					}
				})
				.showProgressDialog(activity, activity.getString(R.string.text_downloading), false)
				.start();
	}
}
