/*
 * Drives one sleep or alarm sound through Android's MediaPlayer or the vibrator, with stepwise
 * fade-in and fade-out on a Handler. A caller first sets the sound with setSoundDetail, which
 * builds the player or playlist and picks a data source through prepareSound. It then calls start
 * and later stop; each posts a Runnable that reposts itself every fade delay, moving one step
 * through the static VOL_SCALE or VIBRATION_SCALE table. FadeDetail holds the current and target
 * step shared by those tasks, stepVolume and setVolume. stopMedia ends playback and reports to the
 * end listener once; static helpers describe sounds from MediaStore and set the music stream
 * volume.
 */
package com.solvinex.android.sleepnow;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;

import com.solvinex.android.sleepnow.DbAdapter.Phase;

import java.io.IOException;

class Media {

	/**
	 * Mutable record of the selected sound; prepareSound, setDefaultSound and changeTrack
	 * overwrite type, id and repeat when they fall back or switch, and setVolume keeps
	 * currentVolume as a percentage from 0 to 100.
	 */
	class SoundDetail {
		
		public SoundDetail(long programId, Phase phase, long id, SoundType type, String uri, boolean shuffle, int volume, boolean repeat) {
			this.phase = phase;
			this.programId = programId;
			this.id = id;
			this.type = type;
			this.uri = uri;
			this.volume = volume;
			this.repeat = repeat;
			this.shuffle = shuffle;
		}

		long id;
		/**
		 * Target volume in percent that start hands to the fade-in; -1 makes FadeDetail fade to
		 * 100 with mSafeAlarm set.
		 */
		int volume;
		boolean repeat;
		boolean shuffle;
		SoundType type;
		String uri;
		int currentVolume;
		Phase phase;
		long programId;
	}

	public interface EndOfMediaInterface {
		public void onMediaEnded(int mediaId);
	}

	public interface StartOfMediaInterface {
		public void onMediaStarted();
	}

	static final float LINEAR_FAC = 10f;
	static final int REPORT_SOUND_DELAY = 10000;

	/**
	 * Shared by all instances; the constructor resets it, and restoreStreamVolumeDelayed only acts
	 * when it is nonzero.
	 */
	private static int mStreamVolumeBackup = 0;

	//  Player volume per fade step, filled by calibrate()
	private static float[] VOL_SCALE = null;
	//  Vibration intensity and pause per fade step
	private static final int[][] VIBRATION_SCALE = {
			{0, 5000}, {25, 5000}, {35, 3500}, {42, 3000}, {50, 2500},
			{60, 2100}, {80, 1700}, {100, 1400}, {150, 1100}, {250, 800}, {500, 500}};

    /**
     * changeTrack wraps internal sound ids modulo this count, so they run from 0 to 11.
     */
    public static int NUM_INTERNAL_FILES = 12;

	/**
	 * State of one fade: steps index VOL_SCALE (0 to 40, 2.5% each) or VIBRATION_SCALE (0 to 10,
	 * 10% each), and mDelay is the pause in ms between steps.
	 */
	class FadeDetail {

		int mTargetVol;
		int mCurrentVol;
		int mTargetStep;
		int mCurrentStep;
		int mDelay;
		boolean mSafeAlarm;
		boolean mStepFivePerc;

		//  fadeIn = 0 --> initial volume is target volume
		//  fadeIn > 0 --> initial volume is 0
		//  fadeOut > 0 --> initial volume is currentVolume, Target volume is 0
		public FadeDetail(SoundType type, int currentVol, int targetVol, int fade, boolean stepFivePerc) {
			assert (currentVol == 0 || targetVol == 0);
			// A target of -1 marks a safe alarm and fades to full volume.
			if (targetVol == -1) {
				mSafeAlarm = true;
				targetVol = 100;
			} else {
				mSafeAlarm = false;
			}
			this.mTargetVol = targetVol;
			// Vibration steps are already 10% wide, so five-percent stepping applies only to
			// player sounds, where two 2.5% steps make 5%.
			this.mStepFivePerc = (stepFivePerc && type != SoundType.VIBRATION_ONLY) ? true : false;
			// Example on a player sound: a change from 0 to 50 gives 40*50/100 = 20 steps.
			int numVolStepsToFade = getVolumeStep(Math.abs(mTargetVol - currentVol));
			// Without fade the sound starts directly at the target step and the start task runs
			// only once.
			if (fade == 0) {
				mCurrentStep = mTargetStep = getVolumeStep(mTargetVol);
			}
			else if (currentVol == 0) {
				// Fade-in starts at the lowest step; with 20 steps and a 10 s fade the delay is
				// 10000/19 = 526 ms, since 19 intervals separate steps 1 and 20.
				mCurrentStep = getStepSize();
				mTargetStep = numVolStepsToFade;
				if (numVolStepsToFade > 1) {
					mDelay = (fade * 1000 / (numVolStepsToFade-1));
				}
				else {
					mDelay = 0;
				}
			}
			else {                      //  currentVol > 0
				// Fade-out from volume 50 with a 10 s fade starts at step 20 and waits 10000/20 =
				// 500 ms between steps toward 0.
				mCurrentStep = numVolStepsToFade;
				mTargetStep = 0;
				if (numVolStepsToFade > 1) {
					mDelay = (fade * 1000 / numVolStepsToFade);
				}
				else {
					mDelay = 0;
				}
			}
			if (Log._INFO) Log.i(getClass(), "FadeDetail mediaId=" + mMediaId + ", type=" +
					mSound.type.toString() + ", target=" + mTargetVol + ", current=" + currentVol +
					", targetStep=" + mTargetStep + ", currentStep=" + mCurrentStep +
					", delay=" + mDelay);
		}

