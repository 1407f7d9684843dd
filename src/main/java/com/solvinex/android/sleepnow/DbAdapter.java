/*
 * Keeps programs in a SQLite database with two tables, program and phase, where each phase row
 * belongs to a program through program_id and holds its phase ordinal, sound and timing. The query
 * and update methods use mDb directly, so they need a successful open; a failed open leaves mDb
 * null and isValid false. validateMedia checks sounds against the media store and records invalid
 * marks both per row and, in Preferences, as a single flag.
 */
package com.solvinex.android.sleepnow;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The programs: a name and, for each phase, its sound, how long it lasts and its fade.
 */
public class DbAdapter {

	/**
	 * Phases are stored in the phase column by ordinal, so reordering these constants would change
	 * which rows they read.
	 */
	enum Phase { PHASE_1, PHASE_2, PHASE_3 }

	static final String DATABASE_NAME = "SleepNow";
	private static final int DATABASE_VERSION = 1;

	static final String KEY_ID = "_id";
	static final String KEY_NAME = "name";
	static final String KEY_INVALID = "invalid";
	static final String KEY_PROGRAM_ID = "program_id";
	static final String KEY_PHASE = "phase";
	static final String KEY_SOUND_ID = "sound_id";
	static final String KEY_TYPE = "type";
	static final String KEY_URI = "uri";
	static final String KEY_SHUFFLE = "shuffle";
	static final String KEY_VOLUME = "volume";
	static final String KEY_REPEAT = "repeat";
	static final String KEY_DURATION = "duration";   //  seconds
	static final String KEY_FADE = "fade";           //  seconds

	private static final String TABLE_PROGRAM = "program";
	private static final String TABLE_PHASE = "phase";

	private Context mContext;
	private SQLiteDatabase mDb;

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both tables are created here, once, when the database file does not exist yet.
			db.execSQL("CREATE TABLE program (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
			db.execSQL("CREATE TABLE phase (_id INTEGER PRIMARY KEY AUTOINCREMENT, program_id INTEGER NOT NULL, "
					+ "phase INTEGER NOT NULL, sound_id INTEGER, type TEXT NOT NULL, uri TEXT, shuffle INTEGER, "
					+ "volume INTEGER, repeat INTEGER, duration INTEGER, fade INTEGER, invalid INTEGER DEFAULT 0)");

			//  One program, so that Run has something on a new install
			ContentValues values = new ContentValues();
			values.put(KEY_NAME, mContext.getString(R.string.program_default));
			long id = db.insert(TABLE_PROGRAM, null, values);
			// The default program: phase 1 plays internal sound 0 at volume 60 for 1800 s with a
			// 60 s fade, phase 2 is 21600 s of silence, and phase 3 plays internal sound 2 at
			// volume 80 for 600 s with a 120 s fade.
			insertPhase(db, id, Phase.PHASE_1, 0, Media.SoundType.INTERNAL, 60, 30 * 60, 60);
			insertPhase(db, id, Phase.PHASE_2, 0, Media.SoundType.SILENCE, 0, 6 * 60 * 60, 0);
			insertPhase(db, id, Phase.PHASE_3, 2, Media.SoundType.INTERNAL, 80, 10 * 60, 120);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Each row gets shuffle off, repeat on and no uri; invalid takes its column default of 0.
		 */
		private void insertPhase(SQLiteDatabase db, long programId, Phase phase, long soundId, Media.SoundType type,
				int volume, int duration, int fade) {
			ContentValues values = new ContentValues();
			values.put(KEY_PROGRAM_ID, programId);
			values.put(KEY_PHASE, phase.ordinal());
			values.put(KEY_SOUND_ID, soundId);
			values.put(KEY_TYPE, type.name());
			values.put(KEY_SHUFFLE, 0);
			values.put(KEY_VOLUME, volume);
			values.put(KEY_REPEAT, 1);
			values.put(KEY_DURATION, duration);
			values.put(KEY_FADE, fade);
			db.insert(TABLE_PHASE, null, values);
		}
	}

	/**
	 * The programs with a "name" column and whether one of their sounds is invalid.
	 */
	class ProgramCursor extends CursorWrapper {

		ProgramCursor(Cursor cursor) {
			super(cursor);
		}

		long getColId() {
			return getLong(getColumnIndexOrThrow(KEY_ID));
		}

		String getColName() {
			return getString(getColumnIndexOrThrow(KEY_NAME));
		}

