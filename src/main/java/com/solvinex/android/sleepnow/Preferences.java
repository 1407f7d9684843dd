/*
 * Reads and writes the app's settings in the default SharedPreferences through static helpers,
 * each fetching the store anew for the given context. Settings-screen values are stored as strings
 * and parsed on every read, so a stored value that does not parse makes the getter throw. Internal
 * state (media flag, email, version-check data, last run day) uses typed keys. Every setter
 * commits before returning. loadPreferences reopens the shared database held in App.mDb and then
 * re-reads the log level.
 */
package com.solvinex.android.sleepnow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * Static access to the default SharedPreferences. The PREF_ keys are shared with
 * res/xml/preferences.xml, the settings screen.
 */
public class Preferences {

	static final String PREF_VERBOSITY = "verbosity";
	static final String PREF_MIN_VOL = "min_vol";
	static final String PREF_MAX_VOL = "max_vol";
	/**
	 * Prefix completed by the lowercased display id, e.g. "bg_main" for the main display.
	 */
	static final String PREF_BG = "bg_";
	/**
	 * Completed like PREF_BG, e.g. "time_color_main".
	 */
	static final String PREF_TIME_COLOR = "time_color_";
	static final String PREF_FONT = "font";
	static final String PREF_HIDE_ICON = "hide_icon";
	static final String SERVER_URL = "server_url";
	private static final String INVALID_MEDIA = "invalid_media";
	private static final String EMAIL = "email";
	private static final String LAST_VERSION_CHECK = "last_version_check";
	private static final String ONLINE_VERSION = "online_version";
	private static final String PROGRAM_ENDED = "program_ended";
	private static final String VERSION_CODE = "version_code";
	private static final String LAST_RUN_DAY = "last_run_day";

	private static SharedPreferences get(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static int getPrefVerbosity(Context ctx) {
		// The level is kept as a numeric string, so the default is a string as well and both pass
		// through parseInt.
		return Integer.parseInt(get(ctx).getString(PREF_VERBOSITY, Log.DEFAULT_VERBOSITY));
	}

	//  Player volume 0..1
	public static double getPrefMinVol(Context ctx) {
		// Stored as text by the settings screen; the default 0.01 keeps the quietest level above
		// silence.
		return Double.parseDouble(get(ctx).getString(PREF_MIN_VOL, "0.01"));
	}

	public static double getPrefMaxVol(Context ctx) {
		return Double.parseDouble(get(ctx).getString(PREF_MAX_VOL, "1"));
	}

	//  "wallpaper" or a colour such as #000000
	public static String getPrefBg(Context ctx, Display.DisplayID id) {
		// Key built from the display id name, so MAIN reads "bg_main".
		return get(ctx).getString(PREF_BG + id.name().toLowerCase(), "wallpaper");
	}

	public static int getPrefTimeColor(Context ctx, Display.DisplayID id) {
		// parseColor turns "#C00000" into the opaque int 0xFFC00000 and throws
		// IllegalArgumentException on text it cannot read.
		return Color.parseColor(get(ctx).getString(PREF_TIME_COLOR + id.name().toLowerCase(), "#FFFFFF"));
	}

	public static int getPrefFontId(Context ctx) {
		// Only an index; Util clamps it into its font table before use.
		return Integer.parseInt(get(ctx).getString(PREF_FONT, "0"));
	}

	public static boolean getPrefHideSleepNowIcon(Context ctx) {
		return get(ctx).getBoolean(PREF_HIDE_ICON, false);
	}

	public static boolean getInvalidMedia(Context ctx) {
		return get(ctx).getBoolean(INVALID_MEDIA, false);
	}

	public static void setInvalidMedia(Context ctx, boolean invalid) {
		get(ctx).edit().putBoolean(INVALID_MEDIA, invalid).commit();
	}

	public static String getEmail(Context ctx) {
		return get(ctx).getString(EMAIL, "");
	}

	public static void setEmail(Context ctx, String email) {
		get(ctx).edit().putString(EMAIL, email).commit();
	}

	public static long getLastVersionCheck(Context ctx) {
		return get(ctx).getLong(LAST_VERSION_CHECK, 0L);
	}

	public static int getOnlineVersion(Context ctx) {
		return get(ctx).getInt(ONLINE_VERSION, 0);
	}

	/**
	 * Version and check time go into one commit so they are always stored as a pair.
	 */
	public static void setOnlineVersion(Context ctx, int version, long time) {
		get(ctx).edit().putInt(ONLINE_VERSION, version).putLong(LAST_VERSION_CHECK, time).commit();
	}

	public static void setProgramEnded(Context ctx, boolean ended) {
		get(ctx).edit().putBoolean(PROGRAM_ENDED, ended).commit();
	}

	public static int getVersionCode(Context ctx) {
		return get(ctx).getInt(VERSION_CODE, 0);
	}

	public static void setVersionCode(Context ctx, int versionCode) {
		get(ctx).edit().putInt(VERSION_CODE, versionCode).commit();
	}

	public static String getLastRunDay(Context ctx) {
		return get(ctx).getString(LAST_RUN_DAY, "");
	}

	public static void setLastRunDay(Context ctx, String day) {
		get(ctx).edit().putString(LAST_RUN_DAY, day).commit();
	}

	//  Base address of the update, key and sound servers
	public static String getServerUrl(Context ctx) {
		// The resource value applies until a server_url entry is stored.
		return get(ctx).getString(SERVER_URL, ctx.getString(R.string.server_url));
	}

	/**
	 * Applies stored data anew, e.g. after a restore copied backup.db over the database: the
	 * database is reopened on the new file and the log level read again.
	 */
	public static void loadPreferences(Context ctx) {
		if (Log._INFO) Log.i(Preferences.class, "loadPreferences");
		// The old handle is closed before App.mDb is replaced, so no connection to the previous
		// file stays open.
		if (App.mDb != null) App.mDb.close();
		// The application context is passed so the adapter outlives any one activity.
		App.mDb = new DbAdapter(ctx.getApplicationContext()).open();
		// Runs after the database is reopened, so the verbosity comes from the freshly loaded
		// preferences.
		Log.init(ctx);
	}
}
