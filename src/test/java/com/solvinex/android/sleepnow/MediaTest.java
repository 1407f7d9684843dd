/*
 * Robolectric tests of Media, driven by the shadow media player and the main looper clock. setUp
 * marks all media valid, fills the fake media store and creates a Media with id 0. advance moves
 * looper time, and playing reads the player's data source through its private field. The tests
 * cover delays and fades, key volume steps, track changes, fallback for unplayable sounds,
 * test-sound volume, labels, stream volume and saved playback position.
 */
package com.solvinex.android.sleepnow;

import static com.solvinex.android.sleepnow.TestHelp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvinex.android.sleepnow.DbAdapter.Phase;
import com.solvinex.android.sleepnow.Media.SoundType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private Media mMedia;

	@Before
	public void setUp() {
		knowAllMedia();
		mediaStore();
		// 0 is the id handed back to the end-of-media callback, as the ended checks show.
		mMedia = new Media(ctx(), 0);
	}

	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private DataSource playing() throws Exception {
		return shadowOf((MediaPlayer) field(mMedia, "mMediaPlayer")).getDataSource();
	}

	@Test
	public void playsAfterDelayWithFadeInAndStopsAfterDelayWithFadeOut() {
		final int[] ended = { -1 };
		mMedia.setSoundDetail(-1, Phase.PHASE_1, 0, SoundType.INTERNAL, null, false, 100, true);
		mMedia.setEndOfMediaCallback(new Media.EndOfMediaInterface() {
			public void onMediaEnded(int mediaId) {
				ended[0] = mediaId;
			}
		});
		// Starts after 5 s and fades in over 60 s, up to the volume of 100 set above.
		mMedia.start(5, 60, false);
		advance(4999);
		assertFalse(mMedia.isPlaying());
		advance(1);
		assertTrue(mMedia.isPlaying());
		// Playback begins at volume 2, not 0.
		assertEquals(2, mMedia.getVolume());
		// 40 steps over 60 s: one step every 60000 / 39 ms
		advance(1537);
		assertEquals(2, mMedia.getVolume());
		advance(1);
		// 60000 / 39 in integer division is 1538, so the first step lands 1538 ms after playback
		// starts and raises 2 to 5.
		assertEquals(5, mMedia.getVolume());
		advance(60000);
		assertEquals(100, mMedia.getVolume());

		// Stops after 3 s with a 30 s fade-out.
		mMedia.stop(3, 30, false, false);
		advance(3000 + 1500);
		// 4.5 s in, the fade has begun but playback goes on.
		assertTrue(mMedia.getVolume() < 100);
		assertTrue(mMedia.isPlaying());
		advance(30000);
		assertFalse(mMedia.isPlaying());
		// When the fade ends, the callback receives this object's id 0.
		assertEquals(0, ended[0]);
	}

	@Test
	public void volumeKeysStepByTwoAndAHalfOrFivePercentAndNeverReachZero() {
		mMedia.setSoundDetail(-1, Phase.PHASE_1, 0, SoundType.INTERNAL, null, false, 10, true);
		mMedia.start(0, 0, false);
		advance(0);
		assertEquals(10, mMedia.getVolume());
		assertTrue(mMedia.adjustVolumeFromKeys(1));
		// Without the flag a key step is 2.5: 10 becomes 12.
		assertEquals(12, mMedia.getVolume());
		for (int i = 0; i < 10; i++) mMedia.adjustVolumeFromKeys(-1);
		assertEquals(2, mMedia.getVolume());
		// At 2 a further step down is refused and returns false, so the volume never reaches 0.
		assertFalse(mMedia.adjustVolumeFromKeys(-1));
		assertEquals(2, mMedia.getVolume());

		mMedia.setSoundDetail(-1, Phase.PHASE_1, 0, SoundType.INTERNAL, null, false, 10, true);
		mMedia.start(0, 0, true);
		advance(0);
		assertTrue(mMedia.adjustVolumeFromKeys(1));
		// With start's third argument true a step is 5: 10 becomes 15.
		assertEquals(15, mMedia.getVolume());
	}

	@Test
	public void changeTrackMovesInPlaylistAndWrapsAmongInternalSounds() throws Exception {
		mMedia.setSoundDetail(-1, Phase.PHASE_1, 5, SoundType.PLAYLIST, null, false, 50, false);
		mMedia.start(0, 0, false);
		advance(0);
		assertEquals(3, mMedia.getCntTracks());
		assertEquals(track(3), playing());
		assertTrue(mMedia.changeTrack(1));
		assertEquals(track(1), playing());
		assertTrue(mMedia.changeTrack(-1));
		assertEquals(track(3), playing());
		// at the end of a track the next one follows
		advance(10000);
		assertEquals(track(1), playing());

		// Stepping forward from 11 wraps to 0 and back again, so 11 is the top internal id here.
		mMedia.setSoundDetail(-1, Phase.PHASE_1, 11, SoundType.INTERNAL, null, false, 50, true);
		mMedia.start(0, 0, false);
		advance(0);
		mMedia.changeTrack(1);
		assertEquals(0, mMedia.getSoundDetail().id);
		mMedia.changeTrack(-1);
		assertEquals(11, mMedia.getSoundDetail().id);
		// A Media that was never started does not report playing.
		assertFalse(new Media(ctx(), 1).isPlaying());
	}

	@Test
	public void unplayableSoundFallsBackToDefaultAndMarksThePhase() {
		// Id 99 is not in the media store: program 1 falls back to internal sound 0 and is flagged
		// invalid in the database.
		mMedia.setSoundDetail(1, Phase.PHASE_1, 99, SoundType.MUSIC, null, false, 50, true);
		assertEquals(SoundType.INTERNAL, mMedia.getSoundDetail().type);
		assertEquals(0, mMedia.getSoundDetail().id);
		DbAdapter.ProgramCursor c = App.mDb.getPrograms();
		c.moveToFirst();
		assertTrue(c.isInvalid());

		// in the last phase the default is vibration
		mMedia.setSoundDetail(1, Phase.PHASE_3, 99, SoundType.MUSIC, null, false, 50, true);
		assertEquals(SoundType.VIBRATION_ONLY, mMedia.getSoundDetail().type);
	}

	@Test
	public void soundThatFailsToPrepareEndsWithoutStarting() throws Exception {
		final int[] ended = { -1 };
		mMedia.setSoundDetail(-1, Phase.PHASE_1, 1, SoundType.MUSIC, null, false, 50, true);
		mMedia.setEndOfMediaCallback(new Media.EndOfMediaInterface() {
			public void onMediaEnded(int mediaId) {
				ended[0] = mediaId;
			}
		});
		// the host's player has found the source unusable
		ShadowMediaPlayer player = shadowOf((MediaPlayer) field(mMedia, "mMediaPlayer"));
		// EMULATE makes calls in ERROR state act as on a real player instead of failing the test
		// outright.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		player.setState(ShadowMediaPlayer.State.ERROR);
		mMedia.start(0, 30, false);
		advance(30000);
		assertFalse(mMedia.isPlaying());
		// The sound never plays, yet the end callback still fires with id 0.
		assertEquals(0, ended[0]);
	}

	@Test
	public void testSoundPlaysAtRawVolume() throws Exception {
		mMedia.startTestSound(0.3f);
		MediaPlayer player = field(mMedia, "mMediaPlayer");
		assertTrue(player.isPlaying());
		// The test sound uses the raw player volume 0.3, which setTestSoundVol changes while it
		// plays.
		assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0f);
		mMedia.setTestSoundVol(0.6f);
		assertEquals(0.6f, shadowOf(player).getLeftVolume(), 0f);
		mMedia.endTestSound();
		// Ending the test sound drops the player reference.
		assertNull(field(mMedia, "mMediaPlayer"));
	}

	@Test
	public void labelsAndDescriptionsComeFromTheMediaStore() {
		Context ctx = ctx();
		// Music reads as artist, title and length, with 65 s shown as 1:05.
		assertEquals("Ann:\nSong A\n(1:05)", Media.getSoundVisualDescription(ctx, 1, SoundType.MUSIC, null, 65));
		assertEquals("Playlist:\nEvening", Media.getSoundVisualDescription(ctx, 5, SoundType.PLAYLIST, null, 0));
		assertEquals("Album:\nCalm", Media.getSoundVisualDescription(ctx, 9, SoundType.ALBUM, null, 0));
		assertEquals("Ringtone:\nBell\n(0:03)", Media.getSoundVisualDescription(ctx, 11, SoundType.RINGTONE, "", 3));
		assertEquals("Waves", Media.getSoundVisualDescription(ctx, 1, SoundType.INTERNAL, null, 0));
		// An unknown internal id reads as "Error: " plus the id.
		assertEquals("Error: 12", Media.getSoundVisualDescription(ctx, 12, SoundType.INTERNAL, null, 0));
		assertEquals("Son", Media.getSoundLabel(ctx, 2, SoundType.MUSIC, null, 0, true));
		assertEquals("Ann", Media.getSoundLabel(ctx, 7, SoundType.ARTIST, null, 0, false));
	}

	@Test
	public void streamVolumeIsKeptAndPutBackLater() {
		AudioManager audio = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		mMedia.backupStreamVolume();
		Media.setStreamVolume(ctx(), 2);
		// The saved stream volume 7 is only put back after about a second.
		mMedia.restoreStreamVolumeDelayed();
		assertEquals(2, Media.getStreamVolume(ctx()));
		advance(1000);
		assertEquals(7, Media.getStreamVolume(ctx()));
	}

	@Test
	public void playbackPositionIsKeptThroughMemory() throws Exception {
		final int[] saved = new int[2];
		mMedia.setMemory(1, 3000, new Media.MemoryCallback() {
			public void savePos(int index, int pos) {
				saved[0] = index;
				saved[1] = pos;
			}
		});
		mMedia.setSoundDetail(-1, Phase.PHASE_1, 5, SoundType.PLAYLIST, null, false, 50, false);
		mMedia.start(0, 0, false);
		advance(500);
		assertEquals(track(1), playing());
		mMedia.stop(0, 1, false, true);
		advance(0);
		assertEquals(1, saved[0]);
		// Playback resumed at 3000 ms, so stopping 500 ms later saves index 1 at 3500.
		assertEquals(3500, saved[1]);
	}
}