		/**
		 * Here invalid is the count of the program's marked phases, so any count above 0 gives
		 * true.
		 */
		boolean isInvalid() {
			return getInt(getColumnIndexOrThrow(KEY_INVALID)) != 0;
		}
	}

	public DbAdapter(Context context) {
		mContext = context;
	}

	public DbAdapter open() {
		try {
			mDb = new DatabaseHelper(mContext).getWritableDatabase();
		} catch (Exception ex) {
			Log.e(getClass(), "open", ex);
			// A failure is logged and leaves mDb null instead of throwing, so isValid then reports
			// false.
			mDb = null;
		}
		return this;
	}

	public void close() {
		if (mDb != null) mDb.close();
		mDb = null;
	}

	public boolean isValid() {
		return mDb != null && mDb.isOpen();
	}

	public int getProgramCount() {
		Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM program", null);
		try {
			// COUNT(*) always yields one row; the 0 covers an empty cursor.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	//  Always in the same order, so that a position gives the same program on every call
	public ProgramCursor getPrograms() {
		// The invalid column counts the program's phase rows with a nonzero mark, and sorting by
		// _id after name keeps programs with the same name in a fixed order.
		return new ProgramCursor(mDb.rawQuery("SELECT p._id, p.name, "
				+ "(SELECT COUNT(*) FROM phase f WHERE f.program_id = p._id AND f.invalid <> 0) AS invalid "
				+ "FROM program p ORDER BY p.name, p._id", null));
	}

	public String getProgramName(long programId) {
		Cursor c = mDb.query(TABLE_PROGRAM, new String[] { KEY_NAME }, KEY_ID + " = ?",
				new String[] { String.valueOf(programId) }, null, null, null);
		try {
			// The result is null when no program has that id.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	//  The phase's row, with the KEY_ columns; empty when the program has no such phase
	public Cursor getPhase(long programId, Phase phase) {
		return mDb.query(TABLE_PHASE, null, KEY_PROGRAM_ID + " = ? AND " + KEY_PHASE + " = ?",
				new String[] { String.valueOf(programId), String.valueOf(phase.ordinal()) }, null, null, null);
	}

	public void setSoundInvalid(long programId, Phase phase) {
		setInvalid(KEY_PROGRAM_ID + " = ? AND " + KEY_PHASE + " = ?",
				new String[] { String.valueOf(programId), String.valueOf(phase.ordinal()) }, true);
	}

	private void setInvalid(String where, String[] args, boolean invalid) {
		ContentValues values = new ContentValues();
		values.put(KEY_INVALID, invalid ? 1 : 0);
		// Every phase row matching the where clause gets the same mark.
		mDb.update(TABLE_PHASE, values, where, args);
	}

	/**
	 * Marks each phase whose sound from the media store is gone, clears the mark where it is
	 * there again, and tells Preferences whether any mark is left.
	 */
	public void validateMedia() {
		if (!isValid()) return;
		// The column order here gives the indexes 0 to 3 read below.
		Cursor c = mDb.query(TABLE_PHASE, new String[] { KEY_ID, KEY_SOUND_ID, KEY_TYPE, KEY_URI },
				null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				Media.SoundType type = Media.SoundType.valueOf(c.getString(2));
				long soundId = c.getLong(1);
				// Only ringtone, music and playlist sounds with a sound id of 0 or more are
				// checked; all other rows keep whatever mark they have.
				if ((type == Media.SoundType.RINGTONE || type == Media.SoundType.MUSIC || Media.isPlaylist(type))
						&& soundId >= 0) {
					setInvalid(KEY_ID + " = ?", new String[] { c.getString(0) },
							!isInMediaStore(Media.getURI(type, c.getString(3)), soundId));
				}
			}
		} finally {
			c.close();
		}
		// The count is taken after the loop, so the flag also covers marks set through
		// setSoundInvalid, not only those from this pass.
		Preferences.setInvalidMedia(mContext,
				DatabaseUtils.queryNumEntries(mDb, TABLE_PHASE, KEY_INVALID + " <> 0", null) > 0);
	}

	private boolean isInMediaStore(Uri uri, long id) {
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(uri, new String[] { BaseColumns._ID }, BaseColumns._ID + " = ?",
					new String[] { String.valueOf(id) }, null);
			// A null cursor counts as absent, just like an empty one.
			return c != null && c.getCount() > 0;
		} catch (Exception ex) {
			Log.e(getClass(), "isInMediaStore " + uri, ex);
			// A failed query also counts as absent, so validateMedia then marks the phase invalid.
			return false;
		} finally {
			if (c != null) c.close();
		}
	}
}
