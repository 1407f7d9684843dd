/*
 * Switches between sounds by alternating two Media players. newSound stops the active player,
 * starts the new sound on the other one and makes that one active. mVolume carries the level
 * across switches, and mCurrentSound records the last sound id, which the gallery uses as its
 * selection.
 */
package com.solvinex.android.sleepnow;

import android.app.Application;
import android.content.Context;

public class MediaSwitcher {

	private int mMediaId;
	private Media[] mMedia;
	private int mVolume;
	private long mCurrentSound;
	private boolean mStepFivePerc;

	public MediaSwitcher(Context context, Application app, boolean stepFivePerc) {
		if (Log._DEBUG) {
			Log.d(this.getClass(), "constructor");
		}
		mStepFivePerc = stepFivePerc;
		mMedia = new Media[2];
		mMedia[0] = new Media(context, 0);
		mMedia[1] = new Media(context, 1);
        mMediaId = 0; // 0 or 1, toggeling
        // Starting volume, used by the first newSound until changeVolume or setVolume changes it.
        mVolume = 65;
        mCurrentSound = 0L;
	}

	public void newSound(long sound) {
		if (Log._DEBUG) {
			Log.d(this.getClass(), "newSound " + sound);
		}
    	int phaseOld = mMediaId;
		// Toggles 0 to 1 and 1 to 0, so the old player is stopped while the other one starts.
		int phaseNew = (mMediaId + 1) % 2;
		mMediaId = phaseNew;
		mMedia[phaseOld].stop(0, 2, false, false);
		mMedia[phaseNew].setSoundDetail(-1L, DbAdapter.Phase.PHASE_1, sound, Media.SoundType.INTERNAL, null, false, mVolume, true);
		mMedia[phaseNew].start(0, 2, mStepFivePerc);
		mCurrentSound = sound; 
	}

	public void changeVolume(int direction) {
		mMedia[mMediaId].adjustVolumeFromKeys(direction);
		// Reading the volume back after the key adjustment lets the next newSound start at the
		// same level.
		mVolume = mMedia[mMediaId].getVolume();
	}

	public void setCurrentSound(long sound) {
		mCurrentSound = sound;
	}

	public long getCurrentSound() {
		return mCurrentSound;
	}

	public void setVolume(int volume) {
		mVolume = volume;
	}

	public int getVolume() {
		return mVolume;
	}

	public boolean isPlaying() {
		// True if either player is playing.
		return mMedia[0].isPlaying() || mMedia[1].isPlaying();
	}
	
	public void release() {
		if (Log._DEBUG) {
			Log.d(this.getClass(), "release");
		}
		mMedia[0].stopMedia();
		mMedia[1].stopMedia();
	}

	public void fadeOut(int defaultFadeOutFast) {
		// Only the active player is stopped; the other one is left as it is.
		mMedia[mMediaId].stop(0, defaultFadeOutFast, false, false);
	}

}