		/**
		 * Maps a percentage to a step by truncating and clamping to 1..last, so 0 still yields
		 * step 1 and 100 the top step; the table is chosen from mSound.type of the enclosing
		 * Media.
		 */
		private int getVolumeStep(int volume) {
			if (mSound.type == SoundType.VIBRATION_ONLY)
				return Util.range(((VIBRATION_SCALE.length - 1) * volume)/100, 1, VIBRATION_SCALE.length-1);
			else
				return Util.range(((VOL_SCALE.length - 1) * volume)/100, 1, VOL_SCALE.length-1);
		}

		/**
		 * Two steps per move in five-percent mode, else one; stepVolume and the stop task also use
		 * it as the lowest step allowed.
		 */
		public int getStepSize() {
			return mStepFivePerc ? 2 : 1;
		}
	}

	private int mMediaId;
	/**
	 * True once the stop task has begun stepping down, so its later runs keep the same FadeDetail
	 * instead of building a new one.
	 */
	private boolean mIsFadeOut;
	/**
	 * Set when the start task first sounds; stepVolume, getLength and the stop task act only while
	 * it holds.
	 */
	private boolean mIsPlaying;
	private MediaPlayer mMediaPlayer;
	private Playlist mPlaylist;
	private SoundDetail mSound;
	private Handler mHandler;
	private Runnable mStartTask;
	private Runnable mStopTask;
	private FadeDetail mFade;
	/**
	 * Fade seconds, five-percent flag and target volume captured by start and stop, because the
	 * posted tasks read them only when they run.
	 */
	private int mRunFadeIn;
	private int mRunFadeOut;
	private boolean mRunStepFivePerc;
	private int mRunVolIn;
	private EndOfMediaInterface mEndOfMediaListener;
	private StartOfMediaInterface mStartOfMediaListener;
	private Vibrator mVibrator;
	private Context mContext;
	//	Memory
	private boolean mMemory;
	private int mMemoryIndex;
	private int mMemoryPos;
	private MemoryCallback mMemoryCallback;
	private boolean mSaveMemoryPos;

	public Media(Context context, int mediaId) {
		this.mContext = context;
		this.mEndOfMediaListener = null;
		this.mStartOfMediaListener = null;
		this.mMediaId = mediaId;
		this.mMediaPlayer = null;
		this.mPlaylist = null;
		this.mIsPlaying = false;
		this.mIsFadeOut = false;
		this.mHandler = new Handler();
		this.mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		this.mSound = null;
		this.mMemory = false;
		// The backup is static, so a new instance drops any volume saved by an earlier one.
		mStreamVolumeBackup = 0;

		// The scale table is static and filled once by the first instance; a later preference
		// change needs an explicit calibrate call.
		if (VOL_SCALE == null) {
			VOL_SCALE = new float[41];
			calibrate();
		}
	}

	/**
	 * Rewinds the playlist, stops vibration and reloads the data source, taking the remembered
	 * track index for unshuffled playlists.
	 */
	public void reset() {
		if (Log._INFO) Log.i(getClass(), "reset index=" + mMediaId);
		if (mPlaylist != null) mPlaylist.reset();
		if (mVibrator != null) mVibrator.cancel();
		prepareSound(true);
	}

	//	Calibrate audio system and vibrator using min/max volume from Preferences
	public void calibrate() {
		if (Log._INFO) Log.i(getClass(), "calibrate " + Preferences.getPrefMinVol(mContext) + " " + Preferences.getPrefMaxVol(mContext));
		float maxwanted = (float)Preferences.getPrefMaxVol(mContext);
		float minwanted = (float)Preferences.getPrefMinVol(mContext);
		VOL_SCALE[ 0] =  0.0F;
		VOL_SCALE[40] = maxwanted;
		// w = -9*min offsets the curve so index 1 equals min exactly.
		float w = (minwanted - (10.0F * minwanted));
		float m = minwanted;
		// fac makes m grow geometrically from min to max/10 over 39 multiplications; for min 0.01
		// and max 1, fac = 10^(1/39) ≈ 1.061, index 2 = 0.1061 - 0.09 ≈ 0.016 and index 39 ≈ 0.85,
		// while index 40 is pinned to max.
		float fac = (float) Math.pow((maxwanted / minwanted) / 10.0F, 1.0F / 39.0F);
		for (int i = 1; i < 40; i++) {
			VOL_SCALE[i] = 10.0F * m + w;
			m *= fac;
		}
	}

	//  Remove current references to listeners
	public void removeMediaCallbacks() {
		mStartOfMediaListener = null;
		mEndOfMediaListener = null;
	}

	public void setEndOfMediaCallback(EndOfMediaInterface callback) {
		mEndOfMediaListener = callback;
	}

	public void setStartOfMediaCallback(StartOfMediaInterface callback) {
		mStartOfMediaListener = callback;
	}

