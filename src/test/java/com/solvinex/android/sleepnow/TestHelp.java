/*
 * Static helpers shared by the screen tests. They fake what the host device provides (MediaPlayer
 * media info, the media store, network state, storage). They reach into the app (database,
 * preferences, private fields) and drive its UI: starting the main screen, running queued work,
 * and reading and clicking the dialog that is showing. idle drains only the main looper, so await
 * polls a condition and idles in between while other threads work. dialog returns a dialog only
 * while it still shows; dialogText and click build on it, and click needs one open.
 */
package com.solvinex.android.sleepnow;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Helpers of the tests: the main screen, dialogs, background work, the host's media and network.
 */
class TestHelp {

	/**
	 * The Robolectric application context, used for system services, preferences and the database
	 * path.
	 */
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The host's MediaPlayer knows the tracks of the music library as 10 s sounds, but for the
	 * track 99, and other sources as 24 h sounds (its looping grows slower with each loop).
	 */
	static void knowAllMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Returning null leaves track 99 without media info, which the invalid-media test
				// relies on.
				if (source.equals(track(99))) return null;
				// Ids 1 to 3 are the three rows of the media store's audio table.
				for (int i = 1; i < 4; i++) {
					if (source.equals(track(i))) return new ShadowMediaPlayer.MediaInfo(10000, 0);
				}
				return new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0);
			}
		});
	}

	/**
	 * The content URI of a track id as a DataSource, comparable with what a player was given.
	 */
	static DataSource track(long id) {
		return DataSource.toDataSource(ctx(), Uri.parse("content://media/external/audio/media/" + id));
	}

	/**
	 * The phone's music library belongs to the host: a media store with a few tracks, a playlist,
	 * an artist, an album, a genre and a ringtone.
	 */
	static void mediaStore() {
		// Each table's first row holds column names and later rows hold values. The key is the URI
		// path without its leading slash.
		final Map<String, Object[][]> tables = new HashMap<String, Object[][]>();
		tables.put("external/audio/media", new Object[][] { { "_id", "title", "artist", "artist_id", "album_id" },
				{ 1, "Song A", "Ann", 7, 9 }, { 2, "Song B", "Ann", 7, 9 }, { 3, "Song C", "Bob", 8, 10 } });
		tables.put("external/audio/playlists", new Object[][] { { "_id", "name" }, { 5, "Evening" } });
		tables.put("external/audio/playlists/5/members", new Object[][] { { "audio_id" }, { 3 }, { 1 }, { 2 } });
		tables.put("external/audio/artists", new Object[][] { { "_id", "artist" }, { 7, "Ann" } });
		tables.put("external/audio/albums", new Object[][] { { "_id", "album" }, { 9, "Calm" } });
		tables.put("external/audio/genres", new Object[][] { { "_id", "name" }, { 4, "Ambient" } });
		tables.put("internal/audio/media", new Object[][] { { "_id", "title" }, { 11, "Bell" } });
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
				Object[][] table = tables.get(uri.getPath().substring(1));
				if (table == null) return null;
				List<String> cols = Arrays.asList((String[]) Arrays.copyOf(table[0], table[0].length, String[].class));
				// A null projection returns all columns. Otherwise each projected column must be
				// one of the table's columns, looked up by index in cols.
				MatrixCursor c = new MatrixCursor(projection == null ? cols.toArray(new String[0]) : projection);
				for (int r = 1; r < table.length; r++) {
					// "col = ?" or "col = 5"
					if (where != null && !String.valueOf(table[r][cols.indexOf(where.split(" ")[0])]).equals(
							args != null ? args[0] : where.replaceAll(".*= *", ""))) continue;
					Object[] row = new Object[c.getColumnCount()];
					for (int i = 0; i < row.length; i++) row[i] = table[r][cols.indexOf(c.getColumnName(i))];
					c.addRow(row);
				}
				return c;
			}

			// Only queries are served; the writing methods change nothing.
			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
	}

	//  A private field of the code under test, e.g. the MediaPlayer of a Media
	@SuppressWarnings("unchecked")
	static <T> T field(Object obj, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses. The
		// unchecked cast means a wrong T fails where the caller uses the value.
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(obj);
	}

	//  Runs SQL on the app's database through a connection of its own
	static void sql(String sql) {
		// Flags 0 open read-write without creating, so the database file must already exist. The
		// connection is closed right after the statement.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx().getDatabasePath("SleepNow").getPath(), null, 0);
		db.execSQL(sql);
		db.close();
	}

	static void mountCard() {
		// Marks external storage as mounted so the app can write its files there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void offline() {
		// A null active network means every connectivity check sees no connection.
		shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static void online() {
		shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * A Boolean is stored as a boolean and anything else is cast to String. commit writes at once,
	 * before a screen reads the value.
	 */
	static void pref(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString(key, (String) value).commit();
		}
	}

	//  The agreement was accepted before, so the startup chain runs at once
	static Activity_Main startMain() {
		pref("eula_accepted", true);
		// setup runs create, start and resume. idle then runs the startup steps these posted.
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		idle();
		return main;
	}

	static void idle() {
		// Runs the tasks queued on the main looper now; it does not wait for other threads.
		shadowOf(getMainLooper()).idle();
	}

	//  Idles the main looper until the background work has posted its result
	static void await(Callable<Boolean> done) throws Exception {
		// Up to 500 tries 10 ms apart, about five seconds of sleeping. A timeout returns quietly,
		// so the following assertion reports the failure.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog counts as none, so stale text is never read.
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	static String text(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		// Each visible TextView, Buttons included, adds its text and a newline in tree order. Two
		// list items therefore read "Nap\nSleep well".
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder s = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			s.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return s.toString();
	}

	static String dialogText() {
		Dialog dialog = dialog();
		// Gives "" when no dialog shows, so a contains check simply fails.
		return dialog == null ? "" : text(dialog.getWindow().getDecorView());
	}

	//  Clicks the button of the open dialog that says label
	static void click(String label) {
		// Needs a showing dialog. The error lists the dialog's texts to show which labels were
		// there.
		Button button = find(dialog().getWindow().getDecorView(), label);
		if (button == null) throw new AssertionError("no button " + label + " in " + dialogText());
		button.performClick();
		idle();
	}

	private static Button find(View view, String label) {
		// Returns the first Button, depth first, whose text equals label exactly. isShown also
		// requires every ancestor to be visible.
		if (view instanceof Button && view.isShown() && label.contentEquals(((Button) view).getText())) return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button b = find(((ViewGroup) view).getChildAt(i), label);
			if (b != null) return b;
		}
		return null;
	}
}
