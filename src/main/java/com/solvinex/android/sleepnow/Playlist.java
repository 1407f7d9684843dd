/*
 * Loads the audio ids of one media-store collection once, in the constructor, and hands them out
 * as content URIs. The constructor picks the URI, id column, filter and sort order by sound type,
 * optionally shuffles, then calls reset. After reset, the first getNextSong returns track 0.
 * getSong moves the shared index and sets a finished flag that only reset clears.
 */
package com.solvinex.android.sleepnow;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a playlist, artist, genre or album from the media store, in order or shuffled.
 */
public class Playlist {

	private List<Long> mTracks = new ArrayList<Long>();
	private int mIndex;
	private boolean mFinished;

	public Playlist(Media.SoundType type, long id, boolean shuffle, ContentResolver resolver) {
		// For a type the switch does not name, these defaults stay: every external audio row,
		// unfiltered and in the provider's order.
		Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
		String col = Audio.Media._ID;
		String where = null;
		String order = null;
		switch (type) {
			case PLAYLIST:
				uri = Audio.Playlists.Members.getContentUri("external", id);
				// AUDIO_ID is the audio row's id rather than the member row's, so getSong's URIs
				// point at the audio item.
				col = Audio.Playlists.Members.AUDIO_ID;
				order = Audio.Playlists.Members.PLAY_ORDER;
				break;
			case GENRE:
				uri = Audio.Genres.Members.getContentUri("external", id);
				col = Audio.Genres.Members.AUDIO_ID;
				break;
			case ARTIST:
				where = Audio.Media.ARTIST_ID + " = ?";
				order = Audio.Media.ALBUM + ", " + Audio.Media.TRACK;
				break;
			case ALBUM:
				where = Audio.Media.ALBUM_ID + " = ?";
				order = Audio.Media.TRACK;
				break;
		}
		try {
			Cursor c = resolver.query(uri, new String[] { col }, where,
					(where == null) ? null : new String[] { String.valueOf(id) }, order);
			if (c != null) {
				while (c.moveToNext()) {
					mTracks.add(c.getLong(0));
				}
				c.close();
			}
		} catch (Exception ex) {
			// Any failure is only logged; the list keeps what was read, possibly nothing, and
			// getSong then returns null.
			Log.e(getClass(), "Playlist " + type + " " + id, ex);
		}
		// Shuffled once here, so the order stays fixed for this object's life.
		if (shuffle) Collections.shuffle(mTracks);
		if (Log._INFO) Log.i(getClass(), "Playlist " + type + " " + id + ", tracks=" + mTracks.size());
		reset();
	}

	public Uri getNextSong() {
		return getSong(mIndex + 1);
	}

	public Uri getPrevSong() {
		return getSong(mIndex - 1);
	}

	//  Wraps around at both ends; null for an empty list
	public Uri getSong(int index) {
		if (mTracks.isEmpty()) return null;
		// Adding the size first lets -1 wrap: with 3 tracks, index 3 gives 0 and index -1 gives 2.
		mIndex = (index + mTracks.size()) % mTracks.size();
		// Set whenever the last position is reached, even by stepping back to it, and not cleared
		// by wrapping.
		if (mIndex == mTracks.size() - 1) mFinished = true;
		return ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, mTracks.get(mIndex));
	}

	public int getCurrenIndex() {
		return mIndex;
	}

	public int getFullCntTracks() {
		return mTracks.size();
	}

	//  True once the last track was handed out
	public boolean hasPlaylistFinished() {
		return mFinished;
	}

	public void reset() {
		// -1 so that the next getNextSong lands on index 0.
		mIndex = -1;
		mFinished = false;
	}
}