	public SoundDetail getSoundDetail() { return mSound; }

	//	Memory
	public void setMemory(int index, int pos, MemoryCallback memoryCallback) {
		if (Log._INFO) Log.i(getClass(), "setMemory index=" + index + ", pos=" + pos);
		mMemory = true;
		mMemoryIndex = index;
		mMemoryPos = pos;
		mMemoryCallback = memoryCallback;
		mSaveMemoryPos = true;
	}

	/**
	 * Plays internal sound 0 in a loop at a raw player volume given directly, bypassing VOL_SCALE
	 * and fades; endTestSound releases the player afterwards.
	 */
	public void startTestSound(float vol) {
		if (Log._INFO) Log.i(getClass(), "startTestSound vol " + vol);
		// programId -1 keeps prepareSound's fallback from flagging a stored program sound as
		// invalid.
		mSound = new SoundDetail(-1, Phase.PHASE_1, 0, SoundType.INTERNAL, null, false, 0, true);
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			if (mMediaPlayer == null) {
				if (Log._WARN) Log.w(getClass(), "Unable to instantiate MediaPlayer");
				return;
			}
			mMediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (Log._WARN) Log.w(getClass(), "OnErrorListener");
					stopMedia();
					return true;
				}
			});
		}
		try {
			prepareSound(false);
			mMediaPlayer.setAudioStreamType(getStream(mContext));
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.setVolume(vol, vol);
			mMediaPlayer.start();
		} catch (Exception ex) {
			Log.e(getClass(), "Error testSound", ex);
			stopMedia();
		}
	}

	public void setTestSoundVol(float vol) {
		if (mMediaPlayer != null) mMediaPlayer.setVolume(vol, vol);
	}

	/**
	 * Resets and releases the player so the next setSoundDetail or startTestSound creates a fresh
	 * one.
	 */
	public void endTestSound() {
		if (Log._INFO) Log.i(getClass(),"endTestSound");
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Loads a new sound: creates the player on first use with an error listener that reports the
	 * end, stops anything playing, then prepares the data source for player-based types. Vibration
	 * and silence return before the player is touched.
	 */
	public void setSoundDetail(long programId, Phase phase, long id, SoundType type, String uri, boolean shuffle, int volume, boolean repeat) {
		if (Log._INFO) Log.i(getClass(), "setSoundDetail mediaId=" + mMediaId + ", id=" + id + ", type " + type.toString() + ", volume " + volume);
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			if (mMediaPlayer == null) {
				if (Log._WARN) Log.w(getClass(), "Unable to instantiate MediaPlayer");
				return;
			}
			mMediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (Log._WARN) Log.w(Media.class, "OnErrorListener");
					callbackMediaEnded();
					return true;
				}
			});
		}
		// Stopping first cancels queued fade tasks and fires the end callback for the previous
		// sound.
		if (mIsPlaying) { stopMedia(); }
		this.mSound = new SoundDetail(programId, phase, id, type, uri, shuffle, volume, repeat);
		switch (type) {
			case VIBRATION_ONLY:
				//  Nothing more to do
				return;
			case SILENCE:
				//  Nothing more to do
				this.mSound.currentVolume = 0;
				return;
			case PLAYLIST:
			case ARTIST:
			case GENRE:
			case ALBUM:
				// Playlist-like types build a Playlist that getSound walks through for each track.
				mPlaylist = new Playlist(type, id, shuffle, mContext.getContentResolver());
				break;
			case NONE:
				// Without a program, NONE leaves the player unprepared; otherwise it falls through
				// and prepareSound loads the default.
				if (programId == -1) {
					return;
				}
		}
		try	{
			mMediaPlayer.reset();
			prepareSound(mMemory);
			mMediaPlayer.setAudioStreamType(getStream(mContext));
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (Log._INFO) Log.i(Media.class, "onCompletion mediaId=" + mMediaId);
					// Playlists go on to the next track while repeat is on or tracks remain; other
					// sounds and finished playlists report the end.
					if (isPlaylist() && (mSound.repeat || !mPlaylist.hasPlaylistFinished())) {
						//  Play next track
						try {
							mMediaPlayer.reset();
							// Passing false advances with getNextSong instead of returning to the
							// remembered index.
							prepareSound(false);
							mMediaPlayer.prepare();
							mMediaPlayer.start();
						} catch (Exception ex) {
							Log.e(getClass(), "Error mediaId=" + mMediaId + ", playing next sound " + mSound.id, ex);
							stopMedia();
						}
					}
					else {
						callbackMediaEnded();
					}
				}
			});
		} catch (Exception ex) {
			Log.e(getClass(), "Error mediaId=" + mMediaId + ", playing sound "	+ mSound.id, ex);
			callbackMediaEnded();
		}
	}

	//  Callback is only called if system fails to play default sound
	private void prepareSound(boolean memory) {
		if (Log._INFO) Log.i(getClass(), "prepareSound mediaId=" + mMediaId + ", id=" + mSound.id);
		try {
			if (mMediaPlayer != null) mMediaPlayer.reset();
			mMediaPlayer.setAudioStreamType(getStream(mContext));
			// Negative id or NONE selects a default; INTERNAL loads a bundled or downloaded file;
			// other types resolve a content Uri.
			if (mSound.type == SoundType.NONE || mSound.id < 0) {
				setDefaultSound();
			} else if (mSound.type == SoundType.INTERNAL) {
				prepareInternalSound();
			}
			else {
				mMediaPlayer.setDataSource(mContext, getSound(memory, false));
			}
		} catch (Exception ex) {
			Log.e(getClass(), "Error preparing sound " + mSound.id + ", playing default sound", ex);
			// Fallback: a failed source is replaced by the default and, for a stored program,
			// flagged invalid in the database for this phase.
			try {
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(getStream(mContext));
				setDefaultSound();
				if (mSound.programId >= 0) {
					App.mDb.setSoundInvalid(mSound.programId, mSound.phase);
				}
			} catch (Exception ex2) {
				Log.e(getClass(), "Error playing default sound", ex2);
				callbackMediaEnded();
				return;
			}
		}
		boolean looping = false;
		if ((mSound.repeat || mSound.type == SoundType.INTERNAL) && !isPlaylist()) {
			//	Only the very 1st created sound is repeated here
			//	All others are repeated by completion listener
			looping = true;
		}
		mMediaPlayer.setLooping(looping);
		if (Log._INFO) Log.i(getClass(), "prepareSound looping=" + Util.toString(looping));
	}

	private static final String INTERNAL_DATA_FORMAT = ".ogg";

	/**
	 * Once downloads have completed, reads snd_<id>.ogg from the app data directory; otherwise
	 * uses raw resources, where only ids 1 and 2 have their own file and every other id plays
	 * snd_0. The descriptor is closed right after setDataSource.
	 */
	private void prepareInternalSound() throws IOException, IllegalArgumentException, IllegalStateException {

		if (App.mDlMgr.hasDownloadCompleted()) {
			if (Log._INFO) Log.i(getClass(), "prepareInternalSound from downloads");
			mMediaPlayer.setDataSource(FileData.ensureAppDataDir().getAbsolutePath() + "/snd_" + mSound.id + INTERNAL_DATA_FORMAT);
		} else {
			if (Log._INFO) Log.i(getClass(), "prepareInternalSound from internal sounds");

			//  Bundled sounds are read through an AssetFileDescriptor
			AssetFileDescriptor afd;

			switch ((int) mSound.id) {
				case 1:
					afd = mContext.getResources().openRawResourceFd(R.raw.snd_1);
					break;
				case 2:
					afd = mContext.getResources().openRawResourceFd(R.raw.snd_2);
					break;
				default:
					afd = mContext.getResources().openRawResourceFd(R.raw.snd_0);
					break;
			}
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	//  id < 0     default alarm sound
	//  otherwise  the phase decides: internal snd_0 or vibration only
	private void setDefaultSound() {
		if (Log._INFO) Log.i(getClass(), "setDefaultSound " + mSound.phase.toString());
		if (mSound.id < 0) {
			setDefaultAlarmSound();
		} else {
			try {
				switch (mSound.phase) {
					case PHASE_1:
					case PHASE_2:
						//  In any case id = 0 --> internal snd_0
						mSound.repeat = true;
						mSound.id = 0;
						mSound.type = SoundType.INTERNAL;
						prepareInternalSound();
						break;
					case PHASE_3:
						// Phase 3 sets no data source; the start task then drives the vibrator
						// because the type is now VIBRATION_ONLY.
						mSound.id = 0;
						mSound.type = SoundType.VIBRATION_ONLY;
						break;
				}
			} catch (Exception ex) {
				Log.e(getClass(), " Error playing default sound", ex);
			}
		}
	}

	/**
	 * Loads the bundled alarm resource and relabels the sound as a repeating ringtone so
	 * prepareSound loops it.
	 */
	private void setDefaultAlarmSound() {
		if (Log._INFO) Log.i(getClass(), "setDefaultAlarmSound");
		try {
			AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(R.raw.alarm);
			mSound.type = SoundType.RINGTONE;
			mSound.repeat = true;
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} catch (Exception ex) {
			Log.e(getClass(), " Error playing default sound", ex);
		}
	}

	//  delay and fadeIn in seconds
	//  fadeIn = 0 --> initial volume is target volume
	//  fadeIn > 0 --> initial volume is 0
	void start(int delay, int fadeIn, boolean stepFivePerc) {
		if (delay < 0) delay = 0;
		if (fadeIn < 0) fadeIn = 0;
		// Calling start again cancels an earlier fade-in still queued.
		if (mHandler != null && mStartTask != null)
			mHandler.removeCallbacks(mStartTask);
		this.mStartTask = new Runnable() {
			@Override
			public void run() {
				if (Log._INFO) Log.i(Media.class, "startTask mMediaId=" + mMediaId);
				if (mStartOfMediaListener != null) {
					mStartOfMediaListener.onMediaStarted();
					// The start listener fires only on the first run.
					mStartOfMediaListener = null;
				}
				// Only the first run builds the fade; later runs reuse it.
				if (!mIsPlaying) {
					mFade = new FadeDetail(mSound.type, 0, mRunVolIn, mRunFadeIn, mRunStepFivePerc);
				}
				mIsFadeOut = false;
				switch (mSound.type) {
					case RINGTONE:
					case MUSIC:
					case PLAYLIST:
					case INTERNAL:
					case ARTIST:
					case GENRE:
					case ALBUM:
						// Repeated runs raise the volume by one step size.
						if (mIsPlaying) {
							stepVolume(1);
						} else {
							// Volume is set before prepare so the sound begins at the starting
							// step.
							setVolume();
							try {
								mMediaPlayer.prepare();
							} catch (Exception ex) {
								Log.e(Media.class, "Error mediaId=" + mMediaId + ", start playing sound " + mSound.id, ex);
								// An unprepared player can't start: the media ends here.
								stopMedia();
								return;
							}
							// Resumes at the remembered position.
							if (mMemory) {
								mMediaPlayer.seekTo(mMemoryPos);
							}
							mMediaPlayer.start();
							mIsPlaying = true;
							if (Log._INFO) Log.i(Media.class, "start playing");
						}
						break;
					case VIBRATION_ONLY:
						if (mIsPlaying) {
							stepVolume(1);
						} else {
							setVolume();
							mIsPlaying = true;
							if (Log._INFO) Log.i(Media.class, "start playing");
						}
						break;
					case SILENCE:
						mIsPlaying = true;
						break;
				}
				int startDelay = mFade.mDelay;
				// Reposts itself every mDelay ms until the target step is reached; with fade 0
				// current already equals target, so it runs once.
				if (mFade.mCurrentStep < mFade.mTargetStep) {
					mHandler.postDelayed(mStartTask, startDelay);
				} else {
					mStartTask = null;
				}
			}
		};
		if (Log._INFO) Log.i(getClass(), "start mediaId = " + mMediaId + ", delay = " + delay + ", fadeIn = " + fadeIn);
		// NONE never starts; the values the task needs go into fields since the Runnable reads
		// them later.
		if (mSound.type != SoundType.NONE && mHandler != null) {
			this.mRunFadeIn = fadeIn;
			this.mRunVolIn = mSound.volume;
			this.mRunStepFivePerc = stepFivePerc;
			mHandler.postDelayed(mStartTask, delay * 1000);
		}
	}

	//  delay and fadeOut in seconds
	//  delay and fadeOut both 0 --> stop immediately
	void stop(final int delay, int fadeOut, boolean stepFivePerc, boolean saveMemoryPos) {
		if (Log._INFO) Log.i(getClass(),
				"stop mediaId=" + mMediaId + ", delay=" + delay + ", fadeOut=" + fadeOut
				+ ", callback=" + ((mEndOfMediaListener == null) ? "no" : "yes"));
		if (fadeOut < 0) fadeOut = 0;
		if (mHandler != null && mStopTask != null)
			mHandler.removeCallbacks(mStopTask);
		// Decides whether the first stop run records the playback position through the memory
		// callback.
		this.mSaveMemoryPos = saveMemoryPos;
		this.mStopTask = new Runnable() {
			@Override
			public void run() {
				if (Log._INFO) Log.i(Media.class, "stopTask mMediaId = " + mMediaId);
				if (mIsPlaying) {
					if (!mIsFadeOut) {
						// The first run builds a fade from the current volume down to 0; later
						// runs keep it through mIsFadeOut.
						mFade = new FadeDetail(mSound.type, mSound.currentVolume, 0, mRunFadeOut, mRunStepFivePerc);
					}
					switch (mSound.type) {
						case RINGTONE:
						case MUSIC:
						case PLAYLIST:
						case INTERNAL:
						case ARTIST:
						case GENRE:
						case ALBUM:
							if (mIsPlaying) {
								if (mMemory && mSaveMemoryPos) {
									// With shuffle the saved index is always 0.
									mMemoryCallback.savePos(mSound.shuffle ? 0 : mPlaylist.getCurrenIndex(), mMediaPlayer.getCurrentPosition());
									mMemory = false;    //  ensure that memory is only set once
								}
								int stopDelay = mFade.mDelay;
								// Steps down while above the smallest step: from step 20 with step
								// size 1, 19 runs reach step 1 and the next run stops; a zero
								// delay stops at once.
								if (stopDelay > 0 && mFade.mCurrentStep > mFade.getStepSize()) {
									mIsFadeOut = true;
									stepVolume(-1);
									mHandler.postDelayed(mStopTask, stopDelay);
								} else {
									stopMedia();
								}
							}
							break;
						case VIBRATION_ONLY:
						// Vibration and silence have no fade-out and stop at once.
						case SILENCE:
							stopMedia();
							break;
					}
				}
			}
		};
		// Both zero stops synchronously without posting anything.
		if (delay == 0 && fadeOut == 0) {
			stopMedia();
		} else if (mHandler != null) {
			this.mIsFadeOut = false;
			this.mRunFadeOut = fadeOut;
			this.mRunStepFivePerc = stepFivePerc;
			mHandler.postDelayed(mStopTask, delay * 1000);
		}
	}

    /**
     * Skips to the next or previous track by the sign of delta for playlists, or cycles internal
     * sound ids, restarting the player; returns false for other types.
     */
    public boolean changeTrack (int delta) {
        if (Log._INFO) Log.i(getClass(), "changeTrack");
        boolean changed = false;
        // The end listener is parked while the player is rebuilt and put back afterwards.
        EndOfMediaInterface callback = mEndOfMediaListener;
        //  Play next or internal song
        mEndOfMediaListener = null;
        try {
            if (isPlaylist()) {
               mMediaPlayer.reset();
               mMediaPlayer.setDataSource(mContext, getSound(false, (delta < 0)));
               mMediaPlayer.setLooping(false);
               mMediaPlayer.setAudioStreamType(getStream(mContext));
               mMediaPlayer.prepare();
               mMediaPlayer.start();
               changed = true;
            }
            else if (mSound.type == SoundType.INTERNAL) {
                // Wraps around: id 0 with delta -1 gives (0-1+12)%12 = 11, and id 11 with +1 gives
                // 0.
                mSound.id = (mSound.id + delta + NUM_INTERNAL_FILES) % NUM_INTERNAL_FILES;
                mMediaPlayer.reset();
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setAudioStreamType(getStream(mContext));
                prepareInternalSound();
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                changed = true;
            }
        } catch (Exception ex) {
            Log.e(getClass(), "changeTrack", ex);
            // The player was reset and holds no track: the media ends and reports it.
            mEndOfMediaListener = callback;
            callback = null;
            stopMedia();
        }
        if (callback != null) {
            mEndOfMediaListener = callback;
        }
        if (Log._INFO) Log.i(getClass(), "changeTrack done");
        return changed;
    }

	/**
	 * Notifies the end listener with this media's id and clears it, so each listener hears at most
	 * one end.
	 */
	private void callbackMediaEnded() {
		if (Log._INFO) Log.i(getClass(), "callbackMediaEnded");
		if (mEndOfMediaListener != null) {
			if (Log._INFO) Log.i(getClass(), "stop: calling kill-dialog callback");
			mEndOfMediaListener.onMediaEnded(mMediaId);
			mEndOfMediaListener = null;
		}
	}

	// Returns duration in seconds
	public int getLength(){
		int total = 0;
		// Returns 0 when not playing or when the player throws; getDuration's milliseconds are
		// truncated to whole seconds.
		if(!mIsPlaying) return 0;
		try{
			total = mMediaPlayer.getDuration()/1000;
		} catch(Exception ex) { }
		return total;
	}

	/**
	 * Cancels both queued tasks, drops the fade, stops the player if running and stops vibration.
	 * The player is stopped, not reset, so the start task prepares it again before the next play.
	 */
	public synchronized void stopMedia() {
		if (Log._INFO) Log.i(getClass(), "stopMedia mediaId=" + mMediaId + ", isPlaying " + mIsPlaying);
		if (mHandler != null) {
			mHandler.removeCallbacks(mStartTask);
			mHandler.removeCallbacks(mStopTask);
		}
		mStartTask = null;
		mStopTask = null;
		mFade = null;
		mIsFadeOut = false;
		mIsPlaying = false;
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		//	The listener is cleared after the call
		//	Prevents multiple callbacks
		callbackMediaEnded();
	}

	/**
	 * Frees the player and clears the end listener without calling it, so no end is reported; a
	 * later setSoundDetail creates a new player.
	 */
	public synchronized void releaseMedia() {
		if (Log._INFO) Log.i(getClass(), "releaseMedia mediaId=" + mMediaId + ", isPlaying " + mIsPlaying);
		mHandler.removeCallbacks(mStartTask);
		mHandler.removeCallbacks(mStopTask);
		mEndOfMediaListener = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		mMediaPlayer = null;
	}

	public int getVolume() {
		return mSound.currentVolume;
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	/**
	 * Applies mFade.mCurrentStep. For vibration the pattern waits pause ms, vibrates intensity ms
	 * and repeats from index 0: step 5 gives 2100 ms off, 60 ms on and volume 50. For the player,
	 * step 20 applies VOL_SCALE[20] and sets currentVolume to (int)(2.5*20) = 50.
	 */
	private void setVolume() {
		if (Log._INFO) Log.i(getClass(), "setVolume mMediaId=" + mMediaId);
		if (mSound != null) {
			if (mSound.type == SoundType.VIBRATION_ONLY) {
				int intensity = VIBRATION_SCALE[mFade.mCurrentStep][0];
				int pause = VIBRATION_SCALE[mFade.mCurrentStep][1];
				mVibrator.vibrate(new long[]{pause, intensity}, 0);
				mSound.currentVolume = 10 * mFade.mCurrentStep;
				if (Log._INFO) Log.i(getClass(), "setVibrationVolume vol=" + mSound.currentVolume + ", pause=" + pause + ", intensity=" + intensity);
			} else if (mMediaPlayer != null) {
				float vol = VOL_SCALE[mFade.mCurrentStep];
				mSound.currentVolume = (int)(2.5F * mFade.mCurrentStep);
				mMediaPlayer.setVolume(vol, vol);
				if (Log._INFO) Log.i(getClass(), "setVolume vol=" + mSound.currentVolume + ", playerVol=" + vol);
			}
		}
	}

	/**
	 * Moves one step size in the direction of delta; results below the step size or past the
	 * table's end are ignored and return false. It needs mIsPlaying and a fade, so it does nothing
	 * after stopMedia.
	 */
	private boolean stepVolume(int delta) {
		if (Log._INFO) Log.i(getClass(), "stepVolume mMediaId=" + mMediaId + ", delta=" + delta);
		boolean changed = false;
		if (mIsPlaying && mFade != null && mSound != null) {
			int step = mFade.mCurrentStep + mFade.getStepSize() * delta;
			if (step < mFade.getStepSize()) {
				//	Ignore sub minimum request
			} else if (mSound.type == SoundType.VIBRATION_ONLY) {
				if (step < VIBRATION_SCALE.length) {
					mFade.mCurrentStep = step;
					setVolume();
					changed = true;
				}
			} else {
				if (step < VOL_SCALE.length) {
					mFade.mCurrentStep = step;
					setVolume();
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Cancels a queued fade-in so it cannot override the level chosen by keys, then steps.
	 */
	public boolean adjustVolumeFromKeys(int delta) {
		if (Log._INFO) Log.i(getClass(), "adjustVolumeFromKeys delta = " + delta + ", isPlaying=" + Util.toString(mIsPlaying));
		if (mStartTask != null) {
			mHandler.removeCallbacks(mStartTask);
		}
		return stepVolume(delta);
	}

	/**
	 * Returns null for negative ids and types without a MediaStore source. Ringtone and music
	 * append the id to their collection Uri; playlist types use the remembered index when memory
	 * is asked and shuffle is off, otherwise the previous or next song.
	 */
	public Uri getSound(boolean memory, boolean prev) {
		Uri songUri = null;
		if (mSound.id < 0) {
			songUri = null;
		} else {
			switch (mSound.type) {
				case RINGTONE:
				case MUSIC:
					songUri = ContentUris.withAppendedId(getURI(mSound.type, mSound.uri), mSound.id);
					break;
				case PLAYLIST:
				case ARTIST:
				case GENRE:
				case ALBUM:
					songUri = (!mSound.shuffle && memory) ? 
							mPlaylist.getSong(mMemoryIndex) :
							(prev) ? mPlaylist.getPrevSong() : mPlaylist.getNextSong();
					break;
				default:
					songUri = null;
					break;
			}
		}
		return songUri;
	}

    /**
     * True only for the types changeTrack can switch: PLAYLIST, INTERNAL, ARTIST, GENRE and ALBUM.
     */
    public boolean isSwitchable() {
        return (mSound.type != SoundType.MUSIC &&
				mSound.type != SoundType.NONE &&
                mSound.type != SoundType.SILENCE &&
				mSound.type != SoundType.RINGTONE &&
                mSound.type != SoundType.VIBRATION_ONLY);
    }

	public boolean isPlaylist() {
		return isPlaylist(mSound.type);
	}

	public static boolean isPlaylist(SoundType type) {
		return (type == SoundType.PLAYLIST || type == SoundType.ALBUM ||
				type == SoundType.ARTIST || type == SoundType.GENRE);
	}

	public static boolean isRepeatable(SoundType type) {
		return (type == SoundType.RINGTONE || type == SoundType.MUSIC
				|| isPlaylist(type));
	}

	/**
	 * Valid only after setSoundDetail has built a playlist.
	 */
	public int getCntTracks() {
		return mPlaylist.getFullCntTracks();
	}

	/**
	 * Builds a type prefix with a newline and appends getSoundLabel for MediaStore types; music
	 * has no prefix. Internal, vibration, silence and none return a fixed text, and an internal id
	 * outside the sounds array yields "Error: " followed by the id.
	 */
	public static String getSoundVisualDescription(Context ctx, long id, SoundType type, String uri, int duration) {
		String description = "";
		switch (type) {
			case RINGTONE:
				description = ctx.getString(R.string.text_ringtone) + ":\n";
				break;
			case MUSIC:
				break;
			case PLAYLIST:
				description = ctx.getString(R.string.text_playlist) + ":\n";
				break;
			case ARTIST:
				description = ctx.getString(R.string.text_artist) + ":\n";
				break;
			case GENRE:
				description = ctx.getString(R.string.text_genre) + ":\n";
				break;
			case ALBUM:
				description = ctx.getString(R.string.text_album) + ":\n";
				break;
             case INTERNAL:
                CharSequence[] sounds = ctx.getResources().getTextArray(R.array.sounds);
                description = (id >= 0 && id < sounds.length ) ? (String) sounds[(int)id] : "Error: " + id;
                return description;
            case VIBRATION_ONLY:
            	return ctx.getString(R.string.text_vibration_only);
			case SILENCE:
            	return ctx.getString(R.string.text_silence);
			case NONE:
				return ctx.getString(R.string.text_not_selected);
			default:
				return ctx.getString(R.string.text_not_selected);
		}
		description += getSoundLabel(ctx, id, type, uri, duration, false);
		return description;
	}

	/**
	 * Projection naming the column getSoundLabel reads for each type; null for all other types.
	 */
	private static String[] getMediaColumns(long id, SoundType type, String uri) {
		String[] cols = null;
		switch (type) {
			case RINGTONE:
				cols = new String[] { MediaStore.MediaColumns.TITLE };
				break;
			case MUSIC:
				cols = new String[] { MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST };
				break;
			case PLAYLIST:
				cols = new String[] { MediaStore.Audio.PlaylistsColumns.NAME };
				break;
			case ARTIST:
				cols = new String[] { MediaStore.Audio.ArtistColumns.ARTIST };
				break;
			case GENRE:
				cols = new String[] { MediaStore.Audio.GenresColumns.NAME };
				break;
			case ALBUM:
				cols = new String[] { MediaStore.Audio.AlbumColumns.ALBUM };
				break;
		}
		return cols;
	}

	/**
	 * Queries the type's collection for the row whose _ID equals id and formats it: short labels
	 * keep 3 characters, long ones 30 per field for ringtones and music with the duration
	 * appended, 16 for collections. No row gives an empty string, and any exception gives "" or
	 * "-".
	 */
	public static String getSoundLabel(Context ctx, long id, SoundType type, String uri, int duration, boolean shortLabel) {
		Uri gtone = getURI(type, uri);
		String[] cols = getMediaColumns(id, type, uri);
		String description = "";
		String cellContent = "";
		try {
			Cursor c = ctx.getContentResolver().query(gtone, cols, MediaStore.Audio.AudioColumns._ID + " = " + id, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				switch (type) {
					case RINGTONE:
						cellContent = (shortLabel) ? Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)), 3) :
								Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)), 30) +
										"\n(" + Util.timeToString(duration) + ")";
						break;
					case MUSIC:
						cellContent = (shortLabel) ? Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)), 3) :
								Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)), 30) +
										":\n" + Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)), 30) +
										"\n(" + Util.timeToString(duration) + ")";
						break;
					case PLAYLIST:
						cellContent = Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.PlaylistsColumns.NAME)), (shortLabel) ? 3 : 16);
						break;
					case ARTIST:
						cellContent = Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.ArtistColumns.ARTIST)), (shortLabel) ? 3 : 16);
						break;
					case GENRE:
						cellContent = Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.GenresColumns.NAME)), (shortLabel) ? 3 : 16);
						break;
					case ALBUM:
						cellContent = Util.left(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM)), (shortLabel) ? 3 : 16);
						break;
				}
			}
			c.close();
		} catch (Exception ex) {
			cellContent = (shortLabel) ? "" : "-";
		}
		description += cellContent;
		return description;
	}

	/**
	 * Ringtones use their stored Uri, or internal media when it is empty or fails to parse; other
	 * MediaStore types map to their external collection, everything else to null.
	 */
	static Uri getURI(SoundType type, String uri) {
		switch (type) {
			case RINGTONE:
				if (uri == null || "".equals(uri)) {
					return Audio.Media.INTERNAL_CONTENT_URI;
				}
				try {
					return Uri.parse(uri);
				} catch (Exception ex) {
					Log.e(Media.class, "getURI", ex);
					return Audio.Media.INTERNAL_CONTENT_URI;
				}
			case MUSIC:
				return Audio.Media.EXTERNAL_CONTENT_URI;
			case PLAYLIST:
				return Audio.Playlists.EXTERNAL_CONTENT_URI;
			case ARTIST:
				return Audio.Artists.EXTERNAL_CONTENT_URI;
			case GENRE:
				return Audio.Genres.EXTERNAL_CONTENT_URI;
			case ALBUM:
				return Audio.Albums.EXTERNAL_CONTENT_URI;
		}
		return null;
	}

	public static int getStreamMaxVolume(Context ctx) {
		return ((AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(Media.getStream(ctx));
	}
	
	public static int getStreamVolume(Context ctx) {
		int vol = ((AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(Media.getStream(ctx));
		if (Log._INFO) Log.i(Media.class, "getStreamVolume " + vol);
		return vol;
	}

	static Context sContext;
	static int sVolume;
	
	/**
	 * Applies the stream volume one second later on a Handler of the calling thread. Values pass
	 * through static fields, so a second call within that second makes both runs use the latest
	 * context and volume.
	 */
	public static void setStreamVolumeDelayed(Context ctx, final int volume) {
		if (Log._INFO) Log.i(Media.class, "setStreamVolumeDelayed " + volume);
		sContext = ctx;
		sVolume = volume;
		Runnable thread = new Runnable() {
			@Override
			public void run() {
				setStreamVolume(sContext, sVolume);
			}
		};
		new Handler().postDelayed(thread, 1000);
	}

	public static void setStreamVolume(Context ctx, final int volume) {
			if (Log._INFO) Log.i(Media.class, "setStreamVolume " + volume);
			((AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(Media.getStream(ctx), volume, 0);
	}

	/**
	 * Every sound plays on the music stream; the context is not consulted.
	 */
	public static int getStream(Context ctx) {
		return AudioManager.STREAM_MUSIC;
	}

	public void backupStreamVolume() {
		mStreamVolumeBackup = getStreamVolume(mContext);
	}
	
	/**
	 * Restores only a nonzero backup and clears it, so a second call does nothing until the next
	 * backup.
	 */
	public void restoreStreamVolumeDelayed() {
		if (mStreamVolumeBackup != 0) {
			setStreamVolumeDelayed(mContext, mStreamVolumeBackup);
			mStreamVolumeBackup = 0;
		}
	}

	//	Stores the playback position for a later resume
	interface MemoryCallback {
		void savePos(int index, int pos);
	}

	public enum SoundType {
		RINGTONE, MUSIC, PLAYLIST, VIBRATION_ONLY, INTERNAL, SILENCE, NONE, ARTIST, GENRE, ALBUM
	}

}
